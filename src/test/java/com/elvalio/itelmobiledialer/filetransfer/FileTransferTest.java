/*
 * Robolectric tests that start two DialerService instances, numbers 100 and 200, against a
 * SwitchStub on a free UDP port and send files through the sender's FileSenderQueue. Each test
 * checks the result through the delivery status of message rows, the bytes under the received
 * path, notifications and toasts. start writes the switch's port into the default shared
 * preferences before building a service, so setUp must open the switch first. tearDown destroys
 * every service still listed, then closes the switch and the database helper.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.elvalio.itelmobiledialer.database.ChatMessage;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.SwitchStub;

/** Two phones, 100 and 200, each a DialerService, joined through the switch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every controller that start builds so tearDown can destroy it; index 0 is phone 100
     * and index 1 is phone 200.
     */
    private final List<ServiceController<DialerService>> services = new ArrayList<>();
    private SwitchStub switchStub;
    private DialerService sender;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back in start.
        switchStub = new SwitchStub(0);
        new Thread(switchStub).start();
        sender = start("100");
        start("200");
    }

    @After
    public void tearDown() {
        for (ServiceController<DialerService> service : services)
            service.destroy();
        switchStub.close();
        DataHelper.getInstance(app).close2();
    }

    private DialerService start(String number) {
        // commit writes synchronously, so the number and port are stored before create() builds
        // the service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("own_number", number)
                .putString("switch_port", String.valueOf(switchStub.getPort())).commit();
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
        services.add(service);
        return service.get();
    }

    private File makeFile(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable, so two files of the same size hold
        // the same bytes.
        new Random(size).nextBytes(bytes);
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static File received(String name) {
        return new File(Environment.getExternalStorageDirectory(), "ItelMobileDialer/files/" + name);
    }

    /** The delivery status of the newest message row of this number, or null when it has none. */
    private Integer status(String number) {
        Cursor cursor = DataHelper.getInstance(app).getMessages(number, 1);
        try {
            // moveToFirst is false on an empty cursor, and the tests use the resulting null to
            // assert that a side kept no row.
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow("deliverystatus")) : null;
        } finally {
            cursor.close();
        }
    }

    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Running the main looper lets work posted there, such as toasts, notifications and
            // database updates, happen while the loop polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // A last idle and check means a condition that turns true right at the deadline still
        // passes; for example, 60 seconds allows about 600 polls of 100 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void fileLargerThanOneChunkArrivesWhole() throws Exception {
        // 32 MiB plus 5000 bytes is 33,559,432 bytes, so the size is not a whole number of MiB.
        File file = makeFile("holiday video.bin", 32 * 1024 * 1024 + 5000);
        FileSenderQueue queue = sender.getSIPProvider().getFileSenderQueue();
        queue.queueFile("200", file.getPath());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The test waits for both sides' rows to reach 200, for the queue to have no active call
        // and for a notification, so the file is complete before the bytes are compared.
        await(() -> Integer.valueOf(200).equals(status("200")) && Integer.valueOf(200).equals(status("100"))
                && queue.getActiveCallId().isEmpty() && notifications.getActiveNotifications().length > 0, 180);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(received(file.getName()).toPath()));
        Notification notification = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("You have received a file.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("100", notification.extras.getString(Notification.EXTRA_TITLE));
        // No toast means neither side reported an error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableNumberFailsAndTheFileIsSentAgainOnceItRegisters() throws Exception {
        File unreachable = makeFile("report.txt", 5000);
        File empty = makeFile("empty.txt", 0);
        File next = makeFile("notes.txt", 3000);
        FileSenderQueue queue = sender.getSIPProvider().getFileSenderQueue();
        // The unreachable number is queued first, so the test shows that its failure does not
        // block the two files to 200 behind it.
        queue.queueFile("300", unreachable.getPath());
        queue.queueFile("200", empty.getPath());
        queue.queueFile("200", next.getPath());

        await(() -> Integer.valueOf(404).equals(status("300")) && Integer.valueOf(200).equals(status("200")), 60);
        // This text comes from the switch's ERROR reply for an unregistered number.
        assertEquals("Number 300 is not reachable", ShadowToast.getTextOfLatestToast());
        assertTrue(received("empty.txt").exists());
        assertEquals(0, received("empty.txt").length());
        // Both rows to 200, for the empty file and the notes, must end with status 200.
        Cursor sent = DataHelper.getInstance(app).getMessages("200", 2);
        assertEquals(2, sent.getCount());
        while (sent.moveToNext())
            assertEquals(200, sent.getInt(sent.getColumnIndexOrThrow("deliverystatus")));
        sent.close();
        assertArrayEquals(Files.readAllBytes(next.toPath()), Files.readAllBytes(received("notes.txt").toPath()));

        // Registering 300 only now means the earlier invite failed and this one can be answered.
        start("300");
        Cursor failed = DataHelper.getInstance(app).getFailedFiles("300");
        assertTrue(failed.moveToFirst());
        // The message is rebuilt from the failed row's content, caller id and date, so enqueueFile
        // sends the same file again.
        ChatMessage message = new ChatMessage();
        message.number = "300";
        message.groupId = "";
        message.content = failed.getString(failed.getColumnIndexOrThrow("messagecontent"));
        message.callerId = failed.getString(failed.getColumnIndexOrThrow("callerid"));
        message.date = failed.getLong(failed.getColumnIndexOrThrow("date"));
        failed.close();
        queue.enqueueFile(message);

        await(() -> Integer.valueOf(200).equals(status("300")) && received("report.txt").exists(), 60);
        assertArrayEquals(Files.readAllBytes(unreachable.toPath()), Files.readAllBytes(received("report.txt").toPath()));
    }

    @Test
    public void transferThatStopsHalfWayFailsOnBothSides() throws Exception {
        File file = makeFile("album.zip", 16 * 1024 * 1024);
        sender.getSIPProvider().getFileSenderQueue().queueFile("200", file.getPath());
        // Waiting until more than 1 MiB has arrived makes the switch close mid-transfer, which
        // also stops the relay.
        await(() -> received("album.zip").length() > 1024 * 1024, 60);
        switchStub.close();

        // The sender marks its row 404, while the receiver keeps no row at all.
        await(() -> Integer.valueOf(404).equals(status("200")) && status("100") == null
                && "File sending failed.".equals(ShadowToast.getTextOfLatestToast()), 90);
    }

    @Test
    public void pieceThatCannotBeWrittenFailsTheTransfer() throws Exception {
        received("full.bin").getParentFile().mkdirs();
        // Writes to /dev/full fail with no space, so the receiver cannot store any piece.
        Files.createSymbolicLink(received("full.bin").toPath(), Paths.get("/dev/full"));
        sender.getSIPProvider().getFileSenderQueue().queueFile("200", makeFile("full.bin", 5000).getPath());

        await(() -> Integer.valueOf(404).equals(status("200")) && status("100") == null, 60);
        // A failed transfer must not raise a received-file notification.
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void destroyedPhoneNoLongerAnswersInvites() throws Exception {
        // Removing phone 200 from the list also keeps tearDown from destroying it a second time.
        services.remove(1).destroy();
        sender.getSIPProvider().getFileSenderQueue().queueFile("200", makeFile("late.txt", 100).getPath());
        // A fixed wait is used because the test checks for something that must not happen.
        Thread.sleep(2000);
        assertNull(status("100"));
        assertFalse(received("late.txt").exists());
    }
}
