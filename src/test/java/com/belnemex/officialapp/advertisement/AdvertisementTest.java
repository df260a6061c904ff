/*
 * Checks that sharing an advert through the page's JavaScript bridge is logged by the school
 * server, and logged again once WeChat's reply comes back. It saves an account, fetches the first
 * advert with the synchronous client, and opens AdvertisementContainer with that advert's url, id
 * and name. It then calls the WebView's "AdvertisementInterface" object the way the page would.
 * Next, it replays the activity the share started into WXEntryActivity. sharesOf counts the
 * server's share log entries for this run's project by reading the server's private state through
 * reflection.
 */
package com.belnemex.officialapp.advertisement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.advertisement.activity.AdvertisementContainer;
import com.belnemex.officialapp.common.http.data.AdviertisementDetail;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.UserInfomationManager;
import com.belnemex.officialapp.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementTest {

    private SchoolServer mServer;

    @Before
    public void setUp() {
        mServer = TestServer.start();
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    @Test
    public void shareReplyReachesAdvertPageAndServerRecordsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Saves the account the app's HTTP client can log in with, so the advert query and the
        // later share calls are made as this student.
        UserInfomationManager.saveUserInfomation(app, "student1", "123456", null, null);
        // Takes the first advert the server returns, so the server must offer at least one.
        AdviertisementDetail ad = HttpClientFactory.buildSynHttpClient(app).queryAdviertisement().mData.data.get(0);
        Intent intent = new Intent(app, AdvertisementContainer.class).putExtra(AdvertisementContainer.KEY_URL, ad.gotoUrl)
                .putExtra(AdvertisementContainer.KEY_Id, ad.id).putExtra(AdvertisementContainer.KEY_NAME, ad.name);
        AdvertisementContainer page = Robolectric.buildActivity(AdvertisementContainer.class, intent).setup().get();
        WebView web = page.findViewById(R.id.content_area);
        AdvertisementContainer.JsObject js =
                (AdvertisementContainer.JsObject) shadowOf(web).getJavascriptInterface("AdvertisementInterface");

        // the page names its project and shares itself; the app logs the share as it sends it
        String project = "project" + System.nanoTime();
        js.getProjectId(project);
        js.shareWx(ad.name, "", ad.gotoUrl);
        // The share is logged over the network, so the count is polled rather than read at once;
        // it must be exactly one before the reply is simulated.
        TestServer.waitFor(() -> sharesOf(project) == 1);

        // WeChat replies: the reply reaches the page, which logs the share again and reloads
        int reloads = shadowOf(web).getReloadInvocations();
        // The intent the share started is handed to WXEntryActivity, which plays WeChat's reply
        // coming back into the app.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        TestServer.waitFor(() -> sharesOf(project) == 2 && shadowOf(web).getReloadInvocations() > reloads);
        // After the reload the WebView still shows the advert's own address.
        assertEquals(ad.gotoUrl, shadowOf(web).getLastLoadedUrl());
    }

    @SuppressWarnings("unchecked")
    private long sharesOf(String project) {
        try {
            Field campus = SchoolServer.class.getDeclaredField("campus");
            campus.setAccessible(true);
            Object state = campus.get(mServer);
            Field logs = state.getClass().getDeclaredField("logs");
            logs.setAccessible(true);
            // The list is read while holding the state object's monitor, because the server is
            // handling the app's requests while this method polls.
            synchronized (state) {
                return ((List<JsonObject>) logs.get(state)).stream()
                        .filter(l -> "share".equals(l.get("kind").getAsString()) && l.toString().contains(project))
                        .count();
            }
        } catch (ReflectiveOperationException e) {
            // A missing field turns into a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }
}
