/*
 * Exercises the campus forum screens against the test server: the topic list and its filters,
 * publishing with photos, the smiley picker, comments and replies, comment paging, praise and
 * collect, the about-me list and sharing. Each test builds activities with Robolectric, drives
 * their views by clicks, and passes results between screens with receiveResult, since no real
 * activity stack runs. mClient is a synchronous client from the app's own factory that talks to
 * the same server. It logs users in, creates fixtures and checks server state apart from the UI.
 * Replies arrive asynchronously, so conditions are polled with TestServer.waitFor, and the helpers
 * find rows by topic id or content rather than by fixed position.
 */
package com.belnemex.officialapp.schoolbbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnemex.officialapp.CustomApplication;
import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.CommentReply;
import com.belnemex.officialapp.common.http.data.InvolvedTopic;
import com.belnemex.officialapp.common.http.data.LoginResultDetail;
import com.belnemex.officialapp.common.http.data.Topic;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.impl.UrlFactory;
import com.belnemex.officialapp.common.http.params.AddingTopicParams;
import com.belnemex.officialapp.common.http.params.CommentingTopicParams;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.SmileUtils;
import com.belnemex.officialapp.common.utils.UserInfomationManager;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.photoselector.model.PhotoModel;
import com.belnemex.officialapp.schoolbbs.activity.MyTopicActivty;
import com.belnemex.officialapp.schoolbbs.activity.PublishTopicActivity;
import com.belnemex.officialapp.schoolbbs.activity.SchoolBBSActivity;
import com.belnemex.officialapp.schoolbbs.activity.TopicDetailActivity;
import com.belnemex.officialapp.schoolbbs.adapter.MyInvolvedTopicAdapter;
import com.belnemex.officialapp.schoolbbs.adapter.TopicAdapter;
import com.belnemex.officialapp.schoolbbs.adapter.UploadImageAdatper;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAbsListView;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchoolBBSTest {

    private Application mApp;
    /**
     * The client's login session is shared state: login and commentAs change which user its later
     * calls act for.
     */
    private ZteSynHttpClient mClient;

    @Before
    public void setUp() {
        TestServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mClient = HttpClientFactory.buildSynHttpClient(mApp);
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    @Test
    public void listShowsServerTopicsAndSexFilterNarrowsThem() {
        SchoolBBSActivity bbs = Robolectric.buildActivity(SchoolBBSActivity.class).setup().get();
        ListView list = bbs.findViewById(R.id.topic_listview);
        // The list loads asynchronously; topic 70002 appearing shows the server's topics have been
        // bound to the adapter.
        TestServer.waitFor(() -> indexOf(topics(list), "70002") >= 0);
        TopicAdapter adapter = topics(list);
        assertTrue(indexOf(adapter, "70001") >= 0 && indexOf(adapter, "70003") >= 0);
        // row builds a fresh row view from the adapter, so the text is read without laying out the
        // ListView.
        assertEquals("图书馆三楼自习室周末开放吗？", text(row(list, indexOf(adapter, "70001")), R.id.content_view));

        bbs.findViewById(R.id.filter_image).performClick();
        // The filter menu is a popup window, reached through the application shadow's latest
        // popup.
        shadowOf(mApp).getLatestPopupWindow().getContentView()
                .findViewById(R.id.filter_woman).performClick();
        // The filter also replies asynchronously; 70001 leaving the list is the sign that the
        // narrowed list has arrived.
        TestServer.waitFor(() -> indexOf(topics(list), "70001") < 0);
        assertTrue(indexOf(topics(list), "70002") >= 0);
        // Every remaining item must carry sex "2", the value the test expects the woman filter to
        // keep.
        for (int i = 0; i < topics(list).getCount(); i++) {
            assertEquals("2", topics(list).getItem(i).sex);
        }
    }

    @Test
    public void publishedTopicWithPhotoAppearsWithItsImage() throws Exception {
        login("student1");
        SchoolBBSActivity bbs = Robolectric.buildActivity(SchoolBBSActivity.class).setup().get();
        bbs.findViewById(R.id.add_topic_view).performClick();
        // Started for result, so the intent comes from the for-result record and is reused later
        // to route the answer back.
        Intent publishIntent = shadowOf(bbs).getNextStartedActivityForResult().intent;
        PublishTopicActivity publish = Robolectric.buildActivity(PublishTopicActivity.class, publishIntent).setup().get();

        pickPhotos(publish, photo("a"));
        String content = "带图的新帖" + System.nanoTime();
        ((EditText) publish.findViewById(R.id.publish_edit_view)).setText(content);
        publish.findViewById(R.id.confirm_image).performClick();
        // isFinishing turns true once the publish screen has closed itself after sending.
        TestServer.waitFor(publish::isFinishing);

        ShadowActivity shadowPublish = shadowOf(publish);
        assertEquals(Activity.RESULT_OK, shadowPublish.getResultCode());
        // Delivering the result lets the list screen react as after a real return from publishing.
        shadowOf(bbs).receiveResult(publishIntent, shadowPublish.getResultCode(), null);
        ListView list = bbs.findViewById(R.id.topic_listview);
        TestServer.waitFor(() -> indexOfContent(topics(list), content) >= 0);
        Topic topic = topics(list).getItem(indexOfContent(topics(list), content));
        assertEquals(1, topic.images.size());
        View row = row(list, indexOfContent(topics(list), content));
        GridView images = row.findViewById(R.id.image_listview);
        assertEquals(View.VISIBLE, images.getVisibility());
        assertEquals(1, images.getAdapter().getCount());
        // The thumbnail URL must answer 200, which shows the upload reached the server and not
        // only the local model.
        assertEquals(200, ((HttpURLConnection) new URL(topic.images.get(0).thumbnailUrl).openConnection()).getResponseCode());
    }

    @Test
    public void previewThatSwapsAPhotoIsApplied() throws Exception {
        PublishTopicActivity publish = Robolectric.buildActivity(PublishTopicActivity.class).setup().get();
        GridView grid = publish.findViewById(R.id.Image_list);
        pickPhotos(publish, photo("a"), photo("b"));

        // With photos in place, position 0 is a photo cell rather than the add cell, so this tap
        // opens the preview that answerPhotos answers next.
        grid.performItemClick(null, 0, 0);
        PhotoModel swapped = photo("c");
        answerPhotos(publish, photo("a"), swapped);
        // Item 1 must now be the swapped photo, so the grid took the preview's list in place of
        // its own.
        assertEquals(swapped.getOriginalPath(), ((UploadImageAdatper) grid.getAdapter()).getItem(1).getOriginalPath());
    }

    @Test
    public void sendingIsUnlockedWhenOnePhotoFailsToUploadAndTheNextSucceeds() throws Exception {
        login("student1");
        PublishTopicActivity publish = Robolectric.buildActivity(PublishTopicActivity.class).setup().get();
        GridView grid = publish.findViewById(R.id.Image_list);
        // A picked photo whose file is gone by the time of sending cannot be scaled for upload.
        PhotoModel gone = new PhotoModel();
        // The file is never written, and the nanoTime name keeps it from matching a file left by
        // another run.
        gone.setOriginalPath(new File(mApp.getCacheDir(), "gone" + System.nanoTime() + ".jpg").getAbsolutePath());
        pickPhotos(publish, gone, photo("b"));
        ((EditText) publish.findViewById(R.id.publish_edit_view)).setText("两张图" + System.nanoTime());
        publish.findViewById(R.id.confirm_image).performClick();
        UploadImageAdatper photos = (UploadImageAdatper) grid.getAdapter();
        // Waiting for the second photo's success shows the upload run went on past the failed
        // first one.
        TestServer.waitFor(() -> photos.getItem(1).getUploadState() == PhotoModel.UploadImageState.Success);
        assertEquals(publish.getString(R.string.image_upload_failed), ShadowToast.getTextOfLatestToast());

        // The second tap must not be ignored: the failed photo going back to the Upload state
        // shows sending started again.
        publish.findViewById(R.id.confirm_image).performClick();
        assertEquals(PhotoModel.UploadImageState.Upload, photos.getItem(0).getUploadState());
    }

    @Test
    public void photoRemovedAfterARefusedSendIsNotAttached() throws Exception {
        login("student1");
        PublishTopicActivity publish = Robolectric.buildActivity(PublishTopicActivity.class).setup().get();
        GridView grid = publish.findViewById(R.id.Image_list);
        pickPhotos(publish, photo("a"), photo("b"));
        EditText edit = publish.findViewById(R.id.publish_edit_view);
        // The server refuses this text, and the wait below matches the illegal_keywords toast.
        edit.setText("违禁词");
        publish.findViewById(R.id.confirm_image).performClick();
        TestServer.waitFor(() -> publish.getString(R.string.illegal_keywords).equals(ShadowToast.getTextOfLatestToast()));

        // Both photos are uploaded by now; the preview keeps only the first.
        grid.performItemClick(null, 0, 0);
        // The preview answers with only the first, already uploaded photo, which drops the second
        // before the next send.
        answerPhotos(publish, ((UploadImageAdatper) grid.getAdapter()).getItem(0));
        String content = "删掉一张图" + System.nanoTime();
        edit.setText(content);
        publish.findViewById(R.id.confirm_image).performClick();
        TestServer.waitFor(publish::isFinishing);
        Topic sent = null;
        // Reads the user's own topics straight from the server, one page of up to 100, to see what
        // was actually attached.
        for (Topic topic : mClient.queryPersonalTopic(1, 100).mData.data) {
            if (content.equals(topic.content)) sent = topic;
        }
        assertEquals(1, sent.images.size());
    }

    @Test
    public void smileyGridShowsSmileysAndInsertsThePickedOne() {
        PublishTopicActivity publish = Robolectric.buildActivity(PublishTopicActivity.class).setup().get();
        publish.findViewById(R.id.emoji_image).performClick();
        View popup = shadowOf(mApp).getLatestPopupWindow().getContentView();
        // Runs work queued on the main looper so the popup's grid is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView page = popup.findViewById(R.id.expression_gridview);
        assertEquals(15, page.getAdapter().getCount());
        ImageView cell = page.getAdapter().getView(1, null, page).findViewById(R.id.iv_expression);
        // Cell 1 being drawn from ee_2 ties the grid position to the smiley resource that the
        // click below is checked against.
        assertEquals(R.drawable.ee_2, shadowOf(cell.getDrawable()).getCreatedFromResId());

        page.performItemClick(null, 1, 1);
        // The edit was empty, so after one tap it holds exactly the smiley's text code.
        assertEquals(SmileUtils.ee_2, ((EditText) publish.findViewById(R.id.publish_edit_view)).getText().toString());
    }

    @Test
    public void commentAndReplyAppearUnderTheTopic() {
        login("student1");
        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra(TopicDetailActivity.KEY_TOPIC_ID, "70001")).setup().get();
        // Waits for the detail page to finish loading before anything is typed into it.
        TestServer.waitFor(() -> ((NetWorksStateView) detail.findViewById(R.id.net_state_view)).isSuccuessState());
        ExpandableListView list = detail.findViewById(R.id.topic_comment_listveiw);

        String comment = "评论" + System.nanoTime();
        ((EditText) detail.findViewById(R.id.comment_edittext)).setText(comment);
        detail.findViewById(R.id.comment_btn).performClick();
        TestServer.waitFor(() -> group(list, comment) >= 0);
        assertEquals(comment, text(list.getExpandableListAdapter().getGroupView(group(list, comment), true, null, list),
                R.id.tv_comment));

        int other = group(list, "周末九点到晚十点开放");
        // Clicking an existing comment's group row aims the next send at that comment as a reply
        // instead of a new comment.
        list.getExpandableListAdapter().getGroupView(other, true, null, list).findViewById(R.id.group_layout).performClick();
        String reply = "回复" + System.nanoTime();
        ((EditText) detail.findViewById(R.id.comment_edittext)).setText(reply);
        detail.findViewById(R.id.comment_btn).performClick();
        // group is recomputed on each poll, since reloading the comments may move the target
        // comment to another index.
        TestServer.waitFor(() -> child(list, group(list, "周末九点到晚十点开放"), reply) >= 0);
        int g = group(list, "周末九点到晚十点开放");
        String shown = text(list.getExpandableListAdapter().getChildView(g, child(list, g, reply), true, null, list),
                R.id.child_Text);
        // The shown line must begin with the replier and replied-to names and end with the text;
        // the message argument prints the actual line on failure.
        assertTrue(shown, shown.startsWith("小张 回复 小李") && shown.endsWith(reply));
    }

    @Test
    public void scrollingToTheLastRowLoadsTheNextCommentPageWhenRepliesAreShown() {
        login("student1");
        AddingTopicParams topic = new AddingTopicParams();
        topic.setContent("很多评论" + System.nanoTime());
        // The topic is created through the client so the test controls its exact comment count.
        String id = mClient.addTopic(topic).mData;
        for (int i = 0; i <= 21; i++) {
            CommentingTopicParams params = new CommentingTopicParams();
            params.setTopicId(id);
            params.setContent("第" + i + "条");
            params.setAnonym(false);
            params.setRetry(false);
            // 21 comments, then a reply to one on the first page.
            if (i == 21) params.setcommentId(mClient.queryTopicComment(id, 1, 20).mData.data.get(0).id);
            // Result code 1 is taken as success here, as in login.
            assertEquals(1, mClient.commentTopic(params).mResultCode);
        }
        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra(TopicDetailActivity.KEY_TOPIC_ID, id)).setup().get();
        TestServer.waitFor(() -> ((NetWorksStateView) detail.findViewById(R.id.net_state_view)).isSuccuessState());
        ExpandableListView list = detail.findViewById(R.id.topic_comment_listveiw);
        // Only the first page of 20 comments is loaded, so the 21st is still on the server.
        assertEquals(20, list.getExpandableListAdapter().getGroupCount());

        // getCount counts reply rows too, so count - 1 is the last visible row even with the reply
        // shown under its comment.
        list.setSelection(list.getCount() - 1);
        // Robolectric neither scrolls nor calls scroll listeners on its own, so after the queued
        // work runs, the list's own listener is called with SCROLL_STATE_IDLE directly.
        shadowOf(Looper.getMainLooper()).idle();
        ((ShadowAbsListView) Shadow.extract(list)).getOnScrollListener()
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 21 groups means the second page, holding the one remaining comment, was loaded and
        // appended.
        TestServer.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 21);
    }

    @Test
    public void praiseAndCollectChangeServerAndScreen() {
        login("student1");
        TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class,
                new Intent().putExtra(TopicDetailActivity.KEY_TOPIC_ID, "70001")).setup().get();
        TestServer.waitFor(() -> ((NetWorksStateView) detail.findViewById(R.id.net_state_view)).isSuccuessState());
        TextView praise = detail.findViewById(R.id.praise_count_view);
        // The starting count is read from the server, so the test holds whatever earlier runs left
        // behind.
        int before = mClient.queryTopicDetail("70001").mData.goodNum;
        assertEquals(String.valueOf(before), praise.getText().toString());

        praise.performClick();
        // Waits on the button's selected state before comparing the shown and server counts.
        TestServer.waitFor(praise::isSelected);
        assertEquals(String.valueOf(before + 1), praise.getText().toString());
        assertEquals(before + 1, mClient.queryTopicDetail("70001").mData.goodNum);
        praise.performClick();
        TestServer.waitFor(() -> !praise.isSelected());
        // A second click must take the server count back to where it started.
        assertEquals(before, mClient.queryTopicDetail("70001").mData.goodNum);

        View collect = detail.findViewById(R.id.collect_image);
        collect.performClick();
        TestServer.waitFor(collect::isSelected);
        // Collect is checked against the server's first page of 20 collected topics.
        assertTrue(indexOf(mClient.queryCollectedTopic(1, 20).mData.data, "70001") >= 0);
        collect.performClick();
        TestServer.waitFor(() -> !collect.isSelected());
        assertTrue(indexOf(mClient.queryCollectedTopic(1, 20).mData.data, "70001") < 0);
    }

    @Test
    public void involvedListShowsOthersCommentsAndRepliesThroughTheCommentBar() throws Exception {
        // Unread means newer than the last about-me visit, to the second: start in a later second.
        Thread.sleep(1000);
        // Posted as student2 so that student1, logged in next, has an unread comment on topic
        // 70001.
        String others = commentAs("student2", "70001", "有人评论" + System.nanoTime());
        login("student1");
        SchoolBBSActivity bbs = Robolectric.buildActivity(SchoolBBSActivity.class).setup().get();
        TextView badge = bbs.findViewById(R.id.topic_number_text);
        // The badge becoming visible shows the unread count reached the forum screen.
        TestServer.waitFor(() -> badge.getVisibility() == View.VISIBLE);

        bbs.findViewById(R.id.about_me_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = bbs.findViewById(R.id.my_topic_listview);
        // The list holding the comment and the badge hiding are polled together, so both have
        // settled before the checks below.
        TestServer.waitFor(() -> involved(list, others) >= 0 && badge.getVisibility() == View.GONE);
        MyInvolvedTopicAdapter adapter = (MyInvolvedTopicAdapter) list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Every group must concern a topic owned by user 10001.
            assertEquals("10001", adapter.getGroup(i).topic.userId);
        }

        // reply_image on the involved row opens the comment bar for answering that comment.
        adapter.getGroupView(involved(list, others), true, null, list).findViewById(R.id.reply_image).performClick();
        View bar = bbs.findViewById(R.id.comment_layout);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bbs.findViewById(R.id.comment_btn).performClick();
        // Sending with an empty edit is refused with a toast and nothing is posted.
        assertEquals(bbs.getString(R.string.comment_content_null), ShadowToast.getTextOfLatestToast());

        String reply = "回复有人" + System.nanoTime();
        ((EditText) bbs.findViewById(R.id.comment_edittext)).setText(reply);
        bbs.findViewById(R.id.comment_btn).performClick();
        // The bar hiding is taken as the sign that the reply was sent.
        TestServer.waitFor(() -> bar.getVisibility() == View.GONE);
        CommentReply sent = null;
        for (CommentReply.Comment c : mClient.queryTopicComment("70001", 1, 100).mData.data) {
            for (CommentReply r : c.replyList) {
                if (reply.equals(r.content)) sent = r;
            }
        }
        assertNotNull(sent);
        // The reply's target must be 10002, the id the test expects for student2, who wrote the
        // answered comment.
        assertEquals("10002", sent.replyUserId);
    }

    @Test
    public void myTopicsShowOwnTopicsAndTheirResultRefreshesTheInvolvedList() {
        login("student1");
        SchoolBBSActivity bbs = Robolectric.buildActivity(SchoolBBSActivity.class).setup().get();
        bbs.findViewById(R.id.about_me_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestServer.waitFor(() -> ((NetWorksStateView) bbs.findViewById(R.id.net_state_view)).isSuccuessState());

        bbs.findViewById(R.id.filter_image).performClick();
        shadowOf(mApp).getLatestPopupWindow().getContentView()
                .findViewById(R.id.filter_my_topic).performClick();
        // My topics opens as a separate activity for result; its intent is kept to route the
        // result back to the forum screen.
        Intent intent = shadowOf(bbs).getNextStartedActivityForResult().intent;
        MyTopicActivty mine = Robolectric.buildActivity(MyTopicActivty.class, intent).setup().get();
        ListView list = mine.findViewById(R.id.topic_listview);
        TestServer.waitFor(() -> indexOf(topics(list), "70001") >= 0);
        for (int i = 0; i < topics(list).getCount(); i++) {
            assertEquals("10001", topics(list).getItem(i).userId);
        }
        // Rows of the user's own topics show a delete button.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.delete_image).getVisibility());

        // A new comment from student2 arrives while my topics is open, then the client is logged
        // back in as student1.
        String others = commentAs("student2", "70001", "新的评论" + System.nanoTime());
        login("student1");
        TextView praise = row(list, indexOf(topics(list), "70001")).findViewById(R.id.praise_count_view);
        praise.performClick();
        // getOperated turning true is the signal that the praise tap went through.
        TestServer.waitFor(() -> topics(list).getOperated());
        // The row is rebuilt before the second tap, which undoes the praise; the wait sees that as
        // an empty praise field.
        row(list, indexOf(topics(list), "70001")).findViewById(R.id.praise_count_view).performClick();
        TestServer.waitFor(() -> "".equals(topics(list).getItem(indexOf(topics(list), "70001")).praise));
        mine.finish();

        // The my-topics result goes back to the forum screen, whose involved list must then reload
        // and show the comment posted meanwhile.
        shadowOf(bbs).receiveResult(intent, shadowOf(mine).getResultCode(), null);
        // involved accepts a null list, so this can be polled before the involved list view
        // exists.
        TestServer.waitFor(() -> involved(bbs.findViewById(R.id.my_topic_listview), others) >= 0);
    }

    @Test
    public void topicsArrivingWhileAboutMeIsShownAreThereOnReturn() {
        login("student1");
        SchoolBBSActivity bbs = Robolectric.buildActivity(SchoolBBSActivity.class).setup().get();
        NetWorksStateView state = bbs.findViewById(R.id.net_state_view);
        TestServer.waitFor(state::isSuccuessState);
        bbs.findViewById(R.id.praise_topic).performClick();
        bbs.findViewById(R.id.about_me_layout).performClick();
        // settle runs while about-me is in front, so pending topic replies finish there; switching
        // back to the topic tab must still reach the success state.
        TestServer.settle();
        bbs.findViewById(R.id.topic_view).performClick();
        TestServer.waitFor(state::isSuccuessState);
    }

    @Test
    public void sharingHandsWeChatARequestWithTheTopicPage() throws Exception {
        login("student1");
        SchoolBBSActivity bbs = Robolectric.buildActivity(SchoolBBSActivity.class).setup().get();
        ListView list = bbs.findViewById(R.id.topic_listview);
        TestServer.waitFor(() -> indexOf(topics(list), "70001") >= 0);
        row(list, indexOf(topics(list), "70001")).findViewById(R.id.share_image).performClick();
        shadowOf(mApp).getLatestPopupWindow().getContentView()
                .findViewById(R.id.share_weixin).performClick();

        // The last request handed to the WeChat API holds the shared message.
        SendMessageToWX.Req req = WXAPIFactory.getLastRequest();
        // The transaction is "topic" followed by the topic id.
        assertEquals("topic70001", req.transaction);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        String url = req.message.mediaObject.webpageUrl;
        assertEquals(UrlFactory.getTopicWebUrl("70001"), url);
        // The shared URL is fetched to show the server serves a page for that topic containing its
        // content.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("图书馆三楼自习室周末开放吗？"));
        }
    }

    private void login(String user) {
        // Logs in through the client so the stored user info holds the server's actual login data.
        LoginResultDetail.LoginData data = mClient.login(user, "123456");
        assertEquals(1, data.mResultCode);
        // The saved user info and the application's login flag together make the screens act as
        // this user.
        UserInfomationManager.saveUserInfomation(mApp, user, "123456", "", GsonUtils.objectToJson(data.mData));
        ((CustomApplication) mApp).changeLoginStatus(true);
    }

    /** Another user comments on a topic through the app's client; the session is theirs afterwards. */
    private String commentAs(String user, String topicId, String content) {
        assertEquals(1, mClient.login(user, "123456").mResultCode);
        CommentingTopicParams params = new CommentingTopicParams();
        params.setTopicId(topicId);
        params.setContent(content);
        params.setAnonym(false);
        // The unique id is the content itself, kept distinct by the nanoTime suffix callers add.
        params.setUniqueId(content);
        params.setRetry(false);
        assertEquals(1, mClient.commentTopic(params).mResultCode);
        return content;
    }

    /** Taps the grid's add cell, chooses the local pictures and answers the picker with the photos. */
    private static void pickPhotos(PublishTopicActivity publish, PhotoModel... photos) {
        ((GridView) publish.findViewById(R.id.Image_list)).performItemClick(null, 0, 0);
        // The source chooser is a dialog, and local_picture leads to the photo picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.local_picture).performClick();
        answerPhotos(publish, photos);
    }

    /** Answers the screen the publish page started last (picker or preview) with these photos. */
    private static void answerPhotos(PublishTopicActivity publish, PhotoModel... photos) {
        // Robolectric pops the started intent from its queue, so each call answers the most
        // recently started screen once.
        shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("photos", new ArrayList<>(Arrays.asList(photos))));
    }

    private PhotoModel photo(String name) throws Exception {
        // The same name overwrites the same file, so photo("a") gives the same path each time it
        // is called.
        File file = new File(mApp.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 40x30 JPEG, so the upload path can decode it, unlike the missing file in the
            // failed-upload test.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoModel model = new PhotoModel();
        model.setOriginalPath(file.getAbsolutePath());
        return model;
    }


    private static TopicAdapter topics(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // A list with header or footer views wraps its adapter; unwrapping gives TopicAdapter
        // positions without any header offset.
        return (TopicAdapter) (adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
    }

    private static View row(ListView list, int index) {
        // Builds a fresh view for the item index, usable without laying out the list.
        return topics(list).getView(index, null, list);
    }

    /**
     * Returns -1 when the id is absent, which the waits compare against.
     */
    private static int indexOf(TopicAdapter adapter, String id) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (id.equals(adapter.getItem(i).id)) return i;
        }
        return -1;
    }

    private static int indexOf(List<Topic> topics, String id) {
        for (int i = 0; i < topics.size(); i++) {
            if (id.equals(topics.get(i).id)) return i;
        }
        return -1;
    }

    private static int indexOfContent(TopicAdapter adapter, String content) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (content.equals(adapter.getItem(i).content)) return i;
        }
        return -1;
    }

    private static int group(ExpandableListView list, String content) {
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            if (content.equals(((CommentReply.Comment) list.getExpandableListAdapter().getGroup(i)).content)) return i;
        }
        return -1;
    }

    private static int child(ExpandableListView list, int group, String content) {
        // The group >= 0 guard lets callers pass group()'s -1 straight in and get -1 back instead
        // of an exception.
        for (int i = 0; group >= 0 && i < list.getExpandableListAdapter().getChildrenCount(group); i++) {
            if (content.equals(((CommentReply) list.getExpandableListAdapter().getChild(group, i)).content)) return i;
        }
        return -1;
    }

    private static int involved(ExpandableListView list, String content) {
        // list is null until the about-me list view exists, and -1 is returned then.
        for (int i = 0; list != null && i < list.getExpandableListAdapter().getGroupCount(); i++) {
            if (content.equals(((InvolvedTopic) list.getExpandableListAdapter().getGroup(i)).content)) return i;
        }
        return -1;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
