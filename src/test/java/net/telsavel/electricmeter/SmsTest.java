/*
 * Exercises the SMS side of the app: sending from the menu dialog, the monthly send run by the
 * service's hourly timer task, the sent and delivered reports, an incoming confirmation, and the
 * reminder for an unconfirmed month. configure adds two phones, a template and a padding width to
 * Phone's meter settings, and the expected message comes from LINE. Outgoing texts are read from
 * ShadowSmsManager. Reports are replayed by sending the PendingIntents attached to the send, and
 * incoming messages are built as raw 3GPP PDUs and delivered as ordered broadcasts. States are
 * compared with R.array.state_send entries and error strings.
 */
package net.telsavel.electricmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 8, 9, 10 and 11: send now, the monthly send, reports, confirmation, reminders. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    /**
     * T2 carries a comma decimal and T3 is empty; both cases shape MESSAGE.
     */
    static final String LINE = "t;230;1;287;12345.67;2311,9;;7";
    /**
     * This is LINE under configure's template with a padding width of 6. T1 12345.67 becomes
     * 012345, T2 2311,9 becomes 002311 and T4 7 becomes 000007, while the empty T3 becomes a bare
     * 0.
     */
    static final String MESSAGE = "T1=012345 T2=002311 T3=0 T4=000007";

    /**
     * Saves the phones, template and padding width shared by the send tests on top of Phone's
     * meter settings.
     */
    static Options configure(Phone phone) {
        Options options = phone.configure();
        options.settingsPhone = "5550001111";
        options.settingsPhone2 = "5550002222";
        options.settingsTemplate = "T1=%T1% T2=%T2% T3=%T3% T4=%T4%";
        options.settingsNulls = 6;
        options.saveSettings();
        return options;
    }

    static ShadowSmsManager network() {
        return shadowOf(SmsManager.getDefault());
    }

    /**
     * The shadow TelephonyManager reports the SIM as ready or absent; the absent case leads to
     * error_nosim.
     */
    static void simReady(Phone phone, boolean ready) {
        shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(ready ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
    }

    static String sendState(int i) {
        return MyService.myContext.getResources().getStringArray(R.array.state_send)[i];
    }

    /**
     * Returns the text of notification id 1, or null when none is posted; the state and reminder
     * checks read this one id.
     */
    static String notified(Phone phone) {
        Notification n = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n == null ? null : shadowOf(n).getContentText().toString();
    }

    /** The hourly task as the service's timer runs it, with the send window set around now. */
    static void runHourly(Phone phone, boolean inWindow) {
        // The window is a single day index, day of month minus one; out of window it is the next
        // index, with 30 wrapping to 0 by % 31. On the 5th, in window gives 4 and out of window
        // gives 5. Hours 0 to 23 cover any hour.
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_MONTH) - 1;
        MyService.myOptions.settingsDstart = MyService.myOptions.settingsDend = inWindow ? day : (day + 1) % 31;
        MyService.myOptions.settingsHstart = 0;
        MyService.myOptions.settingsHend = 23;
        // Runs the task directly on the test thread, but its fetch still ends asynchronously, so
        // callers wait on dataRequest or on the sent message.
        phone.service.get().new MyTimerTask().run();
    }

    /** Launches the app, waits for the meter's line and opens the send dialog from the menu. */
    static AlertDialog openSend(Phone phone, boolean sim) throws InterruptedException {
        configure(phone);
        phone.grant();
        phone.launch();
        // Waiting until lastLine is LINE makes the dialog open with that line; the SIM state is
        // set after the wait and before the menu item is chosen.
        Phone.await(() -> MyService.myOperations.lastLine.equals(LINE));
        simReady(phone, sim);
        phone.activity.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void sendNowShowsTheMessageOfTheLineItOpenedWithAndSendsIt() throws Exception {
        try (Phone phone = new Phone(LINE)) {
            AlertDialog dialog = openSend(phone, true);
            // Opening the send dialog switches the screen to the Last view, which hides the V row.
            assertEquals(View.GONE, phone.activity.get().findViewById(R.id.linearV).getVisibility());
            assertEquals("5550001111", ((EditText) dialog.findViewById(R.id.editPhoneSend)).getText().toString());
            assertEquals(MESSAGE, ((EditText) dialog.findViewById(R.id.editMessageSend)).getText().toString());

            // A line set after the dialog opens must not be sent; the message and the saved send
            // line still come from LINE.
            MyService.myOperations.lastLine = "t;1;1;1;20000;3000;1;8"; // a newer line while it is open
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowSmsManager.TextMultipartParams sent = network().getLastSentMultipartTextMessageParams();
            assertEquals("5550001111", sent.getDestinationAddress());
            // The parts are joined because the message may be divided. The saved record holds
            // LINE, MESSAGE, state_send[0] and a send date.
            assertEquals(MESSAGE, String.join("", sent.getParts()));
            Options saved = new Options(phone.app);
            assertEquals(LINE, saved.settingsSendLine);
            assertEquals(MESSAGE, saved.settingsSendMessage);
            assertEquals(sendState(0), saved.settingsSendState);
            assertTrue(saved.settingsSendDate > 0);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void sendNowWithoutASimRecordsItAndRefusesAnEmptyPhoneOrMessage() throws Exception {
        try (Phone phone = new Phone(LINE)) {
            AlertDialog dialog = openSend(phone, false);
            EditText phoneField = dialog.findViewById(R.id.editPhoneSend);
            // An empty phone is refused with message_sure even though no SIM is present.
            phoneField.setText("");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(MyService.myFunctions.id2String(R.string.message_sure), ShadowToast.getTextOfLatestToast());
            phoneField.setText("5550001111");
            // With a phone but no SIM the send is refused with error_nosim; state_send[3] is still
            // recorded and nothing reaches the network.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(MyService.myFunctions.id2String(R.string.error_nosim), ShadowToast.getTextOfLatestToast());
            assertEquals(sendState(3), new Options(phone.app).settingsSendState);
            assertNull(network().getLastSentMultipartTextMessageParams());

            // With an empty template, saving shows error_badtemplate and keeps the dialog open.
            MyService.myOptions.settingsTemplate = "";
            phone.activity.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(MyService.myFunctions.id2String(R.string.error_badtemplate), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
    }

    /** The network's sent or delivered report for a part, with its result code. */
    static void report(Phone phone, PendingIntent report, int resultCode) throws PendingIntent.CanceledException {
        // Sends the PendingIntent with the given result code, then idles the main looper so the
        // receiver has run before the state is read.
        report.send(phone.app, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHourlyTaskSendsOnceAMonthInsideTheWindowsAndTheReportsUpdateTheState() throws Exception {
        try (Phone phone = new Phone(LINE)) {
            configure(phone);
            phone.startService();
            // Outside the day window the task starts no fetch, so dataRequest stays false.
            runHourly(phone, false);
            assertFalse(MyService.myOperations.dataRequest);

            runHourly(phone, true);
            // Inside the window the task fetches LINE, sends MESSAGE to the first phone and
            // records state_send[0].
            Phone.await(() -> network().getLastSentMultipartTextMessageParams() != null);
            ShadowSmsManager.TextMultipartParams sent = network().getLastSentMultipartTextMessageParams();
            assertEquals("5550001111", sent.getDestinationAddress());
            assertEquals(MESSAGE, String.join("", sent.getParts()));
            assertEquals(LINE, MyService.myOptions.settingsSendLine);
            assertEquals(sendState(0), MyService.myOptions.settingsSendState);

            // The sent report moves the state to state_send[1]. The delivered report moves it to
            // state_send[2], sets the flag, and is notified as SMS followed by the state.
            report(phone, sent.getSentIntents().get(0), Activity.RESULT_OK);
            assertEquals(sendState(1), new Options(phone.app).settingsSendState);
            report(phone, sent.getDeliveryIntents().get(0), Activity.RESULT_OK);
            Options saved = new Options(phone.app);
            assertEquals(sendState(2), saved.settingsSendState);
            assertTrue(saved.settingsSendFlag);
            assertEquals("SMS " + sendState(2), notified(phone));

            // Clearing the last message lets the next wait see only a new send, and waiting for
            // dataRequest to drop lets the previous fetch finish.
            network().clearLastSentMultipartTextMessageParams();
            Phone.await(() -> !MyService.myOperations.dataRequest);
            MyService.myOptions.settingsSendDate = 0; // a new month, over any connection
            MyService.myOptions.settingsWiFi = false;
            runHourly(phone, true);
            Phone.await(() -> network().getLastSentMultipartTextMessageParams() != null);

            network().clearLastSentMultipartTextMessageParams();
            Phone.await(() -> !MyService.myOperations.dataRequest);
            runHourly(phone, true); // already sent this month
            // A month already sent starts no fetch and sends nothing.
            assertFalse(MyService.myOperations.dataRequest);
            assertNull(network().getLastSentMultipartTextMessageParams());
        }
    }

    @Test
    public void failedReportsAreStoredAndNotified() throws Exception {
        try (Phone phone = new Phone(LINE)) {
            configure(phone);
            phone.startService();
            // Sends straight through the SMS helper, so only the replayed reports decide the state
            // here.
            MyService.mySMS.send("5550001111", MESSAGE);
            ShadowSmsManager.TextMultipartParams sent = network().getLastSentMultipartTextMessageParams();
            // A generic failure on the sent report stores a space plus error_sent and notifies it.
            report(phone, sent.getSentIntents().get(0), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
            String error = " " + MyService.myFunctions.id2String(R.string.error_sent);
            assertEquals(error, new Options(phone.app).settingsSendState);
            assertEquals("SMS " + error, notified(phone));

            // A delivery report with RESULT_CANCELED stores error_delivery and leaves the send
            // flag false.
            report(phone, sent.getDeliveryIntents().get(0), Activity.RESULT_CANCELED);
            Options saved = new Options(phone.app);
            String failed = " " + MyService.myFunctions.id2String(R.string.error_delivery);
            assertEquals(failed, saved.settingsSendState);
            assertFalse(saved.settingsSendFlag);
            assertEquals("SMS " + failed, notified(phone));
        }
    }

    /** An SMS-DELIVER PDU from a national number, with a UCS-2 body. */
    static Intent sms(String from, String body) {
        // Builds the PDU byte by byte: service centre length, first octet, sender length in
        // digits, type of address, packed digits, protocol id and data coding scheme.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per byte with the second digit in the high nibble, and F pads an
        // odd count; 5550001111 packs as 0x55, 0x05, 0x00, 0x11, 0x11.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        // The seven time stamp bytes follow the coding scheme. The user data length is then the
        // byte count of the UTF-16BE body, two bytes per character.
        pdu.write(new byte[]{0x62, 0x21, 0x61, 0x41, 0, 0, 0}, 0, 7);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    static void receive(Phone phone, Intent sms) {
        // An ordered broadcast, as SMS_RECEIVED arrives on a phone; idling lets the receiver run
        // before the assertions.
        phone.app.sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theConfirmationFromEitherPhoneMarksTheMonthAccepted() throws Exception {
        try (Phone phone = new Phone(LINE)) {
            Options options = configure(phone);
            options.settingsTemplate2 = "Reading accepted";
            options.saveSettings();
            // With no service running, the receiver starts MyService, as getNextStartedService
            // shows.
            receive(phone, sms("5550002222", "Reading accepted"));
            assertEquals(MyService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());

            phone.startService();
            // A confirmation from an unknown number, or a non-matching text from a known phone,
            // changes nothing and posts no notification.
            receive(phone, sms("5550009999", "Reading accepted"));
            receive(phone, sms("5550001111", "Reading refused"));
            assertEquals("", new Options(phone.app).settingsSendState);
            assertNull(notified(phone));

            // The second phone's text still matches with surrounding spaces; it sets
            // message_accepted, the flag and a send date.
            receive(phone, sms("5550002222", " Reading accepted "));
            Options saved = new Options(phone.app);
            String accepted = MyService.myFunctions.id2String(R.string.message_accepted);
            assertEquals(accepted, saved.settingsSendState);
            assertTrue(saved.settingsSendFlag);
            assertTrue(saved.settingsSendDate > 0);
            assertEquals("SMS " + accepted, notified(phone));
        }
    }

    @Test
    public void anUnconfirmedMonthRaisesOneReminderThatTheScreenShows() throws Exception {
        try (Phone phone = new Phone(LINE)) {
            Options options = configure(phone);
            options.settingsSendState = " delivered";
            options.settingsSendFlag = true;
            // A send delivered now, so the current month counts as sent.
            options.settingsSendDate = System.currentTimeMillis();
            options.saveSettings();
            phone.grant();
            phone.launch();
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Setting both start and end hour to the current hour puts this run inside the task's
            // hour window.
            MyService.myOptions.settingsHstart = MyService.myOptions.settingsHend = hour;
            phone.service.get().new MyTimerTask().run();
            assertNull(notified(phone)); // delivered counts without a confirmation template

            MyService.myOptions.settingsTemplate2 = "Reading accepted";
            // With a confirmation template set, delivered alone is not enough, and the task raises
            // the error_nosms0 reminder.
            phone.service.get().new MyTimerTask().run();
            String reminder = MyService.myFunctions.id2String(R.string.error_nosms0);
            assertEquals(reminder, notified(phone));
            ((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // After the notification is cancelled the next run posts none, so the month raises its
            // reminder only once.
            phone.service.get().new MyTimerTask().run();
            assertNull(notified(phone));

            // The screen shows the reminder in a dialog prefixed by message_state, and
            // settingsAlert is empty afterwards.
            Phone.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(MyService.myFunctions.id2String(R.string.message_state) + " " + reminder,
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals("", MyService.myOptions.settingsAlert);
        }
    }
}
