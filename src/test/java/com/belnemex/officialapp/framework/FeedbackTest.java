/*
 * Checks the feedback screen for a logged-in student. The list shows the school's earlier reply
 * with the administrator's name, and sent text appears in the list with the input cleared. Empty
 * text is refused at once, and text with a banned word is refused after the server answers.
 * openFeedback waits for at least two messages before each test, and indexOf finds a message by
 * its exact content.
 */
package com.belnemex.officialapp.framework;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.http.data.FeedbackMessage;
import com.belnemex.officialapp.framework.activity.FeedBackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private FeedBackActivity mFeedback;
    private ListView mList;
    private EditText mInput;

    @Before
    public void openFeedback() {
        TestServer.start();
        Steps.logIn("student1", "123456");
        mFeedback = Robolectric.setupActivity(FeedBackActivity.class);
        mList = mFeedback.findViewById(R.id.feedback_view);
        mInput = mFeedback.findViewById(R.id.feedback_edittext);
        // The server already holds at least two messages for this account, so the tests can rely
        // on a loaded list.
        TestServer.waitFor(() -> mList.getCount() >= 2);
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    @Test
    public void sentFeedbackIsListedWithTheSchoolsReplies() {
        // Builds the row view for the reply through the adapter, so the name shown is the one the
        // row layout binds.
        View reply = mList.getAdapter().getView(indexOf("已修复，请在课表页点刷新重新导入。"), null, mList);
        assertEquals("教务处管理员", ((TextView) reply.findViewById(R.id.name_view)).getText().toString());

        // The nanoTime suffix keeps each run's message distinct from earlier ones on the same
        // server.
        String text = "希望课表能显示教室地图" + System.nanoTime();
        mInput.setText(text);
        mFeedback.findViewById(R.id.feedback_btn).performClick();
        TestServer.waitFor(() -> indexOf(text) >= 0);
        // The input is cleared once the message has been sent.
        assertEquals("", mInput.getText().toString());
        // The student's own message carries flag 0.
        assertEquals(0, ((FeedbackMessage) mList.getAdapter().getItem(indexOf(text))).flag);
    }

    @Test
    public void emptyAndBannedFeedbackAreRefused() {
        mFeedback.findViewById(R.id.feedback_btn).performClick();
        // Empty input is refused without waiting, so the check happens before any request is sent.
        assertEquals(mFeedback.getString(R.string.feedback_content_empty), ShadowToast.getTextOfLatestToast());

        mInput.setText("这里有违禁词");
        mFeedback.findViewById(R.id.feedback_btn).performClick();
        // The banned-word refusal comes back from the server, so its toast is polled for.
        TestServer.waitFor(() -> mFeedback.getString(R.string.illegal_keywords).equals(ShadowToast.getTextOfLatestToast()));
        // The refused text must not have been added to the list.
        assertEquals(-1, indexOf("这里有违禁词"));
    }

    /**
     * Linear search over the adapter's items; returns -1 when no message has exactly this content.
     */
    private int indexOf(String content) {
        for (int i = 0; i < mList.getCount(); i++) {
            if (content.equals(((FeedbackMessage) mList.getAdapter().getItem(i)).content)) {
                return i;
            }
        }
        return -1;
    }
}
