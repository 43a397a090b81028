package net.telsavel.electricmeter;

import android.content.Context;

import java.net.HttpURLConnection;

/**
 * Pobranie danych z serwera zdalnego
 */
public class ThreadAPI implements Runnable {
	private int myOper;
	private String myData;
	private Context myContext;
	/**
	 * Konstruktor
	 * 
	 * @param context kontekst
	 * @param oper rodzaj żądania
	 * @param data typ danych
	 */
	public ThreadAPI(Context context, int oper, String data) {
		// The busy flag is raised when the object is built, before the thread starts, and lowered
		// at the end of run.
		MyService.myOperations.dataRequest = true; // zgłoszenie żądania pobrania danych
		MyService.stateRequest = MyService.myOperations.i2state(2,R.array.state_values); // przy starcie
		this.myOper = oper; // rodzaj żądania
		this.myData = data;
		this.myContext = context;
	}
	/**
	 * Obsługa żądania
	 */
	@Override
	public void run() {
		// Any other operation does no work and only lowers the busy flag.
		if (myOper == Operations.FROM_API_CURRENT) {
			ConnResult result = new ConnResult(MyService.myOptions.settingsAddress,MyService.myOperations.getBrowser(),MyService.myFunctions.getLanguage(true)); // wstępna inicjalizacja
			result = MyService.myOperations.getURL(result,Operations.FROM_API_CURRENT);  // pobranie danych
			// Data is kept only for an HTTP 200 reply whose last line passes checkLine. A 200
			// reply with a rejected line ends in state 4, and a code of 0 ends in state 3.
			if ((result.code == HttpURLConnection.HTTP_OK) && MyService.myOperations.checkLine(MyService.myOperations.lastLine(result.result))) {
				MyService.myOperations.lastLine = MyService.myOperations.lastLine(result.result); // zapisanie przekazanych danych do zmiennej
				MyService.stateRequest = MyService.myOperations.i2state(5,R.array.state_values); // dane zaktualizowane
				if ((myData.equals("SMS")) && (MyService.myOptions.settingsPhone.length() > 0) && (MyService.myOperations.lastLine.length() > 0)) {
					MyService.myOptions.settingsSendState = MyService.myOperations.i2state(0,R.array.state_send); // wysyłanie wiadomości
					MyService.myOptions.settingsSendDate = MyService.myFunctions.date2long(); // data wysłania
					MyService.myOptions.settingsSendLine = MyService.myOperations.lastLine;
					// The "sending" state is saved before send, so the receivers' results replace
					// it later.
					MyService.myOptions.saveSettings();
					MyService.mySMS.send(MyService.myOptions.settingsPhone,MyService.myOperations.line2message(MyService.myOperations.lastLine)); // wysyłam wiadomość
				} 
			} else
			if (result.code == 0) MyService.stateRequest = MyService.myOperations.i2state(3,R.array.state_values); 
			else MyService.stateRequest = MyService.myOperations.i2state(4,R.array.state_values);
		} 
		// This runs on every return path, including failed downloads.
		MyService.myOperations.dataRequest = false; // zgłoszenie końca pobierania danych
	} 
}
