/*
 * Shared helpers bound to one Android Context, which the constructor keeps in myContext and which
 * every method that reads resources, assets, system services or locale date formats uses. It
 * covers number and coordinate conversion, string parsing and wrapping, date formatting,
 * phone-number checks, package and device details, connectivity, files and external storage, and
 * UI pieces such as toasts, dialogs, notifications, vibration, keyboard and clipboard. Most
 * methods stand alone with no state besides the context. A few call each other: dec2grad uses
 * trunc, strTrunc uses isDivider, isSMSPhone uses isServicePhone and clearPhone, folderSize uses
 * existDir, and externalCacheDir uses fileExists.
 */
package net.telsavel.electricmeter;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Functions {
    Context myContext;

    Functions(Context c) {
	myContext = c;
    }



    /**
     * Integer percentage of count out of all, truncated toward zero, for example 1 of 3 gives 33;
     * an all of 0 returns 0 instead of dividing by zero.
     */
    public int getProc(int all, int count) {
	if (all == 0) return 0;

	return (count * 100) / all;
    }



    /**
     * Splits decimal degrees into whole degrees, whole minutes and seconds with one decimal, for
     * example 12.5 gives 12, 0.5*60=30 minutes and 0 seconds, printed as 12°30'0.0"; with negative
     * input each part carries the minus sign, because trunc keeps the sign.
     */
    public String dec2grad(double mval) {
        double di  = trunc(mval);
        double di1 = trunc((mval - di) * 60);
        double di2 = ((mval - di) * 60) - di1;

        return String.format("%.0f\u00B0%.0f'%.1f\"", di, di1, (di2 * 60));
    }



    /**
     * One degree is 60*60*4 = 14400 quarter-seconds, so the allowed range is ±2,592,000 (±180°)
     * and anything outside it returns 0; for example 7200 gives 0.5.
     */
    public static double quartSec2DecDegrees(int quarterSeconds) {
	double result;
	if (
	    Double.isNaN(quarterSeconds) ||
	    (quarterSeconds < -(180 * 60 * 60 * 4)) ||
	    (quarterSeconds > (180 * 60 * 60 * 4))
	)
	    result = 0;
	else {
	    // The int is widened to double first so that the division below is floating-point, not
	    // integer.
	    result = quarterSeconds;
	    result = result  / (60 * 60 * 4);
	}

	return result;
    }



    /**
     * Distance in metres between two points given in decimal degrees on the WGS84 ellipsoid, using
     * 6378137 m as the equatorial radius: a spherical central angle multiplied by the ellipsoid's
     * radius of curvature along the direction of travel.
     */
    public double geoDist(double lon1, double lat1, double lon2, double lat2) {
        // Identical points return at once; otherwise h1 would be 0, and the division by
        // Math.sin(h1) below would be undefined.
        if ((lon1 == lon2) && (lat1 == lat2))
	    return 0;

        double a  = .017453;      // 1 градус в Радианах
        double e2 = 0.006739496742337; // Квадрат второго эксцентриситета
        double d1 = (lon1 - lon2) * a;
        double d2 = (lat1 - lat2) * a;
        double q  = (lat1 + lat2) / 2 * a;
        // Радиусы кривизны меридиана и первого вертикала
        double m  = 6.335151566466321E06 / Math.pow(1 - Math.pow(Math.sin(q), 2) * e2, 1.5);
        double n  = 6.378137E06 / Math.sqrt(1 - Math.sin(q) * Math.sin(q) * e2);

        // h2 and h1 are the haversine terms of the latitude and longitude differences, and h1 is
        // then replaced by the central angle in radians, 2*asin(sqrt(...)).
        double h2 = Math.pow((Math.sin(d2 / 2)), 2);
        double h1 = Math.pow((Math.sin(d1 / 2)), 2);
        h1 = Math.asin(Math.sqrt(h2 + Math.cos(a * lat2) * Math.cos(a * lat1) * h1)) * 2;

        // AC is the direction angle of the line between the points, from the spherical sine rule:
        // sin(AC) = cos(lat2)*sin(dLon)/sin(angle).
        double AC = Math.asin(Math.cos(a * lat2) * Math.sin(d1) / Math.sin(h1));
        // Euler's formula MN/(M sin²α + N cos²α) gives the radius of curvature in direction AC,
        // blending the meridian radius m and the prime-vertical radius n.
        double m1 = m * n / (m * Math.pow(Math.sin(AC), 2) + n * Math.pow(Math.cos(AC), 2));

        return h1 * m1;
    }



    /**
     * matches() requires the whole string to fit the pattern, so "\\d+" against "12a" is false; a
     * malformed pattern throws PatternSyntaxException.
     */
    public boolean checkRegExp(String reg_exp, String str) {
	Pattern pattern = Pattern.compile(reg_exp);
	Matcher matcher = pattern.matcher(str);
	return matcher.matches();
    }



    /**
     * True only when str is non-empty and every character appears in valid_chars; an empty str
     * returns false, and the loop stops at the first character that does not appear.
     */
    public boolean checkChars(String valid_chars, String str) {
	boolean ok = false;
	char[] toChar;

	toChar = str.toCharArray(); 
	if (toChar.length > 0)
	    for (char ch: toChar) {
		ok = valid_chars.indexOf(ch) != -1;
		if (!ok)break;
	    }

	return ok;
    }



    public long date2long() {
	return (new Date()).getTime();
    }



    /**
     * Locale.US keeps the day and month names in English whatever the device language, and the
     * zone is forced to GMT, so the output has the form "E, dd MMM yyyy HH:mm:ss GMT".
     */
    public String date2GMT(Date date) {
	DateFormat dateFormat_f = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.US);
	dateFormat_f.setTimeZone(TimeZone.getTimeZone("GMT"));
	return dateFormat_f.format(date) + " GMT";
    }



    /**
     * The date part follows the user's Android date format setting, and the time is always 24-hour
     * HH:mm:ss in the device's default time zone.
     */
    public String date2String(Date date) {
        CharSequence col = android.text.format.DateFormat.getDateFormat(myContext).format(date);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        return col + " " + time.format(date);
    }



    public String longDate2String(long longDate) {
	Date date = new Date(longDate);
        CharSequence col = android.text.format.DateFormat.getDateFormat(myContext).format(date);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        return col + " " + time.format(date);
    }



    /**
     * Like longDate2String, but the date part is dropped when the value falls on the same day as
     * now.
     */
    public String longDate2StringNow(long longDate) {
	Date now = new Date();
	Date date = new Date(longDate);
        CharSequence nowC = android.text.format.DateFormat.getDateFormat(myContext).format(now);
        CharSequence dateC = android.text.format.DateFormat.getDateFormat(myContext).format(date);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");

	// Same-day detection compares the two formatted date strings, so it follows the default time
	// zone and the user's date format.
	return (nowC.equals(dateC) ? "" : (dateC + " ")) + time.format(date);
    }



    /**
     * month is Calendar's zero-based value (0 = January); set() does not touch MILLISECOND, so the
     * result keeps the current time's milliseconds.
     */
    public Date calendar2date(int year, int month, int date, int hour, int min, int sec) {
	Calendar calendar = Calendar.getInstance();
	calendar.setTime(new Date());
	calendar.set(year, month, date, hour, min, sec);
	return calendar.getTime();
    }



    /**
     * code is a Calendar field constant such as Calendar.YEAR, read in the default time zone.
     */
    public int long4Part(long date, int code) {
	Calendar calendar = Calendar.getInstance();
	calendar.setTime(new Date(date));
	return calendar.get(code);
    }



    /**
     * month is zero-based; the day is set to 1 so that today's day of month (for example the 31st)
     * cannot roll the calendar into the next month before the maximum is read.
     */
    public int daysInMonth(int year, int month) {
	Calendar calendar = Calendar.getInstance();
	calendar.set(year, month, 1);
	return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }



    /**
     * True when the number contains '*' or '#'; '#' is searched only if no '*' is found.
     */
    public boolean isServicePhone(String phone) {
	int index = phone.indexOf('*');
	return (index < 0 ? phone.indexOf('#') : index) >= 0;
    }



    /**
     * Trims the text, keeps a leading '+' and strips every other non-digit, for example " +1 (23)
     * 45-67 " gives "+1234567"; an empty or blank input returns "".
     */
    public String clearPhone(String phone) {
	String _phone = phone.trim();
	
	if (_phone.length() > 0)
	    _phone = (_phone.charAt(0) == '+' ? "+" : "") + _phone.replaceAll("\\D", "");

	return _phone;
    }


    /**
     * A number passes when it has no '*' or '#' and has at least 7 characters after clearPhone,
     * where a leading '+' counts toward the 7.
     */
    public boolean isSMSPhone(String phone) {
	return (!isServicePhone(phone)) && (phone.length() > 0) && (clearPhone(phone).length() >= 7);
    }



    /**
     * True only when the telephony service exists and the SIM reports SIM_STATE_READY.
     */
    public boolean checkSIM() {
	TelephonyManager telephoneManager = (TelephonyManager)myContext.getSystemService(Context.TELEPHONY_SERVICE);
	return (telephoneManager != null) && (telephoneManager.getSimState() == TelephonyManager.SIM_STATE_READY);
    }



    /**
     * str_code true returns versionName, false returns versionCode as text; "" if the package
     * lookup fails.
     */
    public String getVersion(boolean str_code) {
	String ret = "";
	try {
	    PackageInfo pi;
	    pi = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0);
	    ret = str_code ? pi.versionName : String.valueOf(pi.versionCode);
	} catch (PackageManager.NameNotFoundException e) { }
	return ret;
    }



    /**
     * full returns the whole package name; otherwise only the part after the last dot.
     */
    public String getAppName(boolean full) {
	String ret = "";
	try {
	    PackageInfo pi;
	    pi = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0);
	    ret = pi.packageName;
	    if (!full) {
		Integer pos = ret.lastIndexOf('.');
		if (pos >= 0) ret = ret.substring(pos + 1);
	    }
	} catch (PackageManager.NameNotFoundException e) { }
	return ret;
    }



    public String getOSVersion(boolean str_code) {
	return str_code ? Build.VERSION.RELEASE : String.valueOf(Build.VERSION.SDK_INT);
    }



    /**
     * Falls back to Settings.Secure.ANDROID_ID when the telephony service is missing or its device
     * ID is null or empty.
     */
    public String getDeviceID() {
	TelephonyManager telephoneManager = (TelephonyManager)myContext.getSystemService(Context.TELEPHONY_SERVICE);
	String ret = (telephoneManager != null) ? telephoneManager.getDeviceId() : null;
	if ((ret == null) || (ret.length() == 0))
	    ret = Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	return ret;
    }



    /**
     * mode 0 reads the telephony device ID, 1 reads ANDROID_ID, and 2 builds "manufacturer model";
     * any other mode returns null.
     */
    public String getDeviceID(int mode) {
	String ret = null;
	switch (mode) {
	    case 0 :// IMEI
		TelephonyManager telephoneManager = (TelephonyManager)myContext.getSystemService(Context.TELEPHONY_SERVICE);
		ret = (telephoneManager != null) ? telephoneManager.getDeviceId() : null;
		break;
	    case 1 ://ANDROID_ID
		ret = Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		break;
	    case 2 ://Derived name
		ret = Build.MANUFACTURER + " " + Build.MODEL;
		break;
	}
	return ret;
    }



    public void showToast(int message, int mode) {
	String sMessage = myContext.getResources().getString(message);
	showToast(sMessage, mode);
    }



    /**
     * Any positive mode places the toast at the top, any negative mode at the bottom, and 0 in the
     * centre.
     */
    public void showToast(String message, int mode) {
	// mode : -1, 0, 1

	Toast toast = Toast.makeText(myContext, message, Toast.LENGTH_LONG);

	if (mode > 0)
	    toast.setGravity(Gravity.TOP, 0, 0);
	else {
	    if (mode < 0)
		toast.setGravity(Gravity.BOTTOM, 0, 0);
	    else
		toast.setGravity(Gravity.CENTER, 0, 0);
	}
	toast.show();
    }



    public String id2String(int id) {
	return myContext.getResources().getString(id);
    }



    /**
     * True while the active network is connected or still connecting; false when there is no
     * active network.
     */
    public boolean checkInternet() {
	ConnectivityManager cm =
	    (ConnectivityManager)myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo activeNetwork =
	    cm.getActiveNetworkInfo();

	return (
	    (activeNetwork != null) &&
	    activeNetwork.isConnectedOrConnecting()
	);

    }



    /**
     * Checks only the type of the active network, not its connection state; checkMobile below does
     * the same for TYPE_MOBILE.
     */
    public boolean checkWiFi() {
	ConnectivityManager cm =
	    (ConnectivityManager)myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo activeNetwork =
	    cm.getActiveNetworkInfo();

	return (
	    (activeNetwork != null) &&
	    (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
	);
    }



    public boolean checkMobile() {
	ConnectivityManager cm =
	    (ConnectivityManager)myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo activeNetwork =
	    cm.getActiveNetworkInfo();

	return (
	    (activeNetwork != null) &&
	    (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
	);
    }



    /**
     * Left-pads the decimal text with c up to len characters, for example (7, 3, '0') gives "007";
     * longer values are returned unchanged.
     */
    public String prefixInt(int value, int len, char c) {
	String ret = Integer.toString(value);
	while (ret.length() < len)
	    ret = c + ret;
	return ret;
    }



    /**
     * For each line that starts with key followed by a space, appends add at the end of that line,
     * placed before a final ';' or '.', unless the text from the line start up to the next ';' (or
     * '.') already contains split. An empty body or empty add returns body unchanged. Example:
     * body "A x;", key "A", add ",y", split "," gives "A x,y;".
     */
    public String addEndLines(String body, String key, String add, String split) {
	String ret     = body;
	String findKey = "\n" + key + " ";
	if (!((body.length() > 0) && (add.length() > 0)))return ret;

	// The leading "\n" lets a key on the very first line match findKey, which starts with a line
	// break.
	ret = "\n" + ret;
	int pos1 = 0;
	int pos2;
	while ((pos1 = ret.indexOf(findKey, pos1)) >= 0) {
	    pos2 = ret.indexOf("\n", pos1 + 1);
	    if (pos2 < 0) pos2 = ret.length();
	    // l is 1 when the line ends in ';' or '.', so that add is inserted before that final
	    // character.
	    Integer l = 0;
	    if ((ret.charAt(pos2 - 1) == ';') || (ret.charAt(pos2 - 1) == '.'))
		l = 1;

	    // The ';' search, with '.' as fallback, runs from the line start through the rest of the
	    // text, not only the current line.
	    int pos3 = ret.indexOf(';', pos1 + 1);
	    int pos4 = ret.indexOf('.', pos1 + 1);
	    if (pos3 != -1) pos4 = pos3;
	    String s1      = ret.substring(pos1, pos4);

	    Boolean isFind = s1.indexOf(split) >= 0;

	    if (!isFind)
		ret = ret.substring(0, pos2 - l) + add + ret.substring(pos2 - l);

	    // Continue searching from the end of the processed line
	    pos1 = pos2;
	}

	// Drops the line break added above.
	ret = ret.substring(1);
	return ret;
    }



    /**
     * Returns the text between the first begin and the next end after it, to the end of the string
     * when end is empty; for example ("a[b]c", "[", "]") gives "b". If source or begin is empty or
     * begin is absent, source comes back unchanged.
     */
    public String getInner(String source, String begin, String end) {
	String res = source;
	if ((source.length() > 0) && (begin.length() > 0)) {
	    int pos1 = 0;
	    int    pos2        = source.indexOf(begin, pos1);

	    if (pos2 >= 0) {
		pos1 = source.length();
		if (end.length() > 0) pos1 = source.indexOf(end, pos2);
		res  = source.substring(pos2 + begin.length(), pos1);
	    }
	}

	return res; 
    }



    /**
     * true gives the lowercase language code cut to at most two letters, false gives the
     * language's display name in the default locale.
     */
    public String getLanguage(boolean international_code) {
	String result;

	if (international_code) {
	    result = Locale.getDefault().getLanguage().toLowerCase();
	    if (result.length() > 2)
		result = result.substring(0,2);
	}
	else
	    result = Locale.getDefault().getDisplayLanguage();
	return result;
    }



    /**
     * An empty path returns false; with create, mkdirs also makes missing parent folders, and the
     * result reflects whether the folder exists afterwards.
     */
    public boolean existDir(String dirPath, boolean create) {
	boolean exists = false;

	if (dirPath.length() > 0) {
	    // Create directory, if need
	    File folder     = new File(dirPath);
	    if (create && !folder.exists()) folder.mkdirs();

	    // Check result
	    if (folder.exists()) exists = true;
	}

	return exists;
    }



    /**
     * Total size in bytes of all files below folder, counted recursively through subfolders; an
     * empty or missing path gives 0.
     */
    public Long folderSize(String folder) {
	Long size = 0L;

	if (folder.length() > 0)
	    if (existDir(folder, false)) {
		File folder2    = new File(folder);
		String fileList[] = (new File(folder2.getAbsolutePath())).list();
		for (int i = 0; i < fileList.length; i++) {
		    File f = new File(folder2.getAbsolutePath() + "/" + fileList[i]);
		        if (f.isFile())
			    size += f.length();
			else
			    size += folderSize(f.getAbsolutePath());
		}
	    }

	return size;
    }



    /**
     * Children are deleted before their folder because File.delete fails on a non-empty directory;
     * a missing path returns quietly, and delete results are ignored.
     */
    public void recursiveDelete(String dirPath) {
	File f = new File(dirPath);

	if (!f.exists())
	    return; //nothing to do

	if (f.isDirectory())
	    for (File c : f.listFiles()) {
		recursiveDelete(c.getAbsolutePath());
	    }

	f.delete();
    }



    /**
     * An asset exists if it can be opened; the stream is closed at once and any IOException means
     * false.
     */
    public boolean existAssets(String fname) {
	boolean result = false;
	InputStream ims = null;
	try {
	    ims = myContext.getAssets().open(fname);
	    ims.close();
	    result = true;
	} catch(IOException ex) {
	}

	return result;
    }



    /**
     * Reads the asset in a single read sized by available(), decoded with the platform's default
     * charset; returns "" on IOException.
     */
    public String getAssets(String fname) {
	String string = "";
	try {
	    InputStream stream = myContext.getAssets().open(fname);
	    int size = stream.available();
	    byte[] buffer = new byte[size];
	    stream.read(buffer);
	    stream.close();
	    string = new String(buffer);
	} catch (IOException e) {
	}

	return string;
    }



    public boolean fileExists(String path) {
 	File file = new File(path);
 	if (!file.exists()) return false;
 	return true;
    }



    /**
     * Writes content with the platform's default charset, replacing any existing file; returns
     * false on any IOException such as a missing parent folder, and the finally block closes the
     * stream on every path.
     */
    public boolean fileWrite(String file, String content) {
        FileOutputStream fos = null;
        try {
    	    File fi = new File(file);
    	    fos     = new FileOutputStream(fi);
    	    if (!fi.exists())fi.createNewFile();
    	    fos.write(content.getBytes());
    	    fos.flush();
    	    fos.close();
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
            }
        }
        
        return true;
    }
    
    
    
    /**
     * Returns 1 when external storage is mounted writable, 0 when mounted read-only, and -1 in
     * every other state.
     */
    public int externalStorageState() {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        
        if (!mExternalStorageAvailable) return -1;
        
        return mExternalStorageWriteable ? 1 : 0;
    }
    
    
    
    /**
     * false gives the external storage root, true gives the public DCIM folder.
     */
    public String externalDir(boolean public_read) {
	if (!public_read)
	    return Environment.getExternalStorageDirectory().getAbsolutePath();
	else
            return Environment.getExternalStoragePublicDirectory(
        	Environment.DIRECTORY_DCIM
            ).toString();
    }
    
    
    
    /**
     * Returns the app's external cache path, or a subfolder dirName inside it, which is created
     * with a single-level mkdir when missing; "" if creating it fails.
     */
    public String externalCacheDir(String dirName) {
	String dirPath = "";

	// Initialisation
	dirPath = myContext.getExternalCacheDir().getAbsolutePath();

	// Append directory, if need
	if ((dirName != null) && (dirName.length() > 0)) {
	    String folder = dirPath + "/" + dirName;
	    if (!fileExists(folder)) {
		File makeMe = new File(folder);
		try {
		    dirPath = makeMe.mkdir() ? folder : "";
		} catch (Exception e) {
		    dirPath = "";
		}
	    } else
		dirPath = folder;
	}

	return dirPath;
    }



    /**
     * Treats the APK as on external storage when its source path starts with the first path
     * segment of the external storage root, for example "/storage/emulated/0" is reduced to
     * "/storage/".
     */
    public boolean apkOnSD() {
	String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	String apkPath  = myContext.getApplicationInfo().publicSourceDir + "/";

	// # Remove canonical name path for external storage
	if (sdPath != null) {
	    int pos = sdPath.indexOf('/', 1);
	    if (pos > 0) sdPath = sdPath.substring(0, pos + 1);

	    // Compare
	    if (apkPath.substring(0, sdPath.length()).equals(sdPath))
		return true;
	}

	return false;
    }



    /**
     * The 16-byte digest becomes 32 lowercase hex characters, two per byte from its high and low
     * nibbles, so leading zeros are kept; the bytes come from the default charset, and null is
     * returned if MD5 is unavailable.
     */
    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(a[i] & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }



    /**
     * Returns the spinner dialog without showing it; the caller calls show().
     */
    public ProgressDialog builderProgress(Context context, String message) {
	ProgressDialog progress = new ProgressDialog(context);
	progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	progress.setMessage(message);

	return progress;
    }



    /**
     * Only the title (a string resource) and the message are set, with no buttons; the caller adds
     * them and shows the dialog.
     */
    public AlertDialog.Builder builderOk(Context context, int message, String type) {
	AlertDialog.Builder builder = new AlertDialog.Builder(context);

	builder.setTitle(message).
	    setMessage(type).
	    setCancelable(true);

	return builder;
    }



    /**
     * Shown at once; the OK button only closes it.
     */
    public void dialogOk(Context context, int id, String type) {
	AlertDialog.Builder builder = new AlertDialog.Builder(context);

	builder.setTitle(id).
	    setMessage(type).
	    setCancelable(true).
    	    setNegativeButton(
        	R.string.dialog_ok,
        	new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    		    }
    		}
	    );
	AlertDialog alert = builder.create();

	alert.show();
    }



    /**
     * After closing, the OK button starts intent from context when intent is not null.
     */
    public void dialogOk(Context context, int id, String type, Intent intent) {
	AlertDialog.Builder builder = new AlertDialog.Builder(context);

	builder.setTitle(id).
	    setMessage(type).
	    setCancelable(true).
    	    setNegativeButton(
        	R.string.dialog_ok,
        	new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    			if (intent != null)
    			    context.startActivity(intent);
    		    }
    		}
	    );
	AlertDialog alert = builder.create();

	alert.show();
    }



    /**
     * A repeat index of -1 plays the off/on pattern once.
     */
    public void vibrate(long[] pattern) {
	Vibrator vibrator = (Vibrator)myContext.getSystemService(Context.VIBRATOR_SERVICE);
	if (vibrator != null)
	    vibrator.vibrate(pattern, -1);
    }



    /**
     * toggleSoftInput switches the keyboard state; any exception, such as a missing input service,
     * is ignored.
     */
    public void visibleKBD(boolean visible) {
	try {
	    InputMethodManager imm = (InputMethodManager)myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (visible)
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    else
		imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
	} catch (Exception e) { };
    }



    /**
     * Returns defValue when value is null or empty.
     */
    public String strDefault(String value, String defValue) {
	return ((value != null) && (value.length() != 0)) ? value : defValue;
    }



    /**
     * Removes carriage returns and turns tabs and line feeds into spaces, for example "a\r\nb\tc"
     * gives "a b c".
     */
    public String text2line(String value) {
	String _value;
	_value = value.replaceAll("\r", "");
	_value = _value.replaceAll("\t", " ");
	_value = _value.replaceAll("\n", " ");
	return _value;
    }


    /**
     * Wraps value into at most pageMax lines of about lineLen characters, and marks a cut with
     * "…". The text is prefixed with pageL and ": " while wrapping, so the first line leaves room
     * for a label, and that prefix is removed before returning. A line break prefers a divider
     * found up to searchDivider characters back from the line limit.
     */
    public String strTrunc(String value, int searchDivider, int lineLen, int pageMax, String pageL) {
	String trunc;
	// step is the prefix length, cut off at the end.
	int step = 2 + pageL.length();

	trunc = pageL + ": " + value.trim() + "\n";
	// len is the prefixed text's length without its final line break, and later decides whether
	// "…" is added.
	int len = trunc.length() - 1;
	if (len > 0) {
	// Trunc lines
	    int lastPos = -1;
	    int pages = 1;
	    boolean add = false;
	    int pos;
	    // lastPos is always the index of the last line break placed (-1 at first), and pages
	    // counts the lines taken so far.
	    while ((pages <= pageMax) && (pos = trunc.indexOf('\n', lastPos + 1)) >= 0) {
		if (pos - lastPos > lineLen) {
		    int newPos = lastPos + 1 + lineLen;
		    // With lastPos -1 and lineLen 10, newPos is 10: a divider there gets the break
		    // inserted at 11, just after it; a divider found 3 back gets the break at 7, before
		    // that divider; if no divider is found within searchDivider, the break falls at 10.
		    if (isDivider(trunc.charAt(newPos)))
			lastPos = lastPos + 1;
		    else {
			// Find divider
			int count = -1;
			for (int i = newPos; i >= newPos - searchDivider; i--) {
			    char c = trunc.charAt(i);
			    count++;
			    if (isDivider(c)) {
				lastPos -= count;
				break;
			    }
			}
		    }
		    // lastPos ends on the inserted break, so the next search resumes right after it.
		    lastPos++;
		    lastPos = lastPos + lineLen;
		    trunc = trunc.substring(0, lastPos) + "\n" + trunc.substring(lastPos);
		    pages++;
		}
		else {
		    lastPos = pos;
		    pages++;
		}
	    }
    
	    // Is add len in end
	    if ((lastPos >= 0) && (pages > pageMax)) {
		String s0 = trunc.substring(0, lastPos + 1);
		add   = !(isDivider(s0.charAt(s0.length() - 1)));
		trunc = s0.substring(0, s0.length() - 1);
	    }
    
	    // Correct last line (trim)
	    trunc = trunc.replaceAll("\\s\\n", "\n");
	    // Together with the previous replacement, one whitespace character is removed on each side
	    // of every break, so lines do not start or end with the space they were split at.
	    trunc = trunc.replaceAll("\\n\\s", "\n");
	    if (trunc.charAt(trunc.length() - 1) == '\n')
		trunc = trunc.substring(0, trunc.length() - 1);
	    lastPos = trunc.lastIndexOf("\n", trunc.length());
	    int lineEnd = lastPos + lineLen;

	    // A last line longer than lineLen+1 characters is cut to lineLen+1 characters; if that
	    // leaves a non-divider at the end, one more character goes and add is set.
	    if (trunc.length() > lineEnd + 1) {
		int cut = lineEnd + 2;
		trunc = trunc.substring(0, cut > trunc.length() ? trunc.length() : cut);
		if (!(isDivider(trunc.charAt(trunc.length() - 1)))) {
		    trunc = trunc.substring(0, trunc.length() - 1);
		    add = true;
		}
	    }
	    // When add is set and a space lies within searchDivider of the line end, the text is cut
	    // back near that space; then "…" is appended if the length differs from len.
	    trunc = trunc.trim();
	    if (add) {
		int space = trunc.lastIndexOf(" ");
		if (space >= lineEnd - searchDivider)
		    trunc = trunc.substring(0, space - 1);
	    }
    
	    // Add len in end
	    if (trunc.length() != len)
		trunc = trunc + "…";
	}

	// Removes the pageL + ": " prefix added at the start.
	trunc = trunc.substring(step);

	return trunc;
    }



    /**
     * Spaces, tabs, line breaks, punctuation, quotes, math signs and brackets count as break
     * points; letters and digits never do.
     */
    public boolean isDivider(char chr) {
	return (chr == ' ')
		 || (chr == '.') || (chr == '?') || (chr == '!')
	         || (chr == ',') || (chr == ':') || (chr == ';')
	     || (chr == '"') || (chr == '\'')
	     || (chr == '-') || (chr == '+') || (chr == '*') || (chr == '/') || (chr == '\\')
	     || (chr == '#') || (chr == '%') || (chr == '^')
	     || (chr == '(') || (chr == ')') || (chr == '{') || (chr == '}') || (chr == '[') || (chr == ']')
	     || (chr == '\n') || (chr == '\r') || (chr == '\t');
    }
    
    
    
    /**
     * Posts a notification under notify_id, so a later call with the same id replaces it. Tapping
     * opens MainActivity with the id in the extra "notivy_id", and auto makes a tap dismiss it.
     * colors may be null or short, and missing entries are 0. The manager is returned so the
     * caller can cancel by id.
     */
    public NotificationManager setNotification(
	int notify_id,
	int visible, // Notification.VISIBILITY_PRIVATE, Notification.VISIBILITY_PUBLIC, Notification.VISIBILITY_SECRET
	int resource,
	String title,
	String message,
	boolean auto,
	long[] vibrate,
	int[] colors // light color, light on, light off
    ) {
	// Intent
	Intent notificationIntent = new Intent(myContext, MainActivity.class);
	notificationIntent.putExtra("notivy_id", notify_id);
	// The request code is notify_id, so each notification keeps its own PendingIntent and
	// "notivy_id" extra.
	PendingIntent contentIntent = PendingIntent.getActivity(
	    myContext,
	    notify_id,
	    notificationIntent,
	    PendingIntent.FLAG_UPDATE_CURRENT
	);

	// Parameters - Light
	int color0 = 0;
	int color1 = 0;
	int color2 = 0;
	if (colors != null) {
	    if (colors.length >= 1) color0 = colors[0]; 
	    if (colors.length >= 2) color1 = colors[1]; 
	    if (colors.length >= 3) color2 = colors[2]; 
	}



	// Notification object
	NotificationCompat.Builder builder = new NotificationCompat.Builder(myContext)
	    .setCategory(Notification.CATEGORY_MESSAGE)
	    .setContentTitle(title)
	    .setContentText(message)
	    .setSmallIcon(resource)
	    .setAutoCancel(auto)
	    .setVibrate(vibrate)
	    .setLights(color0, color1, color2)
	    .setContentIntent(contentIntent)
	    .setVisibility(visible);
	Notification notification = builder.build();

	// Notify
	NotificationManager notificationManager = (NotificationManager)myContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notify_id, notification);

	return notificationManager;
    }



    /**
     * x % 1 keeps the sign of x, so the result truncates toward zero: 2.7 gives 2.0 and -2.7 gives
     * -2.0.
     */
    public double trunc(double x) {
	return x - x % 1;
    }



    /**
     * Puts the value on the clipboard as plain text through the android.text ClipboardManager.
     */
    public void toClipboard(String value) {
	ClipboardManager clipboard = (ClipboardManager)myContext.getSystemService(Context.CLIPBOARD_SERVICE);
	clipboard.setText(value);
    }



    public int boolean2int(boolean value) {
	return value ? 1 : 0;
    }



    /**
     * Only 1 maps to true; 0, 2 and negatives are false.
     */
    public boolean int2boolean(int value) {
	return value == 1;
    }
}
