/*
 * Helpers used through MyService.myOperations for HTTP requests, help dialogs, notifications and
 * meter-reading lines. getURL builds a GET or POST from a ConnResult, sends fixed headers, then
 * writes the body either to a file or as trimmed text into conn.result. The status code and any
 * error message are stored on that same object. checkLine, lastLine and line2message split lines
 * using the divider, line break and column indexes IT1 to IT4 from MyService.myOptions. setIcon
 * stores the NotificationManager in the static manager, which MyService later uses to cancel the
 * notification.
 */
package net.telsavel.electricmeter;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Operations {
    public static final String API_BROWSER = "ElectricMeter/%s (Android %s; %s) JavaFunctions/1.0 %s/%s";

	public String lastLineView = "";
	public String lastLine = "";
    public static NotificationManager manager; // pranesimu zinute
	/**
	 * Operation code passed to ThreadAPI by the hourly task.
	 */
	public static int FROM_API_CURRENT = 1;
	public boolean dataRequest = false;
	public long dateRequest = 0;
	Context myContext;

	Operations(Context context) {
		myContext = context;
	} // konstruktorius

	/**
	 * An empty file name selects the text branch, which fills conn.result.
	 */
	public ConnResult getURL(ConnResult conn, Integer operation) {
		return getURL(conn, operation, "");
	} // getURL
	public ConnResult getURL(ConnResult conn, Integer operation, String fileName) {
		HttpURLConnection request = null;
		URL url;

		try { // get punktas

			if (conn.method.equals("GET")) { // GET
				// GET appends the parameters after "?" in the URL, while POST sends the same
				// string as the request body below.
				url = new URL(conn.address + "?" + conn.getParam(operation));
			} else { // POST
				url = new URL(conn.address);
			}

			request = (HttpURLConnection) url.openConnection();
			request.setRequestMethod(conn.method);
			// Timeouts of 30 s on connect and read. A timeout raises an exception that ends in
			// conn.error through the outer catch.
			request.setReadTimeout(30000);
			request.setConnectTimeout(30000);
			request.setRequestProperty("User-Agent", conn.browser);
			request.setRequestProperty("Accept-Language", conn.language);
			request.setRequestProperty("Date", conn.date);
			request.setInstanceFollowRedirects(true);
			request.setUseCaches(false);
			request.setDoInput(true);

			if (conn.method.equals("POST")) { // send POST
				request.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(request.getOutputStream());
				wr.writeBytes(conn.getParam(operation));
				wr.flush();
				wr.close();
			}

			// Reading the status code sends the request. The code is kept even if reading the body
			// then fails, as HttpURLConnection.getInputStream throws for error statuses.
			conn.code = request.getResponseCode();
			if (fileName!=null && fileName.length()!=0) { // save file
				InputStream is = null;
				FileOutputStream out = null;
                try {
					File mFile = new File(fileName);
					if (!mFile.exists()) mFile.createNewFile();
                    // FileOutputStream replaces any earlier content of the file.
                    out = new FileOutputStream(mFile);
                    is = request.getInputStream();
                    // A download whose byte count differs from Content-Length is deleted, so a
                    // truncated file is not kept. Without Content-Length (-1) it is kept.
                    int mSize = request.getContentLength(); // gaunamas rastinio dydis
                    int i; int sum = 0; // kiek is viso perskaityta baitu
                    byte[] buffer = new byte[1024];
                    while ((i = is.read(buffer)) > 0) {
                        sum = sum + i;
                        out.write(buffer, 0, i);
                    }
                    out.close(); is = null;
                    if (mSize != -1 && sum != mSize) mFile.delete();
                } catch (IOException e) {
                    conn.error = e.getMessage();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
			} else { // load result
				InputStream in = new BufferedInputStream(request.getInputStream());
				// Lines are rejoined with CRLF and the result is trimmed, so "a\nb\n" becomes
				// "a\r\nb".
				BufferedReader bb = new BufferedReader(new InputStreamReader(in, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = bb.readLine()) != null) {
                    sb.append(line + "\r\n");
                }
                in.close();
                conn.result = sb.toString();
				conn.result = conn.result.trim();
			}

		} catch (Exception e) {
			conn.error = e.getMessage();
		} finally {
			if (request != null) request.disconnect();
		}
        // The caller's object is returned; callers inspect code, error and result on it.
        return conn;
	} // end of getURL

	/**
	 * Shows an HTML help page from assets in a WebView dialog with JavaScript enabled.
	 */
	public void helpDialog(Context context, int title, String helpFile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
        .setCancelable(true)
        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
        	}
        });
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context. LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_help, null);
		builder.setView(view);
		AlertDialog alert = builder.create();
    		WebView m_webview = view.findViewById(R.id.help);
    		m_webview.getSettings().setJavaScriptEnabled(true);
						
		String helpFileLang;
		// For helpFile "main" and language code X, tries "main_X.htm" first and falls back to
		// "main_en.htm" if it is not in assets.
		if (!MyService.myFunctions.existAssets(helpFileLang = helpFile + "_" + MyService.myFunctions.getLanguage(true) + ".htm")) { // nera tuo kalbu failo assets direktorijoje
			helpFileLang = helpFile + "_en.htm";
		}
    		m_webview.loadUrl("file:///android_asset/"+helpFileLang);
		alert.show();
	} // end of helpDialog

	/**
	 * Inverse of str2i: -1 or any negative gives "".
	 */
	public String i2str(int i) {
		if (i<0) return ""; else return String.valueOf(i);
	} // end of i2str

	public int str2i(String s) {
		// "" gives -1 and "7" gives 7. A non-numeric string throws NumberFormatException, and null
		// throws.
		if (s.length()==0) return -1; else return Integer.valueOf(s);
	} // end of str2i

	public String getBrowser() {
		// Fills the five %s of API_BROWSER in order: app version, OS version, device id (argument
		// 2), app name and app version again.
		return String.format(API_BROWSER,MyService.myFunctions.getVersion(true),MyService.myFunctions.getOSVersion(true),MyService.myFunctions.getDeviceID(2),MyService.myFunctions.getAppName(true),MyService.myFunctions.getVersion(true));
	} // end of getBrowser

	/**
	 * Returns true only when each of the four selected columns of the new line, rounded, is at
	 * least the matching column of settingsSendLine.
	 */
	public boolean checkLine(String aLastLine) {
		if (aLastLine==null) return false;
		// split treats the divider as a regular expression.
		String[] mInd = aLastLine.split(MyService.myOperations.str2esc(MyService.myOptions.settingsDivider));
		String i1,i2,i3,i4;
		try { // pasiimti i1..i4
			// A column index beyond the new line, or negative, throws here and makes the result
			// false.
			i1 = mInd[MyService.myOptions.settingsIT1]; i2 = mInd[MyService.myOptions.settingsIT2]; i3 = mInd[MyService.myOptions.settingsIT3]; i4 = mInd[MyService.myOptions.settingsIT4];
			if (i1==null || i1.length()==0) i1="0";
			if (i2==null || i2.length()==0) i2="0";
			if (i3==null || i3.length()==0) i3="0";
			if (i4==null || i4.length()==0) i4="0";
		} catch(Exception e) { return false; } // ismeta tuomet kai nera tokio indekso
		// nustatyti paskutinio isaugoto pranesimo indeksai
		String j1="0"; String j2="0"; String j3="0"; String j4="0";
		// With no stored line, all old values stay "0", so any non-negative reading passes. Old
		// columns that are out of range also count as 0.
		if (MyService.myOptions.settingsSendLine.length()>0) {
			String[] mOld = MyService.myOptions.settingsSendLine.split(MyService.myOperations.str2esc(MyService.myOptions.settingsDivider));
			int mOldLen = mOld.length;
			if (MyService.myOptions.settingsIT1>=0 && MyService.myOptions.settingsIT1<mOldLen) {
				j1 = mOld[MyService.myOptions.settingsIT1].trim();
				// Only the stored values pass through delFJNI; the new values are used as split.
				j1 = (j1.length()==0)?"0":MainActivity.delFJNI(j1);
			}
			if (MyService.myOptions.settingsIT2>=0 && MyService.myOptions.settingsIT2<mOldLen) {
				j2 = mOld[MyService.myOptions.settingsIT2].trim();
				j2 = (j2.length()==0)?"0":MainActivity.delFJNI(j2);
			}
			if (MyService.myOptions.settingsIT3>=0 && MyService.myOptions.settingsIT3<mOldLen) {
				j3 = mOld[MyService.myOptions.settingsIT3].trim();
				j3 = (j3.length()==0)?"0":MainActivity.delFJNI(j3);
			}
			if (MyService.myOptions.settingsIT4>=0 && MyService.myOptions.settingsIT4<mOldLen) {
				j4 = mOld[MyService.myOptions.settingsIT4].trim();
				j4 = (j4.length()==0)?"0":MainActivity.delFJNI(j4);
			}
		}
		// atvertimas i double su kableliu, kad Double double suprastu
		double mI2,mI3,mI4,mI1,mJ2,mJ3,mJ4,mJ1;
		try {
			// Commas become dots so that "12,6" parses as 12.6.
			mI1 = Double.valueOf(i1.replaceAll(",","."));
			mI2 = Double.valueOf(i2.replaceAll(",","."));
			mI3 = Double.valueOf(i3.replaceAll(",","."));
			mI4 = Double.valueOf(i4.replaceAll(",","."));
			mJ1 = Double.valueOf(j1.replaceAll(",","."));
			mJ2 = Double.valueOf(j2.replaceAll(",","."));
			mJ3 = Double.valueOf(j3.replaceAll(",","."));
			mJ4 = Double.valueOf(j4.replaceAll(",","."));
			// apvalinam, nes kartais nustacius suapvalinima pradeda buti skirtumu
			mI1 = Math.round(mI1); mI2 = Math.round(mI2); mI3 = Math.round(mI3); mI4 = Math.round(mI4);
			mJ1 = Math.round(mJ1); mJ2 = Math.round(mJ2); mJ3 = Math.round(mJ3); mJ4 = Math.round(mJ4);
		} catch (Exception e) { return false; }
		return !(mI1<mJ1 || mI2<mJ2 || mI3<mJ3 || mI4<mJ4); // true - i>=j
	} // end of checkLine

	/**
	 * Returns the last non-blank line, trimmed. With break B, "x B y B " yields "y", and null or
	 * an all-blank input yields "".
	 */
	public String lastLine(String aResult) {
		if (aResult==null) return "";
		String[] mArr = aResult.split(MyService.myOperations.str2esc(MyService.myOptions.settingsBr));
		for (int i=mArr.length-1;i>=0;i--) { // grazinti paskutine netuscia eilute
			String mLine = mArr[i].trim();
			if (mLine.length()>0) return mLine;
		}
		return "";
	} // end of lastLine

	public String str2esc(String a) {
		if (a!=null) return a.replaceAll("\\r","\r").replaceAll("\\n","\n").replaceAll("\\t","\t");
		else return a;
	} // end of str2esc

	/**
	 * Shows notification notifyId. Empty text cancels that notification instead and leaves
	 * settingsAlert unchanged. Otherwise the text is stored in settingsAlert.
	 */
	public void setIcon(int notifyId, String message) {
		// Android 5.0 and later use a different drawable than the launcher mipmap.
		int mIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher : R.drawable.ic_launcher_w;
		long[] mVibrate = { 500, 250, 500 }; // 500ms on, 250 off, 500 on
		// manager is replaced on every call; MyService cancels Options.NOTIFY_ID through it.
		manager = MyService.myFunctions.setNotification(notifyId, Notification.VISIBILITY_PUBLIC, mIcon, myContext.getResources().getString(R.string.app_short), message, true, mVibrate, new int[]{0xff00, 200, 1800});
		if (message.length()==0) manager.cancel(notifyId); else MyService.myOptions.settingsAlert = message;
	} // end of setIcon

	public String i2state(int i, int aArray) {
		String[] mList = myContext.getResources().getStringArray(aArray);
		// An index past the end falls back to entry 0. A negative index throws.
		return mList[(i>=mList.length)?0:i];
	} // end of i2state

	/**
	 * Fills %T1%..%T4% in settingsTemplate from the columns of the line given. A missing or empty column
	 * gives "0". Present values are left-padded with zeros to settingsNulls, so "123" with 6
	 * becomes "000123".
	 */
	public String line2message(String aLine) { // apdoroti rodiklius
		String mTemplate = MyService.myOptions.settingsTemplate;
		String ki1="0"; String ki2="0"; String ki3="0"; String ki4="0";
		// The divider is used as a regular expression. A column that is missing or empty keeps "0"
		// with no padding.
		String[] mArr = aLine.split(MyService.myOperations.str2esc(MyService.myOptions.settingsDivider));
		int mLen = mArr.length;
		if (MyService.myOptions.settingsIT1>=0 && MyService.myOptions.settingsIT1<mLen) {
			String mVal = mArr[MyService.myOptions.settingsIT1].trim();
			if (mVal.length()>0) {
				ki1 = MainActivity.delFJNI(mVal);
				// Padding is applied after delFJNI, and a value already at least settingsNulls
				// long is left as is.
				for (int i=ki1.length();i<MyService.myOptions.settingsNulls;i++) ki1="0"+ki1; // nuliai pridedami pradzioje iki settingsNulls ilgio
			}
		}
		if (MyService.myOptions.settingsIT2>=0 && MyService.myOptions.settingsIT2<mLen) {
			String mVal = mArr[MyService.myOptions.settingsIT2].trim();
			if (mVal.length()>0) {
				ki2 = MainActivity.delFJNI(mVal);
				for (int i=ki2.length();i<MyService.myOptions.settingsNulls;i++) ki2="0"+ki2; // nuliai pridedami pradzioje iki settingsNulls ilgio
			}
		}
		if (MyService.myOptions.settingsIT3>=0 && MyService.myOptions.settingsIT3<mLen) {
			String mVal = mArr[MyService.myOptions.settingsIT3].trim();
			if (mVal.length()>0) {
				ki3 = MainActivity.delFJNI(mVal);
				for (int i=ki3.length();i<MyService.myOptions.settingsNulls;i++) ki3="0"+ki3; // nuliai pridedami pradzioje iki settingsNulls ilgio
			}
		}
		if (MyService.myOptions.settingsIT4>=0 && MyService.myOptions.settingsIT4<mLen) {
			String mVal = mArr[MyService.myOptions.settingsIT4].trim();
			if (mVal.length()>0) {
				ki4 = MainActivity.delFJNI(mVal);
				for (int i=ki4.length();i<MyService.myOptions.settingsNulls;i++) ki4="0"+ki4; // nuliai pridedami pradzioje iki settingsNulls ilgio
			}
		}
		// Each placeholder is replaced at every place it appears in the template.
		mTemplate = mTemplate.replaceAll("%T1%",ki1); mTemplate = mTemplate.replaceAll("%T2%",ki2);
		mTemplate = mTemplate.replaceAll("%T3%",ki3); mTemplate = mTemplate.replaceAll("%T4%",ki4);
		return mTemplate;
	} // end of line2message
} // end of class
