/*
 * Drives MainActivity's options menu through Robolectric and checks what each item opens: the help
 * page in a WebView dialog, the About dialog with its version line and two links, and a debug-only
 * item that copies the signing certificate. Each test builds a Phone that answers with one
 * readings line. launch saves the meter settings and grants both SMS permissions before starting
 * the activity, so no permission request gets in the way of the menu. Two tests set
 * FLAG_DEBUGGABLE on the live ApplicationInfo partway through, and expect menus and dialogs built
 * after that to reflect it.
 */
package net.telsavel.electricmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Base64;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 to 14: Help, About with Rate and the letter, and the debug Test item. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Order matters here: configure and grant run before launch, so MainActivity starts with saved
     * meter settings and already holds SEND_SMS and RECEIVE_SMS.
     */
    static MainActivity launch(Phone phone) {
        phone.configure();
        phone.grant();
        return phone.launch();
    }

    /**
     * Selects Help, then reads the URL that the dialog's WebView last loaded; the framework
     * AlertDialog that this selection built is the latest one ShadowAlertDialog knows.
     */
    static String helpUrl(MainActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        WebView help = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.help);
        return shadowOf(help).getLastLoadedUrl();
    }

    /**
     * About is shown as a support-library AlertDialog, not the framework one, so it is taken from
     * ShadowDialog.getLatestDialog and cast; a framework dialog here would throw
     * ClassCastException.
     */
    static android.support.v7.app.AlertDialog about(MainActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(android.support.v7.app.AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void helpLoadsThePageOfTheLanguageElseTheEnglishOne() throws Exception {
        // The default locale is JVM-wide, so it is saved here and restored in finally; otherwise
        // the German default would carry into later tests.
        Locale locale = Locale.getDefault();
        try (Phone phone = new Phone("t;1;2;3;4;5;6;7")) {
            MainActivity activity = launch(phone);
            assertEquals("file:///android_asset/help_en.htm", helpUrl(activity));
            // The test expects the English page under German as well.
            Locale.setDefault(Locale.GERMAN);
            assertEquals("file:///android_asset/help_en.htm", helpUrl(activity));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aboutShowsVersionAndCopyrightAndItsLinksOpenTheStoreAndALetter() throws Exception {
        try (Phone phone = new Phone("t;1;2;3;4;5;6;7")) {
            MainActivity activity = launch(phone);
            android.support.v7.app.AlertDialog dialog = about(activity);
            assertEquals("Version 1.0", text(dialog, R.id.app_version));
            assertEquals("\u00A9 Electric Meter. All rights reserved.", text(dialog, R.id.app_copyright));
            // Rate must close the dialog and start an ACTION_VIEW intent to the app's store page,
            // which getNextStartedActivity reads back.
            dialog.findViewById(R.id.dialog_rate).performClick();
            assertFalse(dialog.isShowing());
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=net.telsavel.electricmeter", store.getDataString());

            // Setting the flag on the running ApplicationInfo gives the next About dialog the
            // debug suffix, while the first dialog was built without it.
            activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            dialog = about(activity);
            assertEquals("Version 1.0 (debug)", text(dialog, R.id.app_version));
            dialog.findViewById(R.id.dialog_letters).performClick();
            assertFalse(dialog.isShowing());
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The letter is wrapped in a chooser, so the SENDTO intent comes out of the chooser's
            // EXTRA_INTENT.
            Intent letter = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, letter.getAction());
            assertEquals("mailto:electricmeter@telsavel.net?subject=Feedback: Electric Meter.1", letter.getDataString());
        }
    }

    @Test
    public void theTestItemOfADebuggableBuildCopiesTheCertificate() throws Exception {
        try (Phone phone = new Phone("t;1;2;3;4;5;6;7")) {
            MainActivity activity = launch(phone);
            RoboMenu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            // Without the debug flag there is no action_bar item. A fresh RoboMenu is built after
            // setting the flag because onCreateOptionsMenu fills the menu it is handed.
            assertNull(menu.findItem(R.id.action_bar));
            activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            assertNotNull(menu.findItem(R.id.action_bar));

            ClipboardManager clipboard = (ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
            activity.onOptionsItemSelected(menu.findItem(R.id.action_bar));
            // With no signature set yet, the copy puts an empty string on the clipboard.
            assertEquals("", clipboard.getText().toString());

            // Each byte is i * 7 cast to byte, so values wrap past 127: der[19] is 133, stored as
            // -123. 100 bytes give 136 Base64 characters, so the body spans three lines of 64, 64
            // and 8.
            byte[] der = new byte[100];
            for (int i = 0; i < der.length; i++) der[i] = (byte) (i * 7);
            shadowOf(phone.app.getPackageManager()).getInternalMutablePackageInfo(phone.app.getPackageName())
                    .signatures = new Signature[]{new Signature(der)};
            activity.onOptionsItemSelected(menu.findItem(R.id.action_bar));
            // The expected PEM is MIME Base64 with 64-character lines joined by a newline, between
            // BEGIN and END markers that each end in a newline. The same text must reach both the
            // clipboard and the latest toast.
            String pem = "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) + "\n-----END CERTIFICATE-----\n";
            assertEquals(pem, clipboard.getText().toString());
            assertEquals(pem, ShadowToast.getTextOfLatestToast());
        }
    }
}
