/*
 * Opens the meter, SMS and schedule dialogs from MainActivity's menu and checks each round trip.
 * The fields are filled from the saved Options, bad input keeps the dialog open with a toast, and
 * the positive button stores the values. Stored values are read back through a fresh Options on
 * the application, so the tests check what was persisted rather than what is held in memory. Each
 * dialog is the latest framework AlertDialog after the menu selection.
 */
package net.telsavel.electricmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.nio.file.Files;
import java.nio.file.Path;

import meter.MeterServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5 and 7: the meter, SMS and schedule settings dialogs, opened from the menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Selects a menu item on the launched activity and returns the dialog it shows; Phone.launch
     * must have run first, because it sets phone.activity.
     */
    static AlertDialog open(Phone phone, int item) {
        phone.activity.get().onOptionsItemSelected(new RoboMenuItem(item));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static EditText edit(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    /**
     * Presses Save. A refused save leaves the dialog showing, which assertRefused checks along
     * with the toast text.
     */
    static void save(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The expected text is resolved through the service's functions, so the service must already
     * be running.
     */
    static void assertRefused(AlertDialog dialog, int message) {
        assertEquals(MyService.myFunctions.id2String(message), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void meterSettingsShowCheckAndSaveTheFieldsAndFetchFromTheNewAddress() throws Exception {
        // A second meter serves a comma-divided line from its own file, so the fetch after saving
        // matches only if both the new address and the new divider take effect.
        Path other = Files.createTempFile("readings", ".txt");
        Files.write(other, "t,1,2,3,50,60,70,80".getBytes());
        MeterServer otherMeter = new MeterServer(0, other);
        try (Phone phone = new Phone("t;1;2;3;4;5;6;7")) {
            Options options = phone.configure();
            // settingsIV of -1 is shown as an empty V field, and an empty A field is saved as -1,
            // so empty and -1 stand for each other both ways.
            options.settingsIV = -1;
            options.saveSettings();
            phone.grant();
            phone.launch();
            AlertDialog dialog = open(phone, R.id.action_meter);
            assertEquals(phone.meter.address(), edit(dialog, R.id.editAddress).getText().toString());
            // The line separator is shown escaped, as a backslash followed by n.
            assertEquals("\\n", edit(dialog, R.id.editBr).getText().toString());
            assertEquals("", edit(dialog, R.id.editV).getText().toString());
            assertEquals("4", edit(dialog, R.id.editT1).getText().toString());
            assertTrue(((CheckBox) dialog.findViewById(R.id.checkActive)).isChecked());

            // An empty divider is refused with the message_sure toast.
            edit(dialog, R.id.editDivider).setText("");
            save(dialog);
            assertRefused(dialog, R.string.message_sure);

            edit(dialog, R.id.editAddress).setText(otherMeter.address());
            edit(dialog, R.id.editDivider).setText(",");
            edit(dialog, R.id.editA).setText("");
            ((CheckBox) dialog.findViewById(R.id.checkWiFi)).setChecked(false);
            // This single save changes the address, divider, A column and Wi-Fi; afterwards the
            // service must fetch from the other meter, as the wait on lastLine shows.
            save(dialog);
            assertFalse(dialog.isShowing());
            Options saved = new Options(phone.app);
            assertEquals(otherMeter.address(), saved.settingsAddress);
            assertEquals(",", saved.settingsDivider);
            assertEquals(-1, saved.settingsIA);
            assertEquals(-1, saved.settingsIV);
            assertFalse(saved.settingsWiFi);
            Phone.await(() -> MyService.myOperations.lastLine.equals("t,1,2,3,50,60,70,80"));
        } finally {
            // The second meter and its file are removed here because Phone.close handles only its
            // own meter.
            otherMeter.stop();
            Files.delete(other);
        }
    }

    @Test
    public void smsSettingsSaveTheFieldsAndANewPhoneClearsTheSendRecord() throws Exception {
        try (Phone phone = new Phone("t;1;2;3;4;5;6;7")) {
            Options options = phone.configure();
            // A full send record is saved first, so the later save can show which fields a new
            // main phone clears.
            options.settingsPhone = "5550001111";
            options.settingsTemplate = "T1 %T1%";
            options.settingsSendLine = "t;1;2;3;4;5;6;7";
            options.settingsSendMessage = "T1 4";
            options.settingsSendState = " sent";
            options.settingsSendDate = 1795000000000L;
            options.settingsSendFlag = true;
            options.saveSettings();
            phone.grant();
            phone.launch();
            AlertDialog dialog = open(phone, R.id.action_sale);
            assertEquals("5550001111", edit(dialog, R.id.editPhone).getText().toString());
            assertEquals("", edit(dialog, R.id.editNulls).getText().toString());
            // A template of a single space is refused just like an empty one.
            edit(dialog, R.id.editTemplate).setText(" ");
            save(dialog);
            assertRefused(dialog, R.string.message_sure);

            edit(dialog, R.id.editTemplate).setText("T1 %T1% T2 %T2%");
            // Nulls is stored as the int 6, and the send state survives a save that keeps the same
            // phone.
            edit(dialog, R.id.editNulls).setText("6");
            save(dialog);
            assertFalse(dialog.isShowing());
            Options saved = new Options(phone.app);
            assertEquals("T1 %T1% T2 %T2%", saved.settingsTemplate);
            assertEquals(6, saved.settingsNulls);
            assertEquals(" sent", saved.settingsSendState);

            // Reopening shows the stored 6. Changing the main phone then resets every send field
            // to empty, zero or false, and an empty Nulls field saves as 0.
            dialog = open(phone, R.id.action_sale);
            assertEquals("6", edit(dialog, R.id.editNulls).getText().toString());
            edit(dialog, R.id.editPhone).setText("5550002222");
            edit(dialog, R.id.editPhone2).setText("5550003333");
            edit(dialog, R.id.editNulls).setText("");
            edit(dialog, R.id.editTemplate2).setText("Accepted");
            save(dialog);
            saved = new Options(phone.app);
            assertEquals("5550002222", saved.settingsPhone);
            assertEquals("5550003333", saved.settingsPhone2);
            assertEquals("Accepted", saved.settingsTemplate2);
            assertEquals(0, saved.settingsNulls);
            assertEquals(0, saved.settingsSendDate);
            assertEquals("", saved.settingsSendState);
            assertFalse(saved.settingsSendFlag);
            assertEquals("", saved.settingsSendLine);
            assertEquals("", saved.settingsSendMessage);
            // SmsReceiver keeps the phones and the confirmation template in static fields, which
            // the save updates along with Options.
            assertEquals("5550002222", SmsReceiver.settingsPhone);
            assertEquals("5550003333", SmsReceiver.settingsPhone2);
            assertEquals("Accepted", SmsReceiver.settingsTemplate2);
        }
    }

    @Test
    public void scheduleOpensAtTheStoredPositionsRefusesAnEndBeforeItsStartAndSaves() throws Exception {
        try (Phone phone = new Phone("t;1;2;3;4;5;6;7")) {
            phone.configure();
            phone.grant();
            phone.launch();
            // With no schedule saved, the spinners open at positions 19, 24, 8 and 20.
            AlertDialog dialog = open(phone, R.id.action_schedule);
            Spinner dstart = dialog.findViewById(R.id.spinnerDstart), dend = dialog.findViewById(R.id.spinnerDend);
            Spinner hstart = dialog.findViewById(R.id.spinnerHstart), hend = dialog.findViewById(R.id.spinnerHend);
            assertEquals(19, dstart.getSelectedItemPosition());
            assertEquals(24, dend.getSelectedItemPosition());
            assertEquals(8, hstart.getSelectedItemPosition());
            assertEquals(20, hend.getSelectedItemPosition());

            // An end day of 18, before the start of 19, gives error_badday. Once the days are
            // valid, an end hour of 7 before the start of 8 gives error_badhour.
            dend.setSelection(18);
            save(dialog);
            assertRefused(dialog, R.string.error_badday);
            dend.setSelection(25);
            hend.setSelection(7);
            save(dialog);
            assertRefused(dialog, R.string.error_badhour);
            // The refused saves left the stored end day at 24.
            assertEquals(24, new Options(phone.app).settingsDend);

            // With end hour 22 after start hour 8 the save passes, and all four positions are
            // stored as chosen.
            hend.setSelection(22);
            save(dialog);
            assertFalse(dialog.isShowing());
            Options saved = new Options(phone.app);
            assertEquals(19, saved.settingsDstart);
            assertEquals(25, saved.settingsDend);
            assertEquals(8, saved.settingsHstart);
            assertEquals(22, saved.settingsHend);
        }
    }
}
