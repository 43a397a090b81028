/*
 * Receives incoming SMS. If MyService is not running, it only starts the service. Otherwise it
 * joins the message segments, and when the sender matches either configured phone and the body
 * equals settingsTemplate2, it stops the broadcast. It then records the acceptance in Options as
 * send state, send flag and send date. That date later stops MyTimerTask from sending again in the
 * same month.
 */
package net.telsavel.electricmeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {
	public static String settingsPhone2 = "";
	public static String settingsPhone = "";
	public static String settingsTemplate2 = "";

	@Override
	public void onReceive(Context context, Intent intent) {
        SmsMessage[] msgs = getSmsMessage(intent.getExtras());
		// An SMS that arrives while the service is down only starts it; that message is not
		// examined.
		if (!MyService.myStarted) context.startService(new Intent(context, MyService.class)); 
		else {
		    
		    String address = msgs[0].getOriginatingAddress();
			int i;
			String body = "";
		    // Multipart messages arrive as several segments, and their bodies are joined in order.
		    for(i=0;i<msgs.length;i++) {
		    	body = body + msgs[i].getMessageBody();
		    }
		    body = body.trim();
		    // Any exception here, such as a null address, is ignored.
		    try {
		    	if ((address.equals(settingsPhone) || address.equals(settingsPhone2)) && body.equals(settingsTemplate2)) {
		    		// Stops lower-priority receivers from getting this ordered broadcast.
		    		this.abortBroadcast();
		    		if (MyService.myOptions.settingsTemplate2.length()>0)
						MyService.myOperations.setIcon(1,MyService.myFunctions.id2String(R.string.message_sms) + " " + MyService.myFunctions.id2String(R.string.message_accepted));
					MyService.myOptions.settingsSendState = context.getResources().getString(R.string.message_accepted);
					MyService.myOptions.settingsSendFlag = true;
					MyService.myOptions.settingsSendDate = MyService.myFunctions.date2long();
					MyService.myOptions.saveSettings();
		    	}
		    } catch (Exception e) {}
		} // jeigu servisas ijungtas
    } // end of onReceive

    /**
     * Builds one SmsMessage from each PDU in the "pdus" extra.
     */
    private SmsMessage[] getSmsMessage(Bundle bundle) {
    	Object[] pdus = (Object[]) bundle.get("pdus");
		SmsMessage[] msgs = new SmsMessage[pdus.length];
		int i;
		for(i=0;i<pdus.length;i++) {
		    msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
		}
		return msgs;
    } // end of getSmsMessage

} // end of class
