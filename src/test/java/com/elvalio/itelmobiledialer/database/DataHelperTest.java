/*
 * Checks DataHelper's store under Robolectric: call, SMS, subscriber, group, chat message, top-up
 * and mobile money records are inserted and then read, counted, updated and deleted through its
 * methods. A PhoneBook provider registered under the contacts authority answers the lookups that
 * subscriber names come from. Each test gets the helper in setUp and closes it in tearDown; the
 * presence test closes and reopens it to see what opening does.
 */
package com.elvalio.itelmobiledialer.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

    private Context context;
    private DataHelper helper;

    /** A phone book that knows one number, also in a longer form that ends with it. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Tests may change this to make a different number known; the subscriber test sets it back
         * afterwards, since the field is static.
         */
        static String number = "5550001";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Matching on the end of the last path segment lets a longer form such as +2335550001
            // find 5550001.
            if (uri.getLastPathSegment().endsWith(number)) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    row[i] = projection[i].equals(PhoneLookup.DISPLAY_NAME) ? "Alice"
                            : projection[i].equals(PhoneLookup.LOOKUP_KEY) ? "alice-key" : "7";
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registering under ContactsContract.AUTHORITY routes the helper's phone lookups to
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        helper = DataHelper.getInstance(context);
    }

    @After
    public void tearDown() {
        // close2 runs after each test; the presence test reassigns helper, so the reopened
        // instance is the one closed.
        helper.close2();
    }

    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext())
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        cursor.close();
        return values;
    }

    /** Each chat message of this number: its callerid and delivery status (rows stored in the same ms come in any order). */
    private Map<String, Integer> statuses(String number) {
        Map<String, Integer> statuses = new HashMap<>();
        Cursor cursor = helper.getMessages(number, 10);
        while (cursor.moveToNext())
            statuses.put(cursor.getString(cursor.getColumnIndexOrThrow("callerid")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("deliverystatus")));
        cursor.close();
        return statuses;
    }

    private static CallLog call(String number, int type, long date) {
        CallLog log = new CallLog();
        log.number = number;
        log.type = type;
        log.date = date;
        log.duration = 30;
        return log;
    }

    private static SmsLogEntry sms(String number, long date, String content) {
        SmsLogEntry entry = new SmsLogEntry();
        entry.number = number;
        entry.date = date;
        entry.content = content;
        return entry;
    }

    private static ChatMessage message(String number, String content, String callerId, int type, int status) {
        ChatMessage msg = new ChatMessage();
        msg.number = number;
        msg.groupId = "";
        msg.date = System.currentTimeMillis();
        msg.content = content;
        msg.callerId = callerId;
        msg.messageType = type;
        msg.deliveryStatus = status;
        return msg;
    }

    @Test
    public void callLogsAreSplitByTypeAndDeleted() {
        helper.insertCallLog(call("111", 1, 100));
        helper.insertCallLog(call("222", 3, 200));
        helper.insertCallLog(call("333", 2, 300));

        // Types 1 and 2 count as regular and type 3 as special, and lists come newest first: 333
        // (date 300) before 111 (date 100), and the limit of 2 keeps 333 and 222.
        assertEquals(List.of("333", "111"), column(helper.getRegularCallLogs(10), "number"));
        assertEquals(List.of("222"), column(helper.getSpecialCallLogs(10), "number"));
        assertEquals(List.of("333", "222"), column(helper.getAllCallLogs(2), "number"));
        assertEquals("333", helper.getLastLogNumber());

        // deleteNonSpecialCallLogs keeps only type 3, and once that is gone too getLastLogNumber
        // gives an empty string.
        helper.deleteNonSpecialCallLogs();
        assertEquals(List.of("222"), column(helper.getAllCallLogs(10), "number"));
        helper.deleteSpecialCallLogs();
        assertEquals("", helper.getLastLogNumber());
    }

    @Test
    public void smsLogGroupsRecentByNumber() {
        helper.insertSms(sms("111", 100, "first"));
        helper.insertSms(sms("222", 200, "other"));
        helper.insertSms(sms("111", 300, "second"));

        // Two numbers though three entries: the recent list has one row per number.
        assertEquals(2, column(helper.getRecentSms(10), "number").size());
        assertEquals(List.of("first", "second"), column(helper.getSmsByNumber("111"), "content"));

        // The argument is a comma-separated list; 333 has no entries, and removing 111 leaves only
        // 222.
        helper.deleteSmsLogByNumbers("111,333");
        assertEquals(List.of("222"), column(helper.getRecentSms(10), "number"));
    }

    @Test
    public void subscribersTakeNamesFromThePhoneBookAndKeepPresence() {
        helper.addSubscriber("5550001");
        helper.addSubscriber("5550002");
        helper.addSubscriber("5550002");

        // The duplicate add of 5550002 is stored once; the number unknown to PhoneBook gets an
        // empty name and comes first in this list.
        assertEquals(List.of("", "Alice"), column(helper.getSubscribers(), "name"));
        assertTrue(helper.isKnownSubscriber("5550001"));
        // Known means found in the phone book, not merely added: 5550002 is a subscriber yet not
        // known, while the longer form of 5550001 is known and maps back to the stored 5550001.
        assertFalse(helper.isKnownSubscriber("5550002"));
        assertTrue(helper.isKnownSubscriber("+2335550001"));
        assertEquals("5550001", helper.getSubscriberNumber("+2335550001"));

        helper.updatePresence("5550002", 1, "busy");
        helper.updateSubscriberImage("5550002", "hash2");
        assertEquals(1, helper.getPresenceState("5550002"));
        assertEquals("hash2", helper.getSubscriberImageHash("5550002"));
        assertEquals(List.of("5550002"), column(helper.getSubscribersExcluding(new String[]{"5550001"}), "number"));
        // 999 is no subscriber, yet getSubscribersWithUnknown still lists it after 5550002.
        assertEquals(List.of("5550002", "999"),
                column(helper.getSubscribersWithUnknown(new String[]{"5550002", "999"}), "number"));

        PhoneBook.number = "5550002";
        // refreshSubscribers repeats the lookups, so a number the phone book now finds becomes
        // known.
        helper.refreshSubscribers();
        assertTrue(helper.isKnownSubscriber("5550002"));
        PhoneBook.number = "5550001";

        helper.deleteSubscriber("5550001");
        assertFalse(helper.hasSubscriber("5550001"));
    }

    @Test
    public void presenceIsResetWhenTheStoreOpens() {
        helper.addSubscriber("5550002");
        helper.updatePresence("5550002", 1, "online");
        helper.close2();

        helper = DataHelper.getInstance(context);
        // Opening the store again replaces the presence 1 set before closing with 4.
        assertEquals(4, helper.getPresenceState("5550002"));
    }

    @Test
    public void groupsAreReplacedRenamedAndLeft() {
        helper.addGroup("g1", "", "111;222", 1);
        // A second addGroup with the same id replaces the first, name and creator flag alike.
        helper.addGroup("g1", "Friends", "111;222", 0);
        assertEquals("Friends", helper.getGroupName("g1"));
        assertEquals(0, helper.getGroupCreator("g1"));

        helper.renameGroup("g1", "Family");
        // updateGroupNumber returns 1 here, and getGroupNumbers splits the semicolon-separated
        // list into its three numbers.
        assertEquals(1, helper.updateGroupNumber("g1", "111;222;333"));
        assertEquals("Family", helper.getGroupName("g1"));
        assertArrayEquals(new String[]{"111", "222", "333"}, helper.getGroupNumbers("g1"));

        // leaveGroup sets the member flag to 0 and updateGroup sets it back to 1.
        helper.leaveGroup("g1");
        assertEquals(0, helper.getGroupMember("g1"));
        helper.updateGroup("g1", "Family", "111", 1, 1);
        assertEquals(1, helper.getGroupMember("g1"));

        helper.addSystemGroupMessage("111", "g1", "111 joined");
        assertEquals(List.of("111 joined"), column(helper.getGroupMessages("g1", 10), "messagecontent"));
    }

    @Test
    public void messagesAreStoredOnceAndFoundByNumberAndContent() {
        helper.insertMessage(message("111", "hello there", "c1", 1, 0));
        // The second insert with callerid c1 adds nothing, so 111 has two messages, not three.
        helper.insertMessage(message("111", "hello there", "c1", 1, 0));
        helper.insertMessage(message("111", "how are you", "c2", 0, 0));
        helper.insertMessage(message("222", "lunch?", "c3", 1, 0));

        assertEquals(Set.of("hello there", "how are you"), new HashSet<>(column(helper.getMessages("111", 10), "messagecontent")));
        assertEquals(2, column(helper.getConversations(), "number").size());
        // searchMessages matches part of the content: lunch finds lunch?.
        assertEquals(List.of("222"), column(helper.searchMessages("lunch"), "number"));

        // Delivery status is updated by callerid; c1 keeps its 0.
        helper.updateMessageDeliveryStatus("c2", (short) 200);
        assertEquals(Map.of("c1", 0, "c2", 200), statuses("111"));

        helper.deleteMessagesByNumbers("222");
        assertEquals(1, column(helper.getConversations(), "number").size());
    }

    @Test
    public void unreadCountsOnlyIncomingUnnotifiedMessages() {
        helper.insertMessage(message("111", "a", "c1", 1, 0));
        helper.insertMessage(message("111", "b", "c2", 1, 0));
        helper.insertMessage(message("111", "mine", "c3", 0, 0));
        ChatMessage group = message("222", "g", "c4", 1, 0);
        group.groupId = "g1";
        helper.insertGroupMessage(group);
        helper.addSystemGroupMessage("222", "g1", "joined");
        group = message("222", "h", "c5", 1, 0);
        group.groupId = "g1";
        helper.insertGroupMessage(group);

        // Only incoming (type 1) messages count: 111 has a, b and its own outgoing mine, giving 2;
        // g1 has two incoming messages besides the system message, and the total is 2 + 2 = 4.
        assertEquals(2, helper.countUnreadMessages("111"));
        assertEquals(2, helper.countUnreadGroupMessages("g1"));
        assertEquals(4, helper.countAllUnread());

        // Marking notified per number and per group clears every unread count here.
        helper.markMessagesNotified("111");
        helper.markGroupMessagesNotified("g1");
        assertEquals(0, helper.countAllUnread());
    }

    @Test
    public void failedFileHousekeepingTouchesFilesByStatusAndDirection() {
        helper.insertMessage(message("111", "[file]:/sent.jpg", "out404", 0, 404));
        helper.insertMessage(message("111", "[file]:/sending.jpg", "out100", 0, 100));
        helper.insertMessage(message("111", "[file]:/got.jpg", "in200", 1, 200));
        helper.insertMessage(message("111", "[file]:/getting.jpg", "in404", 1, 404));
        helper.insertMessage(message("111", "text", "text", 1, 0));

        // Only out404 is listed, an outgoing file with status 404; the outgoing file at 100 and
        // the incoming files are not.
        assertEquals(List.of("out404"), column(helper.getFailedFiles("111"), "callerid"));

        helper.markFailedFilesNotFound();
        // markFailedFilesNotFound moves the outgoing file at 100 to 404 and leaves incoming files
        // and the text message as they were.
        assertEquals(Map.of("out404", 404, "out100", 404, "in200", 200, "in404", 404, "text", 0), statuses("111"));

        helper.deleteAllFailedFiles();
        // deleteAllFailedFiles removes only the incoming file at 404; the outgoing ones at 404
        // stay.
        assertEquals(Set.of("out404", "out100", "in200", "text"), statuses("111").keySet());

        // deleteFailedFile removes one message by number and callerid, leaving out404 as the only
        // failed file.
        helper.deleteFailedFile("111", "out100");
        assertEquals(List.of("out404"), column(helper.getFailedFiles("111"), "callerid"));
    }

    @Test
    public void topupsListPendingUntilStatusChanges() {
        for (int status = 1; status <= 3; status++) {
            TopupEntry entry = new TopupEntry();
            entry.topupId = 10 + status;
            entry.number = "111";
            entry.amount = "5.00";
            entry.date = status;
            entry.status = status;
            helper.insertTopup(entry);
        }
        // Top-ups are listed newest date first; statuses 2 and 3 are pending and status 1 is not.
        assertEquals(List.of("13", "12", "11"), column(helper.getTopupLogs(), "topupid"));
        assertArrayEquals(new String[]{"12", "13"}, helper.getPendingTopupIds());

        // Setting status 1 takes 12 off the pending list.
        helper.updateTopupStatus(12, 1);
        assertArrayEquals(new String[]{"13"}, helper.getPendingTopupIds());
    }

    @Test
    public void mobileMoneyListsPendingUntilStatusChanges() {
        for (int status = 1; status <= 5; status++) {
            MobileMoneyEntry entry = new MobileMoneyEntry();
            entry.transactionId = 20 + status;
            entry.number = "111";
            entry.amount = "9.50";
            entry.date = status;
            entry.status = status;
            helper.insertMobileMoney(entry);
        }
        assertEquals(5, column(helper.getMobileMoneyLogs(), "transactionid").size());
        // Statuses 2, 3 and 5 are pending; 1 and 4 are not.
        assertArrayEquals(new String[]{"22", "23", "25"}, helper.getPendingTransactionIds());

        // Setting 25 to status 1 takes it off the pending list.
        helper.updateMobileMoneyStatus(25, 1);
        assertArrayEquals(new String[]{"22", "23"}, helper.getPendingTransactionIds());
    }
}
