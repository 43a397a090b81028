/*
 * Sends a text message as one or more SMS parts and records each part's send and delivery result
 * in the shared settings held by MyService. send() attaches one sent and one delivery broadcast
 * PendingIntent to every part. The two receivers registered in onStart() catch those broadcasts,
 * store a status text, a flag and the current time, then save the settings. Results are only
 * recorded between onStart() and onStop().
 */
package net.telsavel.electricmeter;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Wysyłanie wiadomości sms
 */
public class SmsSender {
	/**
	 * Used both as the action of the intents built in send() and as the filters registered in
	 * onStart(), so both uses must name the same string.
	 */
	private static final String ACTION_SENT="net.telsavel.electricmeter.SENT";
	private static final String ACTION_DELIVERED="net.telsavel.electricmeter.DELIVERED";
	@SuppressWarnings("unused")
	private static final String TAG="SmsSender";
	private Context mContext;
	/**
	 * Lets onStop() skip unregistering when onStart() never ran, since unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean isStarted = false;
    /**
     * Konstruktor
     * 
     * @param context Kontekst
     */
    public SmsSender(Context context) {
        this.mContext = context;
    }
    /**
     * Rozpoczęcie zdarzeń odbioru wiadomości
     */
    public void onStart() {
        mContext.registerReceiver(sentReceiver, new IntentFilter(ACTION_SENT));
        mContext.registerReceiver(deliveredReceiver, new IntentFilter(ACTION_DELIVERED));
        isStarted = true;
    }
    /**
     * Zakończenie zdarzeń odbioru wiadomości
     */
    public void onStop() {
    	if (isStarted) {
    		isStarted = false;
	        mContext.unregisterReceiver(sentReceiver);
	        mContext.unregisterReceiver(deliveredReceiver);
    	}
    }
    /**
     * Wysłanie wiadomości o stanie 
     * 
     * @param phone numer telefonu
     * @param message treść wiadomości
     */
    public void send(String phone, String message) {
        SmsManager sms = SmsManager.getDefault();
        // divideMessage splits the text into parts that each fit one SMS, and the loop below
        // builds one intent pair per part.
        ArrayList<String> mSMSMessage = sms.divideMessage(message);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent> ();
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
        for (int i = 0; i < mSMSMessage.size(); i++) {
            Intent sentIntent = new Intent(ACTION_SENT);
            Intent deliveryIntent = new Intent(ACTION_DELIVERED);
            sentIntent.putExtra("myPhN",phone);
            deliveryIntent.putExtra("myPhN",phone);
            // Every part uses the same action, request code 0 and the same extra, so the receivers
            // run once per part. For a three-part message the settings are written three times and
            // the last report wins.
            sentIntents.add(PendingIntent.getBroadcast(mContext, 0, sentIntent, 0));
            deliveryIntents.add(PendingIntent.getBroadcast(mContext, 0, deliveryIntent, 0));
        }
        sms.sendMultipartTextMessage(phone, null, mSMSMessage, sentIntents, deliveryIntents);
    }
    /**
     * Wiadomość wysłana
     */
    private BroadcastReceiver sentReceiver=new BroadcastReceiver() {
        public void onReceive(Context context, Intent _intent) {
        	String st;
        	// The result code is set by the SMS system for the broadcast; RESULT_OK means the part
        	// left the device, and any other code is treated as a failure.
        	switch(getResultCode()){
        		case Activity.RESULT_OK:
        			st = " "+mContext.getResources().getString(R.string.message_sent);
        			MyService.myOptions.settingsSendState = st;
        			// Stays false even on success, because only a positive delivery report sets it
        			// to true.
        			MyService.myOptions.settingsSendFlag = false;
        			MyService.myOptions.settingsSendDate = MyService.myFunctions.date2long(); // data wysłania
        			MyService.myOptions.saveSettings();
        		break;
        		default:
        			st = " "+mContext.getResources().getString(R.string.error_sent);
        			// The icon is updated only on failure here; a successful send waits for the
        			// delivery report to update it.
        			MyService.myOperations.setIcon(1,MyService.myFunctions.id2String(R.string.message_sms)+" "+st);
        			MyService.myOptions.settingsSendState = st;
        			MyService.myOptions.settingsSendFlag = false;
        			MyService.myOptions.settingsSendDate = MyService.myFunctions.date2long(); // data wysłania
        			MyService.myOptions.saveSettings();
               break;
        	}

        }
    };
    /**
     * Wiadomość dostarczona
     */
    private BroadcastReceiver deliveredReceiver=new BroadcastReceiver() {
        public void onReceive(Context context, Intent _intent) {
        	String st;
        	switch(getResultCode()){
        		case Activity.RESULT_OK:
        			st = " "+mContext.getResources().getString(R.string.message_delivered);
        			if (MyService.myOptions.settingsTemplate2.length() == 0) {
        				// jeśli jest drugi szablon to nie ma sensu wysyłać tego
        				MyService.myOperations.setIcon(1,MyService.myFunctions.id2String(R.string.message_sms)+" "+st);
        			}
        			MyService.myOptions.settingsSendState = st;
        			// The only place the flag becomes true, marking that delivery was confirmed
        			// rather than merely sent.
        			MyService.myOptions.settingsSendFlag = true;
        			MyService.myOptions.settingsSendDate = MyService.myFunctions.date2long(); // data wysłania
        			MyService.myOptions.saveSettings();
        		break;
        		default:
        			st = " "+mContext.getResources().getString(R.string.error_delivery);
        			MyService.myOperations.setIcon(1,MyService.myFunctions.id2String(R.string.message_sms)+" "+st);
        			MyService.myOptions.settingsSendState = st;
        			MyService.myOptions.settingsSendFlag = false;
        			MyService.myOptions.settingsSendDate = MyService.myFunctions.date2long(); // data wysłania
        			MyService.myOptions.saveSettings();
        	   	break;
        	}
        }
    };
}
