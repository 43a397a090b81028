/*
 * Holds one request's details and its outcome in public mutable fields: the caller's address,
 * browser and language, a method string that defaults to "GET", and a timestamp text. The
 * constructors fill the request fields, and SetResult later fills code, error and result together.
 */
package net.telsavel.electricmeter;

import java.net.URLEncoder;
import java.util.Date;

public class ConnResult {
    public String method     = "GET";
    public String address    = "";
    public String browser    = "";
    public String language   = "";
    public String date       = "";
    public int code      = 0;
    public String error      = "";
    public String result     = "";
    public String part       = "";
    public String oper       = "";
    public String data       = "";
    public String item       = "";

    ConnResult(String _address, String _browser, String _language) {
	address  = _address;
	browser  = _browser;
	language = _language;
	// Both constructors stamp date when the object is built, using the GMT text from
	// MyService.myFunctions.date2GMT, not when a result is set.
	date     = MyService.myFunctions.date2GMT(new Date());
    }


    ConnResult(String _address, String _browser, String _language, String _method) {
	address  = _address;
	browser  = _browser;
	language = _language;
	method   = _method;
	date     = MyService.myFunctions.date2GMT(new Date());
    }


    public void SetResult(Integer _code, String _error, String _result) {
	code   = _code;
	error  = _error;
	result = _result;
    }


    public String getParam(Integer pos) {
	try {URLEncoder.encode(data, "UTF-8");} catch (Exception e) {};
	return "";
    }
}
