/*
 * Main screen that shows electricity meter readings kept in the shared MyService state. It starts
 * the service if needed, polls until the service reports started, then checks SMS permission and
 * makes a first request. A Timer created in onResume fires every 2 s and runs on the UI thread,
 * moving the shared static phase through 0..29. At phase 0 it may start a background ThreadAPI
 * request, and at other phases it redraws the view. Two toggle buttons switch between the current
 * view, parsed from MyService.myOperations.lastLine, and the last-sent view, parsed from
 * settingsSendLine; a double tap on the main layout asks for an immediate request.
 */
package net.telsavel.electricmeter;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    static {
        // The native library must be loaded before any of the native methods declared at the
        // bottom are called, so it is loaded once when the class is initialised.
        System.loadLibrary("utilsjni");
    }
    /**
     * The same code is passed to requestPermissions and checked in onRequestPermissionsResult,
     * which links each answer to its request.
     */
    private final int PERMISSION_REQUEST_CODE = 1;

    Handler handler;
    private TextView myState, myTime, myT1, myT2, myT3, myT4, myV, myA, myVt;
    private ToggleButton myToggleCurrent, myToggleLast;
    private LinearLayout myLinearVt, myLinearA, myLinearV;
    private TextView myTextSwip;
    public AlertDialog.Builder builder_about;
    public AlertDialog alert_about;
    public View view_about;
    private Timer mTimer;
    private MyTimerTask mMyTimerTask;
    /**
     * Static and shared with startRequest, which sets it to 1. At 2 s per tick, one full cycle of
     * 30 values takes 60 s.
     */
    public static int phase;
    /**
     * Set only when the user refuses the permission prompt, and read by onResume.
     */
    private boolean permissionDenied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        myState = findViewById(R.id.textState);
        myTime = findViewById(R.id.textTime);
        myV = findViewById(R.id.textV);
        myA = findViewById(R.id.textA);
        myVt = findViewById(R.id.textVt);
        myT1 = findViewById(R.id.textT1);
        myT2 = findViewById(R.id.textT2);
        myT3 = findViewById(R.id.textT3);
        myT4 = findViewById(R.id.textT4);
        myToggleCurrent = findViewById(R.id.toggleCurrent);
        myToggleLast = findViewById(R.id.toggleLast);
        myLinearVt = findViewById(R.id.linearVt);
        myLinearA = findViewById(R.id.linearA);
        myLinearV = findViewById(R.id.linearV);
        myTextSwip = findViewById(R.id.textSwip);

        // When the service is already running, none of this block runs, so the layout keeps the
        // listener that onResume installs.
        if (!MyService.myStarted) {
            Intent myService = new Intent(this, MyService.class);
            startService(myService);

            /*-- WAIT FOR SERVICE START --*/
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Polls every 500 ms by posting itself again until the service sets myStarted;
                    // only then is it safe to read MyService.myOperations and myOptions.
                    if (!MyService.myStarted) handler.sendEmptyMessageDelayed(0, 500);
                    else {
                        /*-- CHECK SMS PERMISSION --*/
                        MyService.stateRequest = MyService.myOperations.i2state(0, R.array.state_values);
                        myState.setText(MyService.stateRequest);
                        // A request with send = true needs WiFi only when the WiFi setting is on.
                        // Otherwise it only records a state, as traced in startRequest.
                        startRequest(true);
                        /*-- MAIN TOUCH --*/
                        LinearLayout linear = findViewById(R.id.linearMain);
                        // This listener is set after onResume has already installed its own, so it
                        // replaces that one until the next onResume. Unlike that one, it reports a
                        // missing address or an inactive setting with a toast.
                        linear.setOnClickListener(new View.OnClickListener() {
                            int clicks = 0;
                            @Override
                            public void onClick(View v) {
                                clicks++;
                                Handler handler = new Handler();
                                Runnable runnable = new Runnable() {
                                    public void run() { clicks = 0; }
                                };

                                // Double-tap detection: the first tap schedules a reset of the
                                // counter after 250 ms. A second tap before then acts. For
                                // example, taps at 0 ms and 200 ms trigger the action, while taps
                                // at 0 ms and 300 ms each count as a first tap.
                                if (clicks == 1) {
                                    /*------- One click --------*/
                                    handler.postDelayed(runnable, 250);
                                } else if (clicks == 2) {
                                    /*------- Two clicks --------*/
                                    if (MyService.myOptions.settingsActive && myToggleCurrent.isChecked()) {
                                        startRequest(false);
                                    } else if (MyService.myOptions.settingsAddress.length() == 0)
                                        MyService.myFunctions.showToast(R.string.error_nosettings, Toast.LENGTH_SHORT);
                                    else if (!MyService.myOptions.settingsActive)
                                        MyService.myFunctions.showToast(R.string.error_noactive, Toast.LENGTH_SHORT);
                                    clicks = 0;
                                }
                            }
                        });
                    }
                }
            };
            handler.sendEmptyMessageDelayed(0, 500);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The debug-only test item is added only when the app is built with the debuggable flag;
        // it leads to runTest.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) menu.add(0, R.id.action_bar, 0, R.string.action_test);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_help) { MyService.myOperations.helpDialog(MainActivity.this, R.string.action_help, "help"); return true;
        } else if (id == R.id.action_about)    { goAbout(); return true;
        } else if (id == R.id.action_bar)      { runTest(); return true; /* Debug */
        } else if (id == R.id.action_send)     {
            // Sending requires SEND_SMS. toggleClick(null) first forces the last-sent view so the
            // result of the send settings shows there.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                toggleClick(null);
                MyService.myOptions.editSettingsSend(this);
            } else MyService.myFunctions.showToast(R.string.error_noperm, Toast.LENGTH_SHORT);
            return true;
        } else if (id == R.id.action_schedule) { MyService.myOptions.editSettingsSchedule(this); return true;
        } else if (id == R.id.action_meter)    { MyService.myOptions.editSettingsDevice(this);   return true;
        } else if (id == R.id.action_sale)     { MyService.myOptions.editSettingsSale(this);     return true;
        } else MyService.myFunctions.showToast(R.string.message_noaction, Toast.LENGTH_SHORT);
        return super.onOptionsItemSelected(item);
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults means the request was interrupted, and it is treated the
                // same as a denial. Only the first entry, SEND_SMS, is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /*----------------------------*/
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { recreate(); }
                    else {
                        Intent intent = getIntent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                    /*----------------------------*/
                } else { permissionDenied = true; MyService.myFunctions.showToast(R.string.error_noperm, Toast.LENGTH_SHORT); }
        }
    }

    private void requestMultiplePermissions() {
        // RECEIVE_SMS is requested together with SEND_SMS, even though startRequest checks only
        // SEND_SMS before calling this.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing dataRequest means a request still marked as in flight will not block
        // startRequest after the screen returns.
        Options.screenOn = false;
        mTimer.cancel();
        mMyTimerTask.cancel();
        MyService.myOperations.dataRequest = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A cancelled java.util.Timer cannot be scheduled again, so onResume builds a new Timer
        // and task each time. The first tick comes after 1 s, then one every 2 s.
        mTimer = new Timer();
        mMyTimerTask = new MyTimerTask();
        mTimer.schedule(mMyTimerTask, 1000, 2000);
        Options.screenOn = true;
        // After a denial the prompt is not shown again on resume, since closing it resumes the activity.
        if (MyService.myStarted && myToggleCurrent.isChecked() && !permissionDenied) {
            // Clearing lastLineView makes line2current redraw the fields on its next call, even if
            // the line has not changed.
            MyService.myOperations.dataRequest = false;
            MyService.myOperations.lastLineView = "";
            startRequest(true);
        }

        /*-- LINEAR TOUCH --*/
        LinearLayout linear = findViewById(R.id.linearMain);
        linear.setOnClickListener(new View.OnClickListener() {
            int clicks = 0;
            @Override
            public void onClick(View v) {
                clicks++;
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() { clicks = 0; }
                };

                // Same 250 ms double-tap rule as the listener in onCreate, but this one only acts
                // while the current view is selected.
                if (clicks == 1) {
                    /*------- One click --------*/
                    handler.postDelayed(runnable, 250);
                } else if (clicks == 2) {
                    /*------- Two clicks --------*/
                    if(myToggleCurrent.isChecked()) startRequest(false);
                    clicks = 0;
                }
            }
        });
    }

    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // Until the service is up, MyService's shared objects may not be usable, so the tick
            // does nothing.
            if (!MyService.myStarted) return;
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A pending alert takes the whole tick: the dialog is shown once, the alert is
                    // cleared, and phase is not advanced on this tick.
                    if (MyService.myOptions.settingsAlert.length() > 0) {
                        MyService.myFunctions.dialogOk(MainActivity.this, R.string.action_notify,
                                getResources().getString(R.string.message_state) + " " + MyService.myOptions.settingsAlert);
                        MyService.myOptions.settingsAlert = "";
                        return;
                    }
                    /*-- REQUEST --*/
                    if (phase == 0 && !MyService.myOperations.dataRequest && MyService.myOptions.settingsAddress.length() > 0) {
                        if (MyService.myOptions.settingsActive && myToggleCurrent.isChecked()) {
                            if (MyService.myOptions.settingsWiFi && MyService.myFunctions.checkWiFi()) {
                                ThreadAPI threadAPI = new ThreadAPI(MainActivity.this, Operations.FROM_API_CURRENT, "");
                                new Thread(threadAPI).start();
                            }
                        }
                        /*-- VIEW --*/
                    } else if (phase > 0) {
                        // Runs on the UI thread, so the view updates below may touch the TextViews
                        // directly.
                        if (myToggleCurrent.isChecked()) line2current();
                        else line2last();
                    }
                    phase++;
                    // This wraps phase back to 0 after 29, so every 30th tick is a request tick.
                    if (phase > 29) phase = 0;
                }
            });
        }
    }

    public void runTest() {
        // Reached only from the debug menu item. The native result is copied to the clipboard and
        // also shown as a toast.
        String test = getCertJNI(this, false);
        MyService.myFunctions.toClipboard(test);
        MyService.myFunctions.showToast(test, Toast.LENGTH_SHORT);
    }

    /***************************************
     **************** ABOUT ****************
     ***************************************/

    public void goAbout() {
        // The builder, view and dialog are rebuilt on every call and kept in fields, because
        // aboutRate and aboutSend cancel alert_about.
        builder_about = new AlertDialog.Builder(this);
        builder_about
                .setTitle(getString(R.string.action_about))
                .setCancelable(true)
                .setInverseBackgroundForced(true)
                .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        view_about = getLayoutInflater().inflate(R.layout.dialog_about, null);
        builder_about.setView(view_about);
        alert_about = builder_about.create();
        String version = MyService.myFunctions.getVersion(true),
                debug   = getDebugJNI((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0, " (debug)");

        TextView text = view_about.findViewById(R.id.app_version);
        text.setText(text.getText() + " " + version + debug);
        text = view_about.findViewById(R.id.app_copyright);
        text.setText(getResources().getString(R.string.language).compareTo("русский")==0 ? getCopyrightJNI(11) : getCopyrightJNI(10));
        TextView tv = view_about.findViewById(R.id.dialog_rate);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv = view_about.findViewById(R.id.dialog_letters);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        alert_about.show();
    }
    public void aboutRate(View view) {
        // This is a click handler taking a View and using alert_about, so it must only run while
        // the dialog built by goAbout is showing.
        alert_about.cancel();
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getCopyrightJNI(40))));
    }
    public void aboutSend(View view) {
        alert_about.cancel();
        Intent i = new Intent(Intent.ACTION_SENDTO);
        // The subject is the app_subject resource followed by the native app name, a dot and the
        // native version number.
        i.setData(Uri.parse("mailto:" + getResources().getString(R.string.app_email) + "?subject=" + getResources().getString(R.string.app_subject) + getAppNameJNI() + "." + getAppVerJNI()));
        startActivity(Intent.createChooser(i, "Send feedback"));
    }

    /***************************************
     **************** LINEAR ***************
     ***************************************/

    public void toggleClick(View view) {
        // A ToggleButton flips its checked state before this handler runs. Tapping the unchecked
        // Last button therefore leaves both checked, which means switch to last; a null view
        // forces the same switch.
        if (view == null || (view.getId()==R.id.toggleLast && myToggleLast.isChecked() && myToggleCurrent.isChecked())) { // Switch to last
            myToggleCurrent.setChecked(false);
            myToggleLast.setChecked(true);
            myLinearVt.setVisibility(View.GONE);
            myLinearA.setVisibility(View.GONE);
            myLinearV.setVisibility(View.GONE);
            myTextSwip.setVisibility(View.GONE);
            line2last();
        } else if (view != null && view.getId()==R.id.toggleCurrent && myToggleCurrent.isChecked() && myToggleLast.isChecked()) { // Switch to current
            myToggleCurrent.setChecked(true);
            myToggleLast.setChecked(false);
            myLinearVt.setVisibility(View.VISIBLE);
            myLinearA.setVisibility(View.VISIBLE);
            myLinearV.setVisibility(View.VISIBLE);
            myTextSwip.setVisibility(View.VISIBLE);
            MyService.myOperations.lastLineView = "";
            startRequest(true);
        } else if (view != null) { // Fix change
            if (view.getId()==R.id.toggleCurrent) myToggleCurrent.setChecked(true);
            else if (view.getId()==R.id.toggleLast) myToggleLast.setChecked(true);
        }
    }

    /*******************************************************************************************
     **************************************** LINE TO CURRENT ***********************************
     *******************************************************************************************/

    private void line2current() {
        myState.setText(MyService.stateRequest);
        // The fields are re-parsed only when a new line has arrived. lastLineView remembers the
        // line last drawn, so ticks that repeat every 2 s with the same line do nothing.
        if (MyService.myOperations.lastLine.length() > 0
                && !MyService.myOperations.lastLine.equals(MyService.myOperations.lastLineView)) {
            MyService.myOperations.lastLineView = MyService.myOperations.lastLine;
            // String.split takes a regular expression, and the divider goes through str2esc before
            // it is used as one. Trailing empty fields are dropped by split, so "a;b;;" gives
            // length 2 and a blank last column falls out of range instead of showing "?".
            String[] lineData = MyService.myOperations.lastLine.split(MyService.myOperations.str2esc(MyService.myOptions.settingsDivider));
            int maxIdx = lineData.length;
            String myData;
            // Each configured column index is used only if 0 <= index < field count. For example,
            // if the line splits at ";" into "12:00; 230 ;5", then settingsIV = 1 shows "230",
            // while settingsIA = 7 falls back to current_0.
            if (MyService.myOptions.settingsITime >= 0 && MyService.myOptions.settingsITime < maxIdx) {
                myData = lineData[MyService.myOptions.settingsITime].trim();
                // A column that is present but blank after trimming shows "?", which keeps it
                // apart from a column that does not exist.
                if (myData.length() == 0) myTime.setText("?");
                else myTime.setText(myData);
            } else {
                // When the time column is not configured or is out of range, the phone's current
                // date and time are shown instead.
                Date date = new Date();
                myTime.setText(date.toString());
            }
            if (MyService.myOptions.settingsIVt >= 0 && MyService.myOptions.settingsIVt < maxIdx) {
                myData = lineData[MyService.myOptions.settingsIVt].trim();
                if (myData.length() == 0) myVt.setText("?");
                else myVt.setText(myData);
            } else myVt.setText(R.string.current_0);
            if (MyService.myOptions.settingsIV >= 0 && MyService.myOptions.settingsIV < maxIdx) {
                myData = lineData[MyService.myOptions.settingsIV].trim();
                if (myData.length() == 0) myV.setText("?");
                else myV.setText(myData);
            } else myV.setText(R.string.current_0);
            if (MyService.myOptions.settingsIA >= 0 && MyService.myOptions.settingsIA < maxIdx) {
                myData = lineData[MyService.myOptions.settingsIA].trim();
                if (myData.length() == 0) myA.setText("?");
                else myA.setText(myData);
            } else myA.setText(R.string.current_0);
            if (MyService.myOptions.settingsIT1 >= 0 && MyService.myOptions.settingsIT1 < maxIdx) {
                myData = lineData[MyService.myOptions.settingsIT1].trim();
                if (myData.length() == 0) myT1.setText("?");
                else myT1.setText(myData);
            } else myT1.setText(R.string.current_0);
            if (MyService.myOptions.settingsIT2 >= 0 && MyService.myOptions.settingsIT2 < maxIdx) {
                myData = lineData[MyService.myOptions.settingsIT2].trim();
                if (myData.length() == 0) myT2.setText("?");
                else myT2.setText(myData);
            } else myT2.setText(R.string.current_0);
            if (MyService.myOptions.settingsIT3 >= 0 && MyService.myOptions.settingsIT3 < maxIdx) {
                myData = lineData[MyService.myOptions.settingsIT3].trim();
                if (myData.length() == 0) myT3.setText("?");
                else myT3.setText(myData);
            } else myT3.setText(R.string.current_0);
            if (MyService.myOptions.settingsIT4 >= 0 && MyService.myOptions.settingsIT4 < maxIdx) {
                myData = lineData[MyService.myOptions.settingsIT4].trim();
                if (myData.length() == 0) myT4.setText("?");
                else myT4.setText(myData);
            } else myT4.setText(R.string.current_0);
        }
    }

    /*******************************************************************************************
     **************************************** LINE TO LAST **************************************
     *******************************************************************************************/

    private void line2last() {
        // The last-sent view reads only the stored send state, date and line, not the live data,
        // and shows just the T1 to T4 columns.
        myState.setText(MyService.myOptions.settingsSendState);
        // A zero or negative stored date means nothing has been recorded, so current_0 is shown
        // instead of a formatted date.
        if (MyService.myOptions.settingsSendDate > 0) myTime.setText(MyService.myFunctions.longDate2String(MyService.myOptions.settingsSendDate));
        else myTime.setText(R.string.current_0);
        if (MyService.myOptions.settingsSendLine.length() > 0) {
            MyService.myOperations.lastLineView = MyService.myOperations.lastLine;
            // The stored line is split with the same divider and the same index bounds check as
            // line2current. Each non-blank value goes through delFJNI before it is shown.
            String[] lineData = MyService.myOptions.settingsSendLine.split(MyService.myOperations.str2esc(MyService.myOptions.settingsDivider));
            int maxIdx = lineData.length;
            String myData;
            if (MyService.myOptions.settingsIT1 >= 0 && MyService.myOptions.settingsIT1 < maxIdx) {
                myData = lineData[MyService.myOptions.settingsIT1].trim();
                if (myData.length() == 0) myT1.setText("?");
                else myT1.setText(delFJNI(myData));
            } else myT1.setText(R.string.current_0);
            if (MyService.myOptions.settingsIT2 >= 0 && MyService.myOptions.settingsIT2 < maxIdx) {
                myData = lineData[MyService.myOptions.settingsIT2].trim();
                if (myData.length() == 0) myT2.setText("?");
                else myT2.setText(delFJNI(myData));
            } else myT2.setText(R.string.current_0);
            if (MyService.myOptions.settingsIT3 >= 0 && MyService.myOptions.settingsIT3 < maxIdx) {
                myData = lineData[MyService.myOptions.settingsIT3].trim();
                if (myData.length() == 0) myT3.setText("?");
                else myT3.setText(delFJNI(myData));
            } else myT3.setText(R.string.current_0);
            if (MyService.myOptions.settingsIT4 >= 0 && MyService.myOptions.settingsIT4 < maxIdx) {
                myData = lineData[MyService.myOptions.settingsIT4].trim();
                if (myData.length() == 0) myT4.setText("?");
                else myT4.setText(delFJNI(myData));
            } else myT4.setText(R.string.current_0);
        } else {
            // With no stored line, all four fields fall back to current_0, so old values are not
            // left on screen.
            myT1.setText(R.string.current_0);
            myT2.setText(R.string.current_0);
            myT3.setText(R.string.current_0);
            myT4.setText(R.string.current_0);
        }
    }

    /*******************************************************************************************
     **************************************** START REQUEST **************************************
     *******************************************************************************************/

    public void startRequest(boolean send) {
        // Without SEND_SMS nothing is requested: the permission prompt is shown, and a later grant
        // recreates the activity, which calls this method again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) { requestMultiplePermissions(); return; }
        if (!MyService.myOptions.settingsActive) return; // No active
        long curDate = new Date().getTime();
        // Requests are throttled to one every 2000 ms through the shared dateRequest. For example,
        // calls at t = 10000 and t = 11500 run only the first. dateRequest is updated even when
        // the network check below fails.
        if (!MyService.myOperations.dataRequest
                && MyService.myOptions.settingsAddress.length() > 0
                && curDate - MyService.myOperations.dateRequest >= 2000) { // Update with delay 2 sec
            MyService.myOperations.dateRequest = curDate;
            // With send and the WiFi setting on, WiFi is required. Without send, a manual request,
            // any internet connection will do. With send and the WiFi setting off, the condition
            // is false and the state at index 0 is recorded.
            if (   (send && MyService.myOptions.settingsWiFi ? MyService.myFunctions.checkWiFi() :
                    (      !send                             ? MyService.myFunctions.checkInternet() : false))) {
                // Setting phase to 1 shows the result on the following ticks and pushes the next
                // automatic request to the end of the cycle.
                phase = 1;
                myState.setText(MyService.myOperations.i2state(2, R.array.state_values));
                ThreadAPI threadAPI = new ThreadAPI(this, Operations.FROM_API_CURRENT, "");
                new Thread(threadAPI).start();
                /*----------------------------*/
            } else if (send && !MyService.myOptions.settingsWiFi)
                MyService.stateRequest = MyService.myOperations.i2state(0, R.array.state_values);
            else MyService.stateRequest = MyService.myOperations.i2state(1, R.array.state_values);
        }
    }

    // Native functions from utilsjni
    public static native int setInitJNI(Context context, int request);
    public static native String testJNI(Context context, String certPem);
    public static native String delFJNI(String src);
    public static native String getCopyrightJNI(int index);
    public static native String getDebugJNI(boolean debug, String str);
    public static native String getAppNameJNI();
    private static native int getAppVerJNI();
    /**
     * Called by runTest with false, and its result is shown to the user as text.
     */
    private static native String getCertJNI(Context context, boolean rusSert);
}
