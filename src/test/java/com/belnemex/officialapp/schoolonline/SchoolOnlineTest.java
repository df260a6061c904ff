/*
 * Exercises the online school screens under Robolectric against TestServer. Tests cover the
 * department address book, adding and removing a personal contact, and sending, receiving,
 * reading, forwarding and deleting messages. Others cover refusals for blank, emoji and
 * banned-word text. Most tests call login, which stores the user and also logs in a
 * ZteSynHttpClient that the test keeps to query the server directly and confirm what the screens
 * did. Each next screen is built from the intent the previous shadow recorded, and the helpers at
 * the end find groups, contacts and messages by name or text.
 */
package com.belnemex.officialapp.schoolonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.ContactType;
import com.belnemex.officialapp.common.http.data.DepartmentContact;
import com.belnemex.officialapp.common.http.data.DepartmentInfomation;
import com.belnemex.officialapp.common.http.data.MessageDetail;
import com.belnemex.officialapp.common.http.data.PersonalContact;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.QueryingMessageListParams;
import com.belnemex.officialapp.common.http.params.SendingMessageParams;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.UserInfomationManager;
import com.belnemex.officialapp.schoolonline.activity.ForwardActivity;
import com.belnemex.officialapp.schoolonline.activity.MessageDetailActivity;
import com.belnemex.officialapp.schoolonline.activity.SchoolOnlineActivity;
import com.belnemex.officialapp.schoolonline.activity.SendMessageActivity;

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
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SchoolOnlineTest {

    /**
     * Application context set in setUp after the server starts, used for intents, preferences,
     * resource strings and the HTTP client.
     */
    private Context mContext;

    @Before
    public void setUp() {
        TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    @Test
    public void addressBookListsDepartmentsAndADepartmentsContacts() {
        login("student1");
        SchoolOnlineActivity activity = Robolectric.buildActivity(SchoolOnlineActivity.class).setup().get();
        ExpandableListView departments = activity.findViewById(R.id.address_book_listview);
        ExpandableListAdapter adapter = departments.getExpandableListAdapter();
        TestServer.waitFor(() -> adapter.getGroupCount() > 0);
        // groupIndex returns -1 when the name is absent, so this only asserts the department is
        // listed.
        assertTrue(groupIndex(adapter, "教务处") >= 0);

        int college = groupIndex(adapter, "计算机学院");
        // Before any group is expanded, a group's flat position equals its group index, so college
        // serves as both the position and the id.
        departments.performItemClick(null, college, college);
        // The college's children are read only after the click has filled its childList.
        TestServer.waitFor(() -> ((DepartmentInfomation) adapter.getGroup(college)).childList != null);
        // klass stays -1 if the class is missing, and if the name appears twice the last match
        // wins.
        int klass = -1;
        for (int i = 0; i < adapter.getChildrenCount(college); i++) {
            if ("软件工程2021级1班".equals(((DepartmentInfomation) adapter.getChild(college, i)).name)) {
                klass = i;
            }
        }
        // The child's flat position is the college row plus one plus the child index, valid
        // because no group above the college is expanded. For example, college 2 and klass 0 give
        // row 3.
        departments.performItemClick(null, college + 1 + klass, 0);

        ExpandableListView contacts = activity.findViewById(R.id.contacts_listview);
        TestServer.waitFor(() -> contacts.getExpandableListAdapter().getGroupCount() > 0);
        List<String> names = new ArrayList<>();
        ExpandableListAdapter contactAdapter = contacts.getExpandableListAdapter();
        for (int g = 0; g < contactAdapter.getGroupCount(); g++) {
            for (int c = 0; c < contactAdapter.getChildrenCount(g); c++) {
                names.add(((DepartmentContact) contactAdapter.getChild(g, c)).name);
            }
        }
        // The class's contacts must include the two expected names and must not include the third.
        assertTrue(names.contains("张三") && names.contains("李四"));
        assertFalse(names.contains("王五"));
    }

    @Test
    public void aTapWhileTheMenuIsOpenOnlyClosesIt() {
        login("student1");
        SchoolOnlineActivity activity = Robolectric.buildActivity(SchoolOnlineActivity.class).setup().get();
        ExpandableListView departments = activity.findViewById(R.id.address_book_listview);
        TestServer.waitFor(() -> departments.getExpandableListAdapter().getGroupCount() > 0);
        // Opens the menu before the group click that follows.
        activity.findViewById(R.id.list_image).performClick();

        int college = groupIndex(departments.getExpandableListAdapter(), "计算机学院");
        departments.performItemClick(null, college, college);
        // With the menu open, the click must not expand the college. closeSlider returning false
        // afterwards is taken to mean the click itself already closed the menu.
        assertFalse(departments.isGroupExpanded(college));
        assertFalse(activity.closeSlider());
    }

    @Test
    public void addingAndRemovingAPersonalContactChangesTheList() {
        login("teacher2");
        SchoolOnlineActivity activity = Robolectric.buildActivity(SchoolOnlineActivity.class).setup().get();
        ExpandableListView departments = activity.findViewById(R.id.address_book_listview);
        TestServer.waitFor(() -> departments.getExpandableListAdapter().getGroupCount() > 0);

        // The same button toggles. This first tap adds the department as a personal contact, which
        // the add_success toast confirms.
        tapAddButton(departments, "教务处");
        TestServer.waitFor(() -> mContext.getString(R.string.add_success).equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.contacts_view).performClick();
        // Idling the main looper lets the tab switch run before the contacts list is looked up.
        idle();
        ExpandableListView contacts = activity.findViewById(R.id.contacts_listview);
        TestServer.waitFor(() -> contacts.getVisibility() == View.VISIBLE && personalNames(contacts).contains("教务处"));

        activity.findViewById(R.id.address_book_view).performClick();
        idle();
        // The address book view is looked up again after switching back. This second tap removes
        // the contact, which the delete_success toast confirms.
        tapAddButton(activity.findViewById(R.id.address_book_listview), "教务处");
        TestServer.waitFor(() -> mContext.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.contacts_view).performClick();
        idle();
        ExpandableListView after = activity.findViewById(R.id.contacts_listview);
        // Either the empty-database state shows, when no personal contacts remain, or the list is
        // visible without the department.
        TestServer.waitFor(() -> activity.findViewById(R.id.state_database_null).getVisibility() == View.VISIBLE
                || after.getVisibility() == View.VISIBLE && !personalNames(after).contains("教务处"));
    }

    @Test
    public void sentMessageArrivesUnreadAndOpeningItMarksItRead() {
        login("student1");
        // The random UUID makes the text unique, so rowOf and find can only match this message.
        String text = "实验课改到周三 " + UUID.randomUUID();
        SendMessageActivity send = startSendMessage(ContactType.People, "30004");
        ((EditText) send.findViewById(R.id.message_edittext)).setText(text);
        send.findViewById(R.id.message_btn).performClick();
        // Waiting for the send screen to finish ensures the send is done before the stored user is
        // switched.
        TestServer.waitFor(send::isFinishing);

        // Logging in again replaces the stored user, and this client is kept to read its received
        // box at the end.
        ZteSynHttpClient client = login("teacher1");
        // a pushed message waiting: the screen opens on the messages and clears its count
        PreferenceUtils.putString(mContext, PreferenceUtils.NAME_PUSH, PreferenceUtils.KEY_COMMUNICATION,
                "[{\"userId\":\"10001\",\"count\":1}]");
        // Building the screen must consume the pushed entry, so the preference reads back null
        // right after setup.
        SchoolOnlineActivity online = Robolectric.buildActivity(SchoolOnlineActivity.class).setup().get();
        assertNull(PreferenceUtils.getString(mContext, PreferenceUtils.NAME_PUSH, PreferenceUtils.KEY_COMMUNICATION, null));
        ListView list = online.findViewById(R.id.message_list);
        TestServer.waitFor(() -> rowOf(list, text) >= 0);
        TextView badge = online.findViewById(R.id.notice_number_text);
        TestServer.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // The badge must show a count of at least 1 once it is visible.
        assertTrue(Integer.parseInt(badge.getText().toString()) >= 1);

        // getView builds a fresh row for the message's adapter position, so its unread tip and
        // layout can be checked and clicked directly.
        View row = list.getAdapter().getView(rowOf(list, text), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.new_message_tip).getVisibility());
        row.findViewById(R.id.message_layout).performClick();
        // Clicking the row's layout must start MessageDetailActivity carrying the message text.
        Intent detail = shadowOf(online).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(text, detail.getStringExtra(MessageDetailActivity.KEY_MESSAGE_CONTENT));
        // The server's copy must reach status "1"; received searches the first page of the
        // received box by suffix.
        TestServer.waitFor(() -> "1".equals(received(client, text).status));
    }

    @Test
    public void forwardingSendsTheMessageOn() {
        ZteSynHttpClient client = login("student1");
        String text = "明天停电 " + UUID.randomUUID();
        Intent intent = new Intent(mContext, MessageDetailActivity.class)
                .putExtra(MessageDetailActivity.KEY_MESSAGE_NAME, "陈明")
                .putExtra(MessageDetailActivity.KEY_MESSAGE_CONTENT, text)
                .putExtra(MessageDetailActivity.KEY_MESSAGE_SHOW_REPLY, true);
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        // The forward button starts ForwardActivity, which is built next from the recorded intent.
        detail.findViewById(R.id.forward_image).performClick();

        ForwardActivity forward = Robolectric.buildActivity(ForwardActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ExpandableListView contacts = forward.findViewById(R.id.contacts_listview);
        TestServer.waitFor(() -> contacts.getVisibility() == View.VISIBLE);
        ExpandableListAdapter adapter = contacts.getExpandableListAdapter();
        int group = 0;
        // Skips groups whose first child has flag 1 and takes the first group whose first child
        // has another flag. The loop has no bound, so such a group must exist.
        while (((PersonalContact) adapter.getChild(group, 0)).flag == 1) {
            group++;
        }
        PersonalContact person = (PersonalContact) adapter.getChild(group, 0);
        // The child's flat position is computed from its packed position, so expanded groups above
        // it are counted correctly.
        contacts.performItemClick(null,
                contacts.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
        forward.findViewById(R.id.confirm_image).performClick();

        SendMessageActivity send = Robolectric.buildActivity(SendMessageActivity.class,
                shadowOf(forward).getNextStartedActivity()).setup().get();
        // The forwarded text is prefilled and only has to end with the original message, so a
        // leading part may be added before it.
        assertTrue(((EditText) send.findViewById(R.id.message_edittext)).getText().toString().endsWith(text));
        send.findViewById(R.id.message_btn).performClick();
        TestServer.waitFor(send::isFinishing);
        // find matches by suffix, so the sent copy is found even with that leading part.
        MessageDetail sent = find(client.querySendedMessage(firstPage()).mData.data, text);
        assertEquals(person.name, sent.receiverName);
    }

    @Test
    public void deletingASentMessageRemovesIt() {
        ZteSynHttpClient client = login("student1");
        String text = "作业已交 " + UUID.randomUUID();
        // The message is sent straight through the client, with a fresh unique id and no retry,
        // instead of through the send screen.
        SendingMessageParams params = new SendingMessageParams();
        params.setContactIdList("30004");
        params.setContent(text);
        params.setUniqueId(UUID.randomUUID().toString());
        params.setRetry(false);
        // Result code 1 is what login and this call are both checked against.
        assertEquals(1, client.sendMessage(params).mResultCode);

        SchoolOnlineActivity online = Robolectric.buildActivity(SchoolOnlineActivity.class).setup().get();
        online.findViewById(R.id.message_layout).performClick();
        // Switching to the message tab and idling lets the list appear before it is looked up.
        idle();
        ListView list = online.findViewById(R.id.message_list);
        // The received and the sent box share the list: the received reply has to be in first.
        TestServer.waitFor(() -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // The sent box opens only after the received list has rows, as the comment above requires.
        online.findViewById(R.id.send_layout).performClick();
        TestServer.waitFor(() -> rowOf(list, text) >= 0);
        // The delete button is clicked on a freshly built row view, and the confirm button is then
        // found in the latest dialog.
        list.getAdapter().getView(rowOf(list, text), null, list).findViewById(R.id.delete_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        TestServer.waitFor(() -> rowOf(list, text) < 0);
        // The message must be gone both from the list and from the server's first page of sent
        // messages.
        assertNull(find(client.querySendedMessage(firstPage()).mData.data, text));
    }

    /**
     * This test needs no login, because the blank text is refused before any request.
     */
    @Test
    public void emptyMessageIsRefused() {
        // Whitespace-only text counts as empty, so the refusal toast is read at once without
        // waiting.
        SendMessageActivity send = startSendMessage(ContactType.People, "30004");
        ((EditText) send.findViewById(R.id.message_edittext)).setText("   ");
        send.findViewById(R.id.message_btn).performClick();
        assertEquals(mContext.getString(R.string.send_message_null), ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());
    }

    @Test
    public void messageWithEmojiIsRefused() {
        SendMessageActivity send = startSendMessage(ContactType.People, "30004");
        ((EditText) send.findViewById(R.id.message_edittext)).setText("好的\uD83D\uDE00");
        send.findViewById(R.id.message_btn).performClick();
        assertEquals(mContext.getString(R.string.message_include_expression), ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());
    }

    @Test
    public void messageToADepartmentWithABannedWordIsRefusedByTheServer() {
        login("teacher1");
        // The contact type is Organization and the id names a department, unlike the People sends
        // in the other tests.
        SendMessageActivity send = startSendMessage(ContactType.Organization, "001001");
        ((EditText) send.findViewById(R.id.message_edittext)).setText("今晚赌博");
        send.findViewById(R.id.message_btn).performClick();
        // This refusal comes from the server's response, so the toast has to be waited for, and
        // the screen stays open.
        TestServer.waitFor(() -> mContext.getString(R.string.illegal_keywords).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(send.isFinishing());
    }

    /**
     * Stores the user, then logs a new synchronous client in with the same password. The login
     * must return result code 1, and the client is returned for direct queries.
     */
    private ZteSynHttpClient login(String user) {
        ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(mContext);
        UserInfomationManager.saveUserInfomation(mContext, user, "123456", null, null);
        assertEquals(1, client.login(user, "123456").mResultCode);
        return client;
    }

    /**
     * Passes a fixed display name, the target id and the contact type as its ordinal, so the
     * screen reads the type back as an int.
     */
    private SendMessageActivity startSendMessage(ContactType type, String id) {
        Intent intent = new Intent(mContext, SendMessageActivity.class)
                .putExtra(SendMessageActivity.KEY_NAME, "收信人")
                .putExtra(SendMessageActivity.KEY_ID, id)
                .putExtra(SendMessageActivity.KEY_CONTACTTYPE, type.ordinal());
        return Robolectric.buildActivity(SendMessageActivity.class, intent).setup().get();
    }

    /**
     * Builds the group's row through the adapter and clicks its add_or_delete_contacts button. The
     * name must be present, since -1 would be passed as the group.
     */
    private void tapAddButton(ExpandableListView departments, String name) {
        int group = groupIndex(departments.getExpandableListAdapter(), name);
        departments.getExpandableListAdapter().getGroupView(group, false, null, departments)
                .findViewById(R.id.add_or_delete_contacts).performClick();
    }

    /**
     * Returns the first group whose DepartmentInfomation name matches, or -1 when none does.
     */
    private static int groupIndex(ExpandableListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (name.equals(((DepartmentInfomation) adapter.getGroup(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Flattens every child of every group into one list of PersonalContact names, in group order.
     */
    private static List<String> personalNames(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                names.add(((PersonalContact) adapter.getChild(g, c)).name);
            }
        }
        return names;
    }

    /**
     * Returns the first adapter position holding a MessageDetail with exactly this content, or -1.
     * The tests use it both to wait for a message to arrive and to wait for it to go.
     */
    private static int rowOf(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof MessageDetail && text.equals(((MessageDetail) item).content)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first message whose content ends with text, skipping null contents, or null when
     * none matches.
     */
    private static MessageDetail find(List<MessageDetail> messages, String text) {
        for (MessageDetail message : messages) {
            if (message.content != null && message.content.endsWith(text)) {
                return message;
            }
        }
        return null;
    }

    private static MessageDetail received(ZteSynHttpClient client, String text) {
        return find(client.queryReceivedMessage(firstPage()).mData.data, text);
    }

    /**
     * Searches only page 1 with 20 rows per page.
     */
    private static QueryingMessageListParams firstPage() {
        QueryingMessageListParams params = new QueryingMessageListParams();
        params.setPage(1);
        params.setRow(20);
        return params;
    }

    /**
     * Runs the tasks already queued on the main looper without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
