/*
 * Drives the lost-and-found screens end to end against the test server: a user publishes an item,
 * finds it in both the full list and their own list, edits it and deletes it. No real activity
 * stack runs, so Robolectric builds each screen the app would start from the intent the previous
 * screen recorded, and results are handed back with receiveResult. Server round trips are
 * asynchronous, so each check is a condition passed to TestServer.waitFor. Both helpers read
 * whichever fragment sits in fragment_container, so a list read only matches once the wanted tab
 * has been switched in.
 */
package com.belnemex.officialapp.lostThing;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.http.data.LostFound;
import com.belnemex.officialapp.common.utils.UserInfomationManager;
import com.belnemex.officialapp.lostThing.activity.EditFindLostActvity;
import com.belnemex.officialapp.lostThing.activity.LostThingActivity;
import com.belnemex.officialapp.lostThing.activity.PublishFindLostActivity;
import com.belnemex.officialapp.lostThing.fragment.LostFragment;
import com.belnemex.officialapp.lostThing.fragment.MyPublishedFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LostThingTest {

    @Before
    public void setUp() {
        TestServer.start();
        // Stores student1 as the current user before any screen is built, so publishing, editing
        // and the my-published tab all run under that account.
        UserInfomationManager.saveUserInfomation(RuntimeEnvironment.getApplication(), "student1", "123456", null, null);
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    @Test
    public void publishedItemShowsInListsThenIsEditedAndDeleted() {
        // The nanoTime suffix makes the text unique per run, so contains and indexOf find this
        // run's item even if the server still holds items from earlier runs.
        String content = "在操场丢了一把蓝色雨伞" + System.nanoTime();
        LostThingActivity lost = Robolectric.setupActivity(LostThingActivity.class);
        lost.findViewById(R.id.publish_image).performClick();
        // The publish screen is not really started; the intent the click recorded is taken here,
        // used to build that screen, and kept so its result can be matched back to it.
        Intent publishing = shadowOf(lost).getNextStartedActivity();
        PublishFindLostActivity publish = Robolectric.buildActivity(PublishFindLostActivity.class, publishing).setup().get();
        ((EditText) publish.findViewById(R.id.publish_edit_view)).setText(content);
        ((EditText) publish.findViewById(R.id.tv_contact_people)).setText("张三");
        ((EditText) publish.findViewById(R.id.tv_contact_number)).setText("13800000001");
        publish.findViewById(R.id.confirm_image).performClick();
        // Publishing reports back through the activity result, so the condition polls until the
        // server reply has led the screen to set RESULT_OK.
        TestServer.waitFor(() -> shadowOf(publish).getResultCode() == Activity.RESULT_OK);
        // Hands the publish result back to the list screen, as the framework would on finish, so
        // the list screen can react as after a real return.
        shadowOf(lost).receiveResult(publishing, Activity.RESULT_OK, shadowOf(publish).getResultIntent());
        TestServer.waitFor(() -> contents(lost, LostFragment.class).contains(content));
        lost.findViewById(R.id.my_find_lost).performClick();
        // Switching to the my-published tab swaps the fragment, so contents returns an empty list
        // until MyPublishedFragment is in place.
        TestServer.waitFor(() -> contents(lost, MyPublishedFragment.class).contains(content));

        // edit it from my published items; the lists opened afterwards show the new text
        ListView mine = list(lost);
        // contents skips header rows but performItemClick counts them, so the header count is
        // added: with one header and the item third among the data, the position is 1 + 2 = 3.
        mine.performItemClick(null, mine.getHeaderViewsCount() + contents(lost, MyPublishedFragment.class).indexOf(content), 0);
        EditFindLostActvity edit = Robolectric.buildActivity(EditFindLostActvity.class,
                shadowOf(lost).getNextStartedActivity()).setup().get();
        // Clears earlier toasts so the wait below can only match the toast raised by this edit.
        ShadowToast.reset();
        ((EditText) edit.findViewById(R.id.publish_edit_view)).setText(content + "，已找到");
        edit.findViewById(R.id.confirm_image).performClick();
        String done = edit.getString(R.string.add_topic_success);
        TestServer.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // A fresh activity loads its lists anew, so seeing the new text there shows the edit
        // reached the server and not just the local adapter.
        LostThingActivity again = Robolectric.setupActivity(LostThingActivity.class);
        TestServer.waitFor(() -> contents(again, LostFragment.class).contains(content + "，已找到"));
        // List.contains compares whole strings, so the old text (a prefix of the new one) no
        // longer matching means the item was replaced, not duplicated.
        assertFalse(contents(again, LostFragment.class).contains(content));

        // delete it from my published items
        again.findViewById(R.id.my_find_lost).performClick();
        TestServer.waitFor(() -> contents(again, MyPublishedFragment.class).contains(content + "，已找到"));
        ListView list = list(again);
        int row = contents(again, MyPublishedFragment.class).indexOf(content + "，已找到");
        // getView builds the row for the adapter position, again offset by the header count, so
        // its delete button can be clicked without the list being laid out.
        list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list).findViewById(R.id.delete_image).performClick();
        // Deleting asks for confirmation in a dialog, and that dialog is the latest one shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        TestServer.waitFor(() -> !contents(again, MyPublishedFragment.class).contains(content + "，已找到"));
    }

    private static ListView list(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container).getView()
                .findViewById(R.id.find_lost_listview);
    }

    /** The contents the list of the shown tab holds, once that tab is the one of the given fragment class. */
    private static List<String> contents(Activity activity, Class<? extends Fragment> tab) {
        // Starts empty, so a wrong tab or one not yet switched in gives an empty list instead of
        // failing.
        List<String> contents = new ArrayList<>();
        if (tab.isInstance(activity.getFragmentManager().findFragmentById(R.id.fragment_container))) {
            ListView list = list(activity);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                // Only LostFound entries are kept and header rows are skipped, so indexes in the
                // result count data items only.
                if (item instanceof LostFound) {
                    contents.add(((LostFound) item).content);
                }
            }
        }
        return contents;
    }
}
