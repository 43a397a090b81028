/*
 * Checks the readings path end to end. A Phone serves readings lines over HTTP, the service
 * fetches and checks the last line, and MainActivity shows its fields together with a state string
 * from R.array.state_values. The screen tests wait on view text with Phone.await, then change the
 * served lines or stop the meter and fetch again with a double tap. The narrower tests start only
 * the service and call Operations methods directly. All of them reach the app through MyService's
 * static fields myContext, myOptions, myOperations and myFunctions.
 */
package net.telsavel.electricmeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: launch, current readings, the Last view; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ReadingsTest {
    /**
     * One full line of eight semicolon-separated fields: a time, then V, A, Vt and T1 to T4, in
     * the order the first test reads them back from the text views.
     */
    static final String LINE = "2026-12-16 14:00;230.1;1.25;287.6;12345.67;2311.90;0;4";

    /**
     * Resolves a state string through the service's context, so it needs the service created
     * first. The tests wait for index 5 after a good fetch, 4 after a refused line and 3 after the
     * meter stops.
     */
    static String state(int i) {
        return MyService.myContext.getResources().getStringArray(R.array.state_values)[i];
    }

    /**
     * Two clicks on the main layout make the double tap that asks the service for a new fetch.
     */
    static void doubleTap(Phone phone) throws InterruptedException {
        Thread.sleep(2000); // startRequest ignores a call within 2 s of the last
        View main = phone.activity.get().findViewById(R.id.linearMain);
        main.performClick();
        main.performClick();
    }

    @Test
    public void launchFetchesAndShowsTheReadingsAndADoubleTapFetchesAgain() throws Exception {
        // The meter serves an older line, then LINE, then an empty line. The screen must show
        // LINE, so a trailing blank line does not count as the last line.
        try (Phone phone = new Phone("2026-12-16 13:00;229;1;2;1;1;0;0", LINE, "")) {
            phone.configure();
            phone.grant();
            phone.launch();
            // Waits for T1 and the success state together before the remaining fields are read.
            Phone.await(() -> phone.text(R.id.textT1).equals("12345.67") && phone.text(R.id.textState).equals(state(5)));
            assertEquals("2026-12-16 14:00", phone.text(R.id.textTime));
            assertEquals("230.1", phone.text(R.id.textV));
            assertEquals("1.25", phone.text(R.id.textA));
            assertEquals("287.6", phone.text(R.id.textVt));
            assertEquals("2311.90", phone.text(R.id.textT2));
            assertEquals("0", phone.text(R.id.textT3));
            assertEquals("4", phone.text(R.id.textT4));

            // The served file now ends in a newer line, so after the double tap T1 must move from
            // 12345.67 to 12346.01.
            phone.setReadings(LINE, "2026-12-16 15:00;231;1;2;12346.01;2312;0;4");
            doubleTap(phone);
            Phone.await(() -> phone.text(R.id.textT1).equals("12346.01"));
        }
    }

    @Test
    public void withoutSmsPermissionLaunchAsksAndAGrantRecreatesTheActivityWhichFetches() throws Exception {
        try (Phone phone = new Phone(LINE)) {
            phone.configure();
            MainActivity activity = phone.launch();
            // Without permissions the state stays at state(0), and the activity asks once, with
            // request code 1, for both SMS permissions.
            assertEquals(state(0), phone.text(R.id.textState));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, request.requestedPermissions);
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_send)); // job 6 needs SEND_SMS
            // The refusal shows as the latest toast, compared with the error_noperm text that the
            // service's functions resolve.
            assertEquals(MyService.myFunctions.id2String(R.string.error_noperm), ShadowToast.getTextOfLatestToast());
            activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{-1, -1}); // denied
            // A pause and resume after the denial must not raise a new request; the same
            // PermissionsRequest object is still the last one.
            phone.activity.pause().resume();
            assertSame(request, shadowOf(activity).getLastRequestedPermission()); // not asked again

            phone.grant();
            // After the grant, the result recreates the activity: the old instance is destroyed
            // and the controller holds a new one, which does the fetch.
            activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, 0});
            Phone.await(() -> phone.text(R.id.textT1).equals("12345.67"));
            assertTrue(activity.isDestroyed());
            assertNotSame(activity, phone.activity.get());
        }
    }

    @Test
    public void blankFieldsShowAQuestionMarkAndMissingOnesADashWhileRefusedOrMissingDataKeepTheLine() throws Exception {
        try (Phone phone = new Phone("12:00;;1.5;;10;20;30;40")) {
            Options options = phone.configure();
            // settingsIA points A at column 9, beyond the eight fields of the line, so A shows a
            // dash, while the blank V and Vt columns show a question mark.
            options.settingsIA = 9;
            options.saveSettings();
            phone.grant();
            phone.launch();
            Phone.await(() -> phone.text(R.id.textT1).equals("10"));
            assertEquals("?", phone.text(R.id.textV));
            assertEquals("-", phone.text(R.id.textA));
            assertEquals("?", phone.text(R.id.textVt));

            // a reading below the last one sent is refused
            MyService.myOptions.settingsSendLine = "11:00;0;0;0;11;20;30;40";
            // T1 of 10 is below the 11 in the last sent line, so the line is refused, the state
            // becomes state(4) and lastLine keeps the line accepted earlier.
            phone.setReadings("13:00;230;1;2;10;20;30;40");
            doubleTap(phone);
            Phone.await(() -> phone.text(R.id.textState).equals(state(4)));
            assertEquals("12:00;;1.5;;10;20;30;40", MyService.myOperations.lastLine);

            // With the meter stopped the fetch gets no answer, so the state becomes state(3) and
            // the screen keeps the T1 of the last shown line.
            phone.meter.stop();
            doubleTap(phone);
            Phone.await(() -> phone.text(R.id.textState).equals(state(3)));
            assertEquals("10", phone.text(R.id.textT1));
        }
    }

    @Test
    public void theLastToggleShowsTheSentReadingAndCurrentFetchesAgain() throws Exception {
        try (Phone phone = new Phone(LINE)) {
            Options options = phone.configure();
            // The Last view shows the sent line, not the fetched one: 12000.9 shows as 12000, the
            // comma value 2200,5 as 2200, and the empty T3 as a question mark.
            options.settingsSendLine = "2026-11-20;1;1;1;12000.9;2200,5;;3";
            options.settingsSendState = " delivered";
            options.settingsSendDate = 1795000000000L;
            options.saveSettings();
            phone.grant();
            MainActivity activity = phone.launch();
            Phone.await(() -> phone.text(R.id.textT1).equals("12345.67"));

            // Last hides the V, A and Vt rows and shows the saved send state, with the send date
            // formatted by longDate2String as the time.
            activity.findViewById(R.id.toggleLast).performClick();
            assertEquals(View.GONE, activity.findViewById(R.id.linearV).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.linearA).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.linearVt).getVisibility());
            assertEquals(" delivered", phone.text(R.id.textState));
            assertEquals(MyService.myFunctions.longDate2String(1795000000000L), phone.text(R.id.textTime));
            assertEquals("12000", phone.text(R.id.textT1));
            assertEquals("2200", phone.text(R.id.textT2));
            assertEquals("?", phone.text(R.id.textT3));
            assertEquals("3", phone.text(R.id.textT4));

            phone.setReadings("2026-12-16 15:00;231;1;2;12346.01;2312;0;4");
            // The pause keeps the fetch triggered by Current clear of the two-second window that
            // follows the launch fetch.
            Thread.sleep(2000);
            activity.findViewById(R.id.toggleCurrent).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.linearV).getVisibility());
            Phone.await(() -> phone.text(R.id.textT1).equals("12346.01"));
        }
    }

    @Test
    public void lastLineIsTheLastNonBlankLineByTheBrSetting() throws Exception {
        try (Phone phone = new Phone()) {
            phone.startService();
            // lastLine splits on settingsBr, whose default here is a newline, and skips blank and
            // space-only pieces at the end; null gives an empty string.
            assertEquals("b", MyService.myOperations.lastLine("a\nb\n  \n"));
            assertEquals("", MyService.myOperations.lastLine(null));
            // With # as the separator the same rule holds: the trailing space piece is blank, so
            // b;2 is returned.
            MyService.myOptions.settingsBr = "#";
            assertEquals("b;2", MyService.myOperations.lastLine("a;1#b;2# #"));
        }
    }

    @Test
    public void checkLineRefusesADecreaseAMissingColumnAndAnUnreadableValue() throws Exception {
        try (Phone phone = new Phone()) {
            phone.startService();
            Operations operations = MyService.myOperations;
            // checkLine compares each T column with the last sent line and accepts equal or larger
            // values. 100 passes against 100.4, so the fraction does not count, and 100,4 is read
            // with its comma.
            MyService.myOptions.settingsSendLine = "t;0;0;0;100.4;200;300;400";
            assertTrue(operations.checkLine("t;1;1;1;100;200;300;400"));
            assertTrue(operations.checkLine("t;1;1;1;100,4;200;300;400"));
            // A lower T2, a line with seven fields and a T1 that does not parse are each refused.
            assertFalse(operations.checkLine("t;1;1;1;100;199;300;400"));
            assertFalse(operations.checkLine("t;1;1;1;100;200;300"));
            assertFalse(operations.checkLine("t;1;1;1;1e;200;300;400"));
        }
    }

    @Test
    public void aDownloadWithoutContentLengthIsKeptAndOneThatCannotBeWrittenIsAnError() throws Exception {
        // A loopback server that passes length 0 to sendResponseHeaders, which makes HttpServer
        // send the body chunked.
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        chunked.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // no Content-Length
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(LINE.getBytes(StandardCharsets.UTF_8));
            }
        });
        chunked.start();
        try (Phone phone = new Phone()) {
            phone.startService();
            String address = "http://127.0.0.1:" + chunked.getAddress().getPort() + "/";
            File file = File.createTempFile("download", ".txt");
            // getURL writes the body to the given path and leaves error empty on success, even
            // with no length announced.
            ConnResult conn = MyService.myOperations.getURL(new ConnResult(address, "", ""), 1, file.getPath());
            assertEquals("", conn.error);
            assertEquals(LINE, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

            // A path under a regular file cannot be created. The server still answers 200, so code
            // keeps the HTTP status while error is filled in from the failed write.
            conn = MyService.myOperations.getURL(new ConnResult(address, "", ""), 1, file.getPath() + "/x.txt");
            assertEquals(200, conn.code);
            assertFalse(conn.error.isEmpty());
            file.delete();
        } finally {
            chunked.stop(0);
        }
    }
}
