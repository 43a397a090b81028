/*
 * Keeps the app's settings as public fields, stores them in a private SharedPreferences file, and
 * builds four AlertDialogs that edit or act on groups of them. The constructor loads the stored
 * values at once, and each dialog's Save or Send handler checks its input, writes the fields and
 * calls saveSettings, which commits every key in one editor. Both loadSettings and saveSettings
 * copy the two phone numbers and the second template into static fields of SmsReceiver, so those
 * copies follow each load and save. Each dialog sets its show_* flag to true once shown and back
 * to false on cancel or a successful save. Saving the device dialog can also start a new
 * current-data request on a background thread, and the send dialog passes a text message to
 * MyService.mySMS.
 */
package net.telsavel.electricmeter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class Options {

    /**
     * Context given to the constructor; it opens the preferences, gives the Save and Send button
     * labels, and is passed to ThreadAPI, while each dialog is built on the context passed to its
     * own edit method.
     */
    private Context myContext;
    /**
     * Opened once in the constructor with MODE_PRIVATE under the name APP_PREFERENCES; every load
     * and save goes through this one instance.
     */
    private SharedPreferences mSettings;

    public static final int NOTIFY_ID = 7150505;

    public static final String APP_PREFERENCES = "settings";
    /**
     * Besides holding a value, this key marks whether settings were ever saved: saveSettings
     * always writes it, and loadSettings reads the stored values only when it is present.
     */
    public static final String APP_PREFERENCES_FIRST = "first";

    public static final String APP_PREFERENCES_WARN = "warn";

    public static final String APP_PREFERENCES_ACTIVE = "active";
    public static final String APP_PREFERENCES_WIFI = "wifi";

    public static final String APP_PREFERENCES_ADDRESS = "address";
    public static final String APP_PREFERENCES_BR = "br";
    public static final String APP_PREFERENCES_DIVIDER = "divider";

    public static final String APP_PREFERENCES_ITIME = "itime";
    public static final String APP_PREFERENCES_IV = "iv";
    public static final String APP_PREFERENCES_IA = "ia";
    public static final String APP_PREFERENCES_IVT = "ivt";
    public static final String APP_PREFERENCES_IT1 = "it1";
    public static final String APP_PREFERENCES_IT2 = "it2";
    public static final String APP_PREFERENCES_IT3 = "it3";
    public static final String APP_PREFERENCES_IT4 = "it4";

    public static final String APP_PREFERENCES_PHONE = "phone";
    public static final String APP_PREFERENCES_PHONE2 = "phone2";
    public static final String APP_PREFERENCES_NULLS = "nulls";
    public static final String APP_PREFERENCES_TEMPLATE = "template";
    public static final String APP_PREFERENCES_TEMPLATE2 = "template2";

    public static final String APP_PREFERENCES_SENDLINE = "sendline";
    public static final String APP_PREFERENCES_SENDMESSAGE = "sendmessage";
    public static final String APP_PREFERENCES_SENDSTATE = "sendstate";
    public static final String APP_PREFERENCES_SENDFLAG = "sendflag";
    public static final String APP_PREFERENCES_SENDALERT = "sendalert";
    public static final String APP_PREFERENCES_SENDDATE = "senddate";

    public static final String APP_PREFERENCES_DSTART = "dstart";
    public static final String APP_PREFERENCES_DEND = "dend";
    public static final String APP_PREFERENCES_HSTART = "hstart";
    public static final String APP_PREFERENCES_HEND = "hend";

    public static final String APP_PREFERENCES_ALERT = "alert";

    /**
     * Each default here must match both the fallback in the matching getX call in loadSettings and
     * the assignment in its else branch; change all three places together or a fresh install and
     * an upgraded install will start from different values.
     */
    public boolean settingsFirst = true;
    public boolean settingsWarn = false;

    public String settingsAddress = "";
    /**
     * The escaped literal holds two characters, a backslash and the letter n, not a newline
     * character; the device dialog shows and saves it as typed text.
     */
    public String settingsBr = "\\n";
    public String settingsDivider = ";";
    /**
     * These eight ints default to the consecutive values 0 through 7; the device dialog shows them
     * as text through i2str and reads them back through str2i.
     */
    public int settingsITime = 0;
    public int settingsIV = 1;
    public int settingsIA = 2;
    public int settingsIVt = 3;
    public int settingsIT1 = 4;
    public int settingsIT2 = 5;
    public int settingsIT3 = 6;
    public int settingsIT4 = 7;

    public boolean settingsActive = false;
    public boolean settingsWiFi = false;

    public String settingsPhone = "";
    public String settingsPhone2 = "";
    /**
     * Zero is shown as an empty field in the sale dialog, and an empty field or the text "0" is
     * saved back as zero.
     */
    public int settingsNulls = 0;
    public String settingsTemplate = "";
    public String settingsTemplate2 = "";
    /**
     * The six send* fields record the last send made from the send dialog; changing the main phone
     * in the sale dialog resets all of them to empty, false or zero.
     */
    public String settingsSendLine = "";
    public String settingsSendMessage = "";
    public String settingsSendState = "";
    public boolean settingsSendFlag = false;
    public boolean settingsSendAlert = false;
    /**
     * Set from MyService.myFunctions.date2long() when a send is attempted; zero means nothing has
     * been recorded since the last reset.
     */
    public long settingsSendDate = 0;

    /**
     * Spinner positions, not item values: the schedule dialog saves getSelectedItemPosition() and
     * restores them with setSelection, and it saves only when each end is at or after its start.
     */
    public int settingsDstart = 19;
    public int settingsDend = 24;
    public int settingsHstart = 8;
    public int settingsHend = 20;

    public String settingsAlert = "";

    public static boolean screenOn;

    //device options
    private AlertDialog.Builder builder_device;
    /**
     * Shared by all four dialogs and fetched again from the passed context on every edit call.
     */
    private LayoutInflater inflater;
    private View view_device;
    /**
     * Stays null until editSettingsDevice is first called; each call replaces it with a newly
     * built dialog.
     */
    public AlertDialog alert_device = null;
    /**
     * True from just after show() until Cancel, a back press or touch outside (the dialog is
     * cancelable), or a successful save.
     */
    public boolean show_device = false;

    //sale options
    private AlertDialog.Builder builder_sale;
    private View view_sale;
    public AlertDialog alert_sale = null;
    public boolean show_sale = false;

    //send options
    private AlertDialog.Builder builder_send;
    private View view_send;
    public AlertDialog alert_send = null;
    public boolean show_send = false;

    /**
     * These widget fields point into the most recently inflated dialog view, and the Save
     * listeners read them when the button is clicked.
     */
    private EditText myAddress;
    private EditText myBr;
    private EditText myDivider;
    private EditText myITime;
    private EditText myIV;
    private EditText myIA;
    private EditText myIVt;
    private EditText myIT1;
    private EditText myIT2;
    private EditText myIT3;
    private EditText myIT4;
    private CheckBox myActive;
    private CheckBox myWiFi;

    private EditText myPhone;
    private EditText myPhone2;
    private EditText myNulls;
    private EditText myTemplate;
    private EditText myTemplate2;
    private EditText myPhoneSend;
    private EditText myMessageSend;
    /**
     * Snapshot of MyService.myOperations.lastLine taken when the send dialog opens, so the line
     * that is stored and sent is the one that was shown even if lastLine changes while the dialog
     * is open.
     */
    private String myMessageSendCurrent = "";

    //schedule options
    private AlertDialog.Builder builder_schedule;
    private View view_schedule;
    public AlertDialog alert_schedule = null;
    public boolean show_schedule = false;

    /**
     * Public, and like the other widget fields they are only set once editSettingsSchedule has
     * run.
     */
    public Spinner myDstart;
    public Spinner myDend;
    public Spinner myHstart;
    public Spinner myHend;

    /**
     * Loading happens right away, so every field holds either its stored value or its default as
     * soon as the object exists.
     */
    Options (Context context) {
        myContext = context;
        mSettings = myContext.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        loadSettings();
    }

    public void loadSettings() {
        // Only a missing "first" key selects the defaults branch; if "first" is present but
        // another key is missing, that key falls back to its getX default instead.
        if (mSettings.contains(APP_PREFERENCES_FIRST)) {

            settingsFirst = mSettings.getBoolean(APP_PREFERENCES_FIRST, true);

            settingsWarn = mSettings.getBoolean(APP_PREFERENCES_WARN, false);

            settingsActive = mSettings.getBoolean(APP_PREFERENCES_ACTIVE, false);
            settingsWiFi = mSettings.getBoolean(APP_PREFERENCES_WIFI, false);

            settingsAddress = mSettings.getString(APP_PREFERENCES_ADDRESS, "");
            settingsBr = mSettings.getString(APP_PREFERENCES_BR, "\\n");
            settingsDivider = mSettings.getString(APP_PREFERENCES_DIVIDER, ";");
            settingsITime = mSettings.getInt(APP_PREFERENCES_ITIME, 0);
            settingsIV = mSettings.getInt(APP_PREFERENCES_IV,1);
            settingsIA = mSettings.getInt(APP_PREFERENCES_IA,2);
            settingsIVt = mSettings.getInt(APP_PREFERENCES_IVT,3);
            settingsIT1 = mSettings.getInt(APP_PREFERENCES_IT1,4);
            settingsIT2 = mSettings.getInt(APP_PREFERENCES_IT2,5);
            settingsIT3 = mSettings.getInt(APP_PREFERENCES_IT3,6);
            settingsIT4 = mSettings.getInt(APP_PREFERENCES_IT4,7);

            settingsNulls = mSettings.getInt(APP_PREFERENCES_NULLS, 0);
            settingsPhone = mSettings.getString(APP_PREFERENCES_PHONE, "");
            settingsPhone2 = mSettings.getString(APP_PREFERENCES_PHONE2, "");
            settingsTemplate = mSettings.getString(APP_PREFERENCES_TEMPLATE, "");
            settingsTemplate2 = mSettings.getString(APP_PREFERENCES_TEMPLATE2, "");
            settingsSendLine = mSettings.getString(APP_PREFERENCES_SENDLINE, "");
            settingsSendMessage = mSettings.getString(APP_PREFERENCES_SENDMESSAGE, "");
            settingsSendState = mSettings.getString(APP_PREFERENCES_SENDSTATE, "");
            settingsSendFlag = mSettings.getBoolean(APP_PREFERENCES_SENDFLAG, false);
            settingsSendAlert = mSettings.getBoolean(APP_PREFERENCES_SENDALERT, false);
            settingsSendDate = mSettings.getLong(APP_PREFERENCES_SENDDATE, 0);

            settingsDstart = mSettings.getInt(APP_PREFERENCES_DSTART, 19);
            settingsDend = mSettings.getInt(APP_PREFERENCES_DEND, 24);
            settingsHstart = mSettings.getInt(APP_PREFERENCES_HSTART, 8);
            settingsHend = mSettings.getInt(APP_PREFERENCES_HEND, 20);

            settingsAlert = mSettings.getString(APP_PREFERENCES_ALERT, "");

        } else {
            settingsFirst = true;
            settingsWarn = false;
            settingsActive = false;
            settingsWiFi = false;
            settingsAddress = "";
            settingsBr = "\\n";
            settingsDivider = ";";
            settingsITime = 0;
            settingsIV = 1;
            settingsIA = 2;
            settingsIVt = 3;
            settingsIT1 = 4;
            settingsIT2 = 5;
            settingsIT3 = 6;
            settingsIT4 = 7;
            settingsNulls = 0;
            settingsPhone = "";
            settingsPhone2 = "";
            settingsTemplate = "";
            settingsTemplate2 = "";
            settingsSendLine = "";
            settingsSendMessage = "";
            settingsSendState = "";
            settingsSendFlag = false;
            settingsSendAlert = false;
            settingsSendDate = 0;
            settingsDstart = 19;
            settingsDend = 24;
            settingsHstart = 8;
            settingsHend = 20;
            settingsAlert = "";
        }
        //some settings are duplicated in SmsReceiver
        SmsReceiver.settingsPhone = settingsPhone;
        // The SmsReceiver statics are refreshed here and again after each save; any other code
        // that changes these three fields has to update the copies itself.
        SmsReceiver.settingsPhone2 = settingsPhone2;
        SmsReceiver.settingsTemplate2 = settingsTemplate2;
    }

    /**
     * Writes every key, including "first", so after one call loadSettings will always take the
     * stored-values branch.
     */
    public void saveSettings() {
        SharedPreferences.Editor editor = mSettings.edit();

        editor.putBoolean(APP_PREFERENCES_FIRST, settingsFirst);

        editor.putBoolean(APP_PREFERENCES_WARN, settingsWarn);

        editor.putBoolean(APP_PREFERENCES_ACTIVE, settingsActive);
        editor.putBoolean(APP_PREFERENCES_WIFI, settingsWiFi);

        editor.putString(APP_PREFERENCES_ADDRESS, settingsAddress);
        editor.putString(APP_PREFERENCES_BR, settingsBr);
        editor.putString(APP_PREFERENCES_DIVIDER, settingsDivider);
        editor.putInt(APP_PREFERENCES_ITIME, settingsITime);
        editor.putInt(APP_PREFERENCES_IV, settingsIV);
        editor.putInt(APP_PREFERENCES_IA, settingsIA);
        editor.putInt(APP_PREFERENCES_IVT, settingsIVt);
        editor.putInt(APP_PREFERENCES_IT1, settingsIT1);
        editor.putInt(APP_PREFERENCES_IT2, settingsIT2);
        editor.putInt(APP_PREFERENCES_IT3, settingsIT3);
        editor.putInt(APP_PREFERENCES_IT4, settingsIT4);

        editor.putInt(APP_PREFERENCES_NULLS, settingsNulls);
        editor.putString(APP_PREFERENCES_PHONE, settingsPhone);
        editor.putString(APP_PREFERENCES_PHONE2, settingsPhone2);
        editor.putString(APP_PREFERENCES_TEMPLATE, settingsTemplate);
        editor.putString(APP_PREFERENCES_TEMPLATE2, settingsTemplate2);
        editor.putString(APP_PREFERENCES_SENDLINE, settingsSendLine);
        editor.putString(APP_PREFERENCES_SENDMESSAGE, settingsSendMessage);
        editor.putString(APP_PREFERENCES_SENDSTATE, settingsSendState);
        editor.putBoolean(APP_PREFERENCES_SENDFLAG, settingsSendFlag);
        editor.putBoolean(APP_PREFERENCES_SENDALERT, settingsSendAlert);
        editor.putLong(APP_PREFERENCES_SENDDATE, settingsSendDate);

        editor.putInt(APP_PREFERENCES_DSTART, settingsDstart);
        editor.putInt(APP_PREFERENCES_DEND, settingsDend);
        editor.putInt(APP_PREFERENCES_HSTART, settingsHstart);
        editor.putInt(APP_PREFERENCES_HEND, settingsHend);

        editor.putString(APP_PREFERENCES_ALERT, settingsAlert);
        // commit() writes to storage synchronously before returning, so the values are stored
        // before the SmsReceiver copies below are updated.
        editor.commit();

        //some settings are duplicated in SmsReceiver
        SmsReceiver.settingsPhone = settingsPhone;
        SmsReceiver.settingsPhone2 = settingsPhone2;
        SmsReceiver.settingsTemplate2 = settingsTemplate2;
    }

    /**
     * Builds and shows a new device dialog on every call, filled from the current fields.
     */
    public void editSettingsDevice(Context context) {
        builder_device = new AlertDialog.Builder(context);
        builder_device
                .setTitle(R.string.action_meter)
                .setCancelable(true)
                .setNegativeButton(context.getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                show_device = false;
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(myContext.getString(R.string.dialog_save), null);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, then set as the dialog's content.
        view_device = inflater.inflate(R.layout.dialog_device, null);
        builder_device.setView(view_device);
        alert_device = builder_device.create();

        // Views are found in view_device rather than in the dialog, so they can be looked up
        // before the dialog is shown.
        myAddress = view_device.findViewById(R.id.editAddress);
        myBr = view_device.findViewById(R.id.editBr);
        myDivider = view_device.findViewById(R.id.editDivider);
        myITime = view_device.findViewById(R.id.editTime);
        myIV = view_device.findViewById(R.id.editV);
        myIA = view_device.findViewById(R.id.editA);
        myIVt = view_device.findViewById(R.id.editVt);
        myIT1 = view_device.findViewById(R.id.editT1);
        myIT2 = view_device.findViewById(R.id.editT2);
        myIT3 = view_device.findViewById(R.id.editT3);
        myIT4 = view_device.findViewById(R.id.editT4);
        myActive = view_device.findViewById(R.id.checkActive);
        myWiFi = view_device.findViewById(R.id.checkWiFi);

        myAddress.setText(settingsAddress);
        myBr.setText(settingsBr);
        myDivider.setText(settingsDivider);
        myITime.setText(MyService.myOperations.i2str(settingsITime));
        myIV.setText(MyService.myOperations.i2str(settingsIV));
        myIA.setText(MyService.myOperations.i2str(settingsIA));
        myIVt.setText(MyService.myOperations.i2str(settingsIVt));
        myIT1.setText(MyService.myOperations.i2str(settingsIT1));
        myIT2.setText(MyService.myOperations.i2str(settingsIT2));
        myIT3.setText(MyService.myOperations.i2str(settingsIT3));
        myIT4.setText(MyService.myOperations.i2str(settingsIT4));
        myActive.setChecked(settingsActive);
        myWiFi.setChecked(settingsWiFi);

        // Runs for the Cancel button, back press, touch outside, and also for the
        // alert_device.cancel() call after a save, so show_device is cleared on every close that
        // goes through cancel.
        alert_device.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                show_device = false;
            }
        });

        alert_device.show();
        show_device = true;

        // The button is fetched only after show(), because an AlertDialog's buttons are not set up
        // until the dialog has been shown.
        final Button saveButton = alert_device.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Text is trimmed before the empty check, so a field holding only spaces counts as
                // empty.
                String valueAddress = myAddress.getText().toString().trim();
                String valueBr = myBr.getText().toString().trim();
                String valueDivider = myDivider.getText().toString().trim();
                String valueIT1 = myIT1.getText().toString().trim();
                // Only address, line break, divider and the IT1 value are required; any empty
                // field shows the message_sure toast and leaves the dialog open without changing
                // anything.
                if ((valueAddress.length() == 0) || (valueDivider.length() == 0) || (valueBr.length() == 0) || (valueIT1.length() == 0)) {
                    MyService.myFunctions.showToast(R.string.message_sure, Toast.LENGTH_SHORT);
                } else {
                    settingsAddress = valueAddress;
                    settingsBr = valueBr;
                    settingsDivider = valueDivider;
                    // The other numeric fields go to str2i untrimmed and may be empty; what str2i
                    // returns for such text is decided by Operations.
                    settingsITime = MyService.myOperations.str2i(myITime.getText().toString());
                    settingsIV = MyService.myOperations.str2i(myIV.getText().toString());
                    settingsIA = MyService.myOperations.str2i(myIA.getText().toString());
                    settingsIVt = MyService.myOperations.str2i(myIVt.getText().toString());
                    settingsIT1 = MyService.myOperations.str2i(valueIT1);
                    settingsIT2 = MyService.myOperations.str2i(myIT2.getText().toString());
                    settingsIT3 = MyService.myOperations.str2i(myIT3.getText().toString());
                    settingsIT4 = MyService.myOperations.str2i(myIT4.getText().toString());
                    settingsActive = myActive.isChecked();
                    settingsWiFi = myWiFi.isChecked();
                    // Fields are saved before the dialog closes, so the request below uses the new
                    // address.
                    saveSettings();
                    show_device = false;
                    alert_device.cancel();

                    //force reload data
                    if (MyService.myStarted) {
                        // Runs only while MyService reports it has started. Setting dataRequest to
                        // false right before the check below makes that check pass, so a request
                        // starts whenever the address is non-empty.
                        MyService.myOperations.dataRequest = false;
                        MainActivity.phase = 1;
                        if (!MyService.myOperations.dataRequest) {
                            // The address checked here is the one held by MyService.myOptions, not
                            // necessarily this object's field.
                            if (MyService.myOptions.settingsAddress.length() > 0) {
                                if (MyService.myFunctions.checkInternet()) {
                                    // The request runs on a new plain Thread with FROM_API_CURRENT
                                    // and an empty third argument. Without internet no thread
                                    // starts, and stateRequest is set to entry 1 of the
                                    // state_values array instead.
                                    ThreadAPI threadAPI = new ThreadAPI(myContext, Operations.FROM_API_CURRENT, "");
                                    new Thread(threadAPI).start();
                                } else {
                                    MyService.stateRequest = MyService.myOperations.i2state(1, R.array.state_values);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Edits the two phone numbers, the nulls count and the two templates; it follows the same
     * build, show and late-listener pattern as the device dialog.
     */
    public void editSettingsSale(final Context context) {
        builder_sale = new AlertDialog.Builder(context);
        builder_sale
                .setTitle(R.string.action_sale)
                .setCancelable(true)
                .setNegativeButton(context.getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                show_sale = false;
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(myContext.getString(R.string.dialog_save), null);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view_sale = inflater.inflate(R.layout.dialog_sale, null);
        builder_sale.setView(view_sale);
        alert_sale = builder_sale.create();

        myPhone = view_sale.findViewById(R.id.editPhone);
        myPhone2 = view_sale.findViewById(R.id.editPhone2);
        myNulls = view_sale.findViewById(R.id.editNulls);
        myTemplate = view_sale.findViewById(R.id.editTemplate);
        myTemplate2 = view_sale.findViewById(R.id.editTemplate2);

        myPhone.setText(settingsPhone);
        myPhone2.setText(settingsPhone2);
        myTemplate.setText(settingsTemplate);
        myTemplate2.setText(settingsTemplate2);
        // A stored zero is shown as an empty field rather than as "0".
        if (settingsNulls == 0) {
            myNulls.setText("");
        } else {
            myNulls.setText(String.valueOf(settingsNulls));
        }

        alert_sale.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                show_sale = false;
            }
        });

        alert_sale.show();
        show_sale = true;

        final Button saveButton = alert_sale.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String valuePhone = myPhone.getText().toString().trim();
                String valueTemplate = myTemplate.getText().toString().trim();
                // Only the first phone and the first template are required; the second ones may be
                // saved empty.
                if ((valuePhone.length() == 0) || (valueTemplate.length() == 0)) {
                    MyService.myFunctions.showToast(R.string.message_sure, Toast.LENGTH_SHORT);
                } else {
                    // The send record belongs to the previous number, so saving a different main
                    // phone clears all six send fields; saving the same number keeps them.
                    if (!settingsPhone.equals(valuePhone)) {
                        settingsSendDate = 0;
                        settingsSendState = "";
                        settingsSendFlag = false;
                        settingsSendAlert = false;
                        settingsSendLine = "";
                        settingsSendMessage = "";
                    }
                    settingsPhone = valuePhone;
                    settingsPhone2 = myPhone2.getText().toString().trim();
                    settingsTemplate = valueTemplate;
                    settingsTemplate2 = myTemplate2.getText().toString().trim();
                    // The nulls text is checked without trimming: empty or exactly "0" gives zero,
                    // and any other text is parsed with Integer.valueOf, e.g. "007" becomes 7.
                    if ((myNulls.getText().toString().length() == 0) || (myNulls.getText().toString().equals("0"))) {
                        settingsNulls = 0;
                    } else {
                        settingsNulls = Integer.valueOf(myNulls.getText().toString());
                    }
                    saveSettings();
                    show_sale = false;
                    alert_sale.cancel();
                }
            }
        });
    }

    /**
     * Shows the message built from the last line and sends it by SMS when the Send button is
     * pressed; its positive button label is dialog_send, not dialog_save.
     */
    public void editSettingsSend(final Context context) {
        builder_send = new AlertDialog.Builder(context);
        builder_send
                .setTitle(R.string.action_send)
                .setCancelable(true)
                .setNegativeButton(context.getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                show_send = false;
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(myContext.getString(R.string.dialog_send), null);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view_send = inflater.inflate(R.layout.dialog_send, null);
        builder_send.setView(view_send);
        alert_send = builder_send.create();

        myPhoneSend = view_send.findViewById(R.id.editPhoneSend);
        myMessageSend = view_send.findViewById(R.id.editMessageSend);
        // The message field is shown but disabled, so the text sent is always produced by
        // line2message and cannot be edited by hand.
        myMessageSend.setEnabled(false);

        // The phone is filled from settingsPhone but can be changed; the number typed here is used
        // only for this send and is not written back to settingsPhone.
        myPhoneSend.setText(settingsPhone);

        myMessageSendCurrent = MyService.myOperations.lastLine;
        myMessageSend.setText(MyService.myOperations.line2message(myMessageSendCurrent));

        alert_send.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                show_send = false;
            }
        });

        alert_send.show();
        show_send = true;

        final Button saveButton = alert_send.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both values are trimmed before their checks; an empty phone shows message_sure
                // and an empty message shows error_badtemplate, and in both cases the dialog stays
                // open.
                String valuePhone = myPhoneSend.getText().toString().trim();
                String valueMessage = myMessageSend.getText().toString().trim();
                if (valuePhone.length() == 0) {
                    MyService.myFunctions.showToast(R.string.message_sure, Toast.LENGTH_SHORT);
                } else if (valueMessage.length() == 0) {
                    MyService.myFunctions.showToast(R.string.error_badtemplate, Toast.LENGTH_SHORT);
                } else {
                    // The stored message is rebuilt from the snapshot by line2message instead of
                    // being taken from the trimmed field text, and the same call builds the text
                    // actually sent.
                    settingsSendLine = myMessageSendCurrent;
                    settingsSendMessage = MyService.myOperations.line2message(myMessageSendCurrent);
                    // The send date is recorded before the SIM check, so it is set even when no
                    // message goes out.
                    settingsSendDate = MyService.myFunctions.date2long();
                    // With a SIM the state becomes entry 0 of the state_send array and the message
                    // is handed to mySMS; without one the state becomes entry 3, a toast appears
                    // and nothing is sent.
                    if (MyService.myFunctions.checkSIM()) {
                        settingsSendState = MyService.myOperations.i2state(0, R.array.state_send);
                        MyService.mySMS.send(valuePhone, MyService.myOperations.line2message(myMessageSendCurrent));
                    } else {
                        settingsSendState = MyService.myOperations.i2state(3, R.array.state_send);
                        MyService.myFunctions.showToast(R.string.error_nosim, Toast.LENGTH_SHORT);
                    }
                    // Settings are saved on both branches, so the attempt and its state are stored
                    // even when no SIM was found.
                    saveSettings();
                    show_send = false;
                    alert_send.cancel();
                }
            }
        });
    }

    /**
     * Edits two start/end pairs through four spinners, styling each spinner's visible item and
     * tinting its background before it restores the stored positions.
     */
    public void editSettingsSchedule(final Context context) {
        builder_schedule = new AlertDialog.Builder(context);
        builder_schedule
                .setTitle(R.string.action_schedule)
                .setCancelable(true)
                .setNegativeButton(context.getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                show_schedule = false;
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(myContext.getString(R.string.dialog_save), null);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view_schedule = inflater.inflate(R.layout.dialog_schedule, null);
        builder_schedule.setView(view_schedule);
        
        alert_schedule = builder_schedule.create();

        myDstart = view_schedule.findViewById(R.id.spinnerDstart);
        myDend = view_schedule.findViewById(R.id.spinnerDend);
        myHstart = view_schedule.findViewById(R.id.spinnerHstart);
        myHend = view_schedule.findViewById(R.id.spinnerHend);

        // Selecting position 0 and then reading getSelectedView lets the item view currently shown
        // be styled; the cast needs the adapter's item views to be TextViews.
        myDstart.setSelection(0, true);
        TextView spinnerText = (TextView) myDstart.getSelectedView();
        spinnerText.setTextSize(18);
        spinnerText.setTextColor(Color.BLACK);

        // Every newly selected item view is restyled to 18 (setTextSize(float) uses sp units) and
        // black, since each selection shows a new item view.
        myDstart.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view, int position, long id) {

                TextView spinnerText = (TextView) view;
                spinnerText.setTextSize(18);
                spinnerText.setTextColor(Color.BLACK);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // newDrawable() gives a new instance from the background's constant state, and that
        // instance is tinted opaque black with SRC_ATOP and set as this spinner's background.
        Drawable d = myDstart.getBackground();
        d = d.getConstantState().newDrawable();
        d.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);
        // setBackground exists only from API 16 (Jelly Bean); older devices use the earlier
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            myDstart.setBackground(d);
        } else {
            myDstart.setBackgroundDrawable(d);
        }

        // The stored position is applied after the listener is set, so the listener also styles
        // the restored item. The default of 19 is a valid position only when the spinner has at
        // least 20 entries.
        myDstart.setSelection(settingsDstart);

        //-------------------------------------------------------------

        myDend.setSelection(0, true);
        // Same styling steps as for the first spinner; the default Dend of 24 needs at least 25
        // entries.
        TextView spinnerText2 = (TextView) myDend.getSelectedView();
        spinnerText2.setTextSize(18);
        spinnerText2.setTextColor(Color.BLACK);

        myDend.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view, int position, long id) {

                TextView spinnerText = (TextView) view;
                spinnerText.setTextSize(18);
                spinnerText.setTextColor(Color.BLACK);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        d = myDend.getBackground();
        d = d.getConstantState().newDrawable();
        d.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            myDend.setBackground(d);
        } else {
            myDend.setBackgroundDrawable(d);
        }

        myDend.setSelection(settingsDend);

        //-------------------------------------------------------------

        myHstart.setSelection(0, true);
        // Same styling steps again; the Hstart default of 8 is applied as a position.
        TextView spinnerText3 = (TextView) myHstart.getSelectedView();
        spinnerText3.setTextSize(18);
        spinnerText3.setTextColor(Color.BLACK);

        myHstart.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view, int position, long id) {

                TextView spinnerText = (TextView) view;
                spinnerText.setTextSize(18);
                spinnerText.setTextColor(Color.BLACK);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        d = myHstart.getBackground();
        d = d.getConstantState().newDrawable();
        d.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            myHstart.setBackground(d);
        } else {
            myHstart.setBackgroundDrawable(d);
        }

        myHstart.setSelection(settingsHstart);

        //-------------------------------------------------------------

        myHend.setSelection(0, true);
        // Last spinner, same steps; the Hend default of 20 needs at least 21 entries.
        TextView spinnerText4 = (TextView) myHend.getSelectedView();
        spinnerText4.setTextSize(18);
        spinnerText4.setTextColor(Color.BLACK);

        myHend.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view, int position, long id) {

                TextView spinnerText = (TextView) view;
                spinnerText.setTextSize(18);
                spinnerText.setTextColor(Color.BLACK);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        d = myHend.getBackground();
        d = d.getConstantState().newDrawable();
        d.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            myHend.setBackground(d);
        } else {
            myHend.setBackgroundDrawable(d);
        }

        myHend.setSelection(settingsHend);

        //-------------------------------------------------------------

        alert_schedule.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                show_schedule = false;
            }
        });

        alert_schedule.show();
        show_schedule = true;

        final Button saveButton = alert_schedule.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Days are checked before hours, so only the first failing pair shows its toast;
                // equal start and end pass, e.g. Dstart 19 and Dend 18 give error_badday, while 19
                // and 19 are accepted.
                if (myDend.getSelectedItemPosition() < myDstart.getSelectedItemPosition()) {
                    MyService.myFunctions.showToast(R.string.error_badday, Toast.LENGTH_SHORT);
                } else if (myHend.getSelectedItemPosition() < myHstart.getSelectedItemPosition()) {
                    MyService.myFunctions.showToast(R.string.error_badhour, Toast.LENGTH_SHORT);
                } else {
                    // The positions are stored only once both pairs pass, so a rejected save
                    // leaves every field as it was.
                    settingsDstart = myDstart.getSelectedItemPosition();
                    settingsDend = myDend.getSelectedItemPosition();
                    settingsHstart = myHstart.getSelectedItemPosition();
                    settingsHend = myHend.getSelectedItemPosition();
                    saveSettings();
                    show_schedule = false;
                    alert_schedule.cancel();
                }
            }
        });
    }

}
