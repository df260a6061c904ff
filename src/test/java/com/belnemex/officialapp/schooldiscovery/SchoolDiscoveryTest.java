/*
 * Drives the discovery screen under Robolectric against TestServer. It waits for the first pager
 * page's list, checks that the banner row starts nothing, and opens article 91001 in the detail
 * screen. It then checks that comment scrolling stays on the test's own thread, shares the article
 * to WeChat, and fetches the shared page to find the title. TestServer.start runs before each
 * test, and settle runs after it.
 */
package com.belnemex.officialapp.schooldiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.http.data.DiscoveryDetail;
import com.belnemex.officialapp.schooldiscovery.activity.DiscoveryDetailActivity;
import com.belnemex.officialapp.schooldiscovery.activity.SchoolDiscoveryActivity;
import com.belnemex.officialapp.schooldiscovery.adapter.NewsPagerAdatper;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SchoolDiscoveryTest {

    @Before
    public void setUp() {
        TestServer.start();
    }

    /**
     * Runs the same settle call the test also makes mid-way, after the page-finished callback.
     */
    @After
    public void settle() {
        TestServer.settle();
    }

    /**
     * Runs with a 320 by 240 dp screen configuration.
     */
    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void articleListOpensArticleWhoseShareHandsWeChatItsPage() throws Exception {
        SchoolDiscoveryActivity activity = Robolectric.setupActivity(SchoolDiscoveryActivity.class);
        ViewPager pager = activity.findViewById(R.id.news_pagers);
        // The test waits for the pager adapter before asking it for page 0's fragment, since a
        // null adapter would fail the cast and the getItem call.
        TestServer.waitFor(() -> pager.getAdapter() != null);
        ListView list = ((NewsPagerAdatper) pager.getAdapter()).getItem(0).getView().findViewById(R.id.news_list);
        // The list must hold exactly two data rows beyond its headers and footers. For example,
        // with 2 headers and 1 footer the adapter count must reach 5.
        TestServer.waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + list.getFooterViewsCount() + 2);

        // the banner row (after the pull row) opens nothing
        TestServer.waitFor(() -> list.getHeaderViewsCount() == 2);
        // Position 1 is the second header row, clicked with a null row view.
        list.performItemClick(null, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the article that has a comment
        int row = list.getHeaderViewsCount();
        // Walks forward from the first data row, past the headers, to the item whose id is 91001.
        // The loop has no bound, so that article must be among the loaded rows.
        while (!"91001".equals(((DiscoveryDetail) list.getAdapter().getItem(row)).id)) {
            row++;
        }
        DiscoveryDetail article = (DiscoveryDetail) list.getAdapter().getItem(row);
        list.performItemClick(null, row, row);
        // The click only records the started intent on the shadow, so the detail activity is built
        // from that intent here.
        DiscoveryDetailActivity detail = Robolectric.buildActivity(DiscoveryDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        // the page's script asks for the comments twice from the bridge's thread: the page scrolls to them on the main thread
        WebView web = detail.findViewById(R.id.web_view);
        // Robolectric's WebView runs no page callbacks itself, so onPageFinished is called by hand
        // with the last loaded URL before settling.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        TestServer.settle();
        // The bridge is fetched under the same name the page's script uses, newsCommentInterface.
        DiscoveryDetailActivity.JsObject bridge = (DiscoveryDetailActivity.JsObject) shadowOf(web).getJavascriptInterface("newsCommentInterface");
        assertEquals(Set.of(Thread.currentThread()),
                TestServer.threadsScrolling(detail.findViewById(R.id.news_container), bridge::showComment));

        detail.findViewById(R.id.share_image).performClick();
        // The WeChat option is inside the latest popup window's content view, not the activity, so
        // it is looked up there.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_weixin).performClick();

        SendMessageToWX.Req req = WXAPIFactory.getLastRequest();
        // The transaction is discovery followed by the id, e.g. discovery91001.
        assertEquals("discovery" + article.id, req.transaction);
        assertEquals(article.title, req.message.title);
        // The shared webpageUrl is really fetched, and the page body is passed as the assertion
        // message so a failure shows what came back.
        try (InputStream in = new URL(req.message.mediaObject.webpageUrl).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains(article.title));
        }
    }
}
