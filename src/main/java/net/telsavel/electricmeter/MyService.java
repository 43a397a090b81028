/*
 * An Android service that builds shared helper objects in static fields and then runs an hourly
 * timer task at one minute past each hour. Operations and SmsReceiver reach these helpers through
 * MyService, so onCreate must run before they are used. On each run, when settings are active, the
 * task checks the configured day and hour window and that nothing was sent this month; if a
 * connection is available, it starts a ThreadAPI worker for "SMS". At the configured start hour
 * the task checks the stored send state and may raise one notification, recording alert flags in
 * Options. onTaskRemoved and onDestroy share one teardown, guarded by myStarted.
 */
package net.telsavel.electricmeter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service {
    private Timer mTimer;
    private MyTimerTask mMyTimerTask;

	/**
	 * Set to true in onCreate and cleared by teardown; SmsReceiver reads it to choose between
	 * starting the service and handling the message.
	 */
	public static boolean myStarted = false;
	public static String stateRequest;
	public static Context myContext;
	public static Functions myFunctions;
	public static Operations myOperations;
	public static Options myOptions;
	public static SmsSender mySMS;

	@Override
	public void onCreate() {
		super.onCreate();

		net.telsavel.electricmeter.MainActivity.setInitJNI(getApplicationContext(), 27047009);
		myContext=this;
		myFunctions=new Functions(getApplicationContext());
		myOptions=new Options(getApplicationContext());
		myOperations=new Operations(getApplicationContext());
		mySMS=new SmsSender(getApplicationContext());
		// Paired with mySMS.onStop in both teardown paths.
		mySMS.onStart();

		myStarted=true;
		mTimer = new Timer();
		mMyTimerTask = new MyTimerTask();
		Calendar mCalendar = Calendar.getInstance();
		int mSec = mCalendar.get(Calendar.SECOND);
		int mMin = mCalendar.get(Calendar.MINUTE);
		// For a start in the last five seconds of an hour or the first five of the next, a fixed
		// delay is used. At 10:59:57, +65 s gives a first run near 11:01:02. At 11:00:03, +60 s
		// gives 11:01:03. Later runs follow every 3,600,000 ms.
		if (mMin==59 && mSec>=55 && mSec<=59) // kad stabdoma esant 59 min
			mTimer.schedule(mMyTimerTask,65000,3600000);
		else if (mMin==0 && mSec>=0 && mSec<=5) // kad paleidiama esant 00 min
			mTimer.schedule(mMyTimerTask,60000,3600000);
		else { // startas kitomis sekundemis
			int mYear = mCalendar.get(Calendar.YEAR);
			int mMonth = mCalendar.get(Calendar.MONTH);
			int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
			int mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
			// Rolls forward to the next hour at minute 1, second 0. Started on 31 December at
			// 23:30, the hour becomes 0, day 32 exceeds 31 and becomes 1, month 12 exceeds 11 and
			// becomes 0, and the year is incremented, giving 1 January 00:01:00.
			mHour++;
			if (mHour>23) {
				mHour=0;
				mDay++;
			}
			if (mDay>myFunctions.daysInMonth(mYear,mMonth)) {
				mDay=1;
				mMonth++;
			}
			if (mMonth>11) {
				mMonth=0;
				mYear++;
			}
			Date mDate = myFunctions.calendar2date(mYear,mMonth,mDay,mHour,1,0);
			mTimer.schedule(mMyTimerTask,mDate,3600000); // kitos valandos 1 minute
		}
	}

	@Override
	public void onDestroy() {
		try {
			// The flag keeps the teardown from running twice when onTaskRemoved and onDestroy both
			// fire. Any exception is swallowed so that super.onDestroy still runs.
			if (myStarted) {
				mTimer.cancel();
				mMyTimerTask.cancel();
				myStarted = false;
				Operations.manager.cancel(Options.NOTIFY_ID);
				mySMS.onStop();
			}
		} catch (Exception e) {};
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		try {
			// Same teardown as onDestroy. Clearing myStarted makes the later onDestroy skip it.
			if (myStarted) {
				mTimer.cancel();
				mMyTimerTask.cancel();
				myStarted = false;
				Operations.manager.cancel(Options.NOTIFY_ID);
				mySMS.onStop();
			}
		} catch (Exception e) {};
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Runs on the Timer's background thread and reads and writes the shared Options fields
	 * directly.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			if (myOptions.settingsActive) {
				Calendar cal = Calendar.getInstance();
				int mDay = cal.get(Calendar.DAY_OF_MONTH);
				int mMonth = cal.get(Calendar.MONTH);
				int mHour = cal.get(Calendar.HOUR_OF_DAY);

				// The day is 0-based, so settingsDstart 0 with settingsDend 4 covers days 1 to 5
				// of the month.
				int dayIndex = mDay - 1;
				// settingsSendDate 0 means nothing has been recorded yet. Otherwise the recorded
				// month must differ from the current one, and SmsReceiver sets that date when a
				// confirmation arrives.
				if (dayIndex >= myOptions.settingsDstart && dayIndex <= myOptions.settingsDend
					&& (myOptions.settingsSendDate == 0 || mMonth != myFunctions.long4Part(myOptions.settingsSendDate, Calendar.MONTH))) { // neleisti siusti du kartus

					if (mHour >= myOptions.settingsHstart && mHour <= myOptions.settingsHend) {
						// Both flags are cleared on every run inside the window, even when there
						// is no connection.
						myOptions.settingsSendFlag = false;
						myOptions.settingsSendAlert = false;
						if ((myOptions.settingsWiFi && myFunctions.checkWiFi())
							|| (!myOptions.settingsWiFi && myFunctions.checkInternet())
							) {
							// settingsWarn is reset and saved only when a request is actually
							// started.
							ThreadAPI threadAPI = new ThreadAPI(myContext, Operations.FROM_API_CURRENT, "SMS");
							new Thread(threadAPI).start();
							myOptions.settingsWarn = false;
							myOptions.saveSettings();
						}
					}
				}

				// Runs after the window block in the same invocation, so any flags cleared above
				// are already false here. smsOk is true when the state equals the accepted text,
				// or equals entry 2 of state_send while no second template is set.
				if (mHour==myOptions.settingsHstart) {
					int lastMonth = mMonth - 1;
					if (lastMonth < 0) lastMonth = 11; // praeitas menuo
					boolean smsOk = (myOptions.settingsSendState.equals(getResources().getString(R.string.message_accepted))
								  || (myOptions.settingsSendState.equals(myOperations.i2state(2,R.array.state_send))
						 		 && myOptions.settingsTemplate2.length() == 0)); // jei nera antro pranesimo gali buti netikrinamas \send state

					// Each of the three cases sets settingsSendAlert, so at most one alert fires
					// until a later run inside the window clears it.
					if (!smsOk && !myOptions.settingsWarn && !myOptions.settingsSendAlert) {
						// 1. netinkami nustatymai
						myOperations.setIcon(1, getResources().getString(R.string.error_nosms0));
						myOptions.settingsWarn = true;
						myOptions.settingsSendAlert = true;
						myOptions.saveSettings();
					} else if (dayIndex > myOptions.settingsDend && !smsOk && !myOptions.settingsSendFlag
						  && !myOptions.settingsSendAlert && myFunctions.long4Part(myOptions.settingsSendDate, Calendar.MONTH) != mMonth) {
						// 2. nieko nesiunte siunciu intervalu
						myOptions.settingsSendAlert = true;
						myOperations.setIcon(1, getResources().getString(R.string.error_nosms0));
						myOptions.saveSettings();
					} else if (((!myOptions.settingsSendAlert && dayIndex == 0 && !smsOk) // pradzioje neatsiunte
								|| (smsOk && myFunctions.long4Part(myOptions.settingsSendDate, Calendar.MONTH) != lastMonth)) // pradzioje neatsiunte paskutines menesio SMS
							   && !myOptions.settingsSendFlag
							   && !myOptions.settingsSendAlert) {
						myOptions.settingsSendAlert = true;
						myOperations.setIcon(1, getResources().getString(R.string.error_nosms0));
						myOptions.saveSettings();
					}
				}
			}
		}
	}
} // end of class
