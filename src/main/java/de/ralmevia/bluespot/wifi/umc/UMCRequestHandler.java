/*
 * Sends requests to the UMC web API through one shared asynchronous HTTP client. Each URL is a
 * fixed base plus the command name. Before posting, umcApiPost adds fields to the caller's
 * parameters depending on the command, while get and post take full URLs. An instance must be
 * built before any static call, because only the constructor creates the shared client.
 */
package de.ralmevia.bluespot.wifi.umc;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.ralmevia.bluespot.wifi.ui.Utils;

public class UMCRequestHandler {
	/**
	 * Read once when the class loads, so a later change of language does not reach requests.
	 */
	private static final String LANGUAGE = Utils.getLanguage();
	private static final int APP_ID = 1;
	private static final int API_VERSION = 3;
    /**
     * Shared by all calls and replaced by every new instance, which also drops any timeout set on
     * the old client.
     */
    private static AsyncHttpClient client;
    private final String TAG = UMCRequestHandler.class.getSimpleName();
    private boolean useLog = true;
    private static final String apiURL_WALL = "https://api.example/umc/_api/";
    private static final String API_BASE_URL = apiURL_WALL;
    
    public UMCRequestHandler(Context context) {
    	client = new AsyncHttpClient();
	}

    /**
     * Applies to the shared client, so every later request from any caller uses it.
     */
    public void setTimeout(int timeInMilliseconds) 
    {
	  client.setTimeout(timeInMilliseconds);
    }
    
    public static void umcApiGet(String command, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getCompleteApiCallUrl(command), params, responseHandler);
    }

    /**
     * Adds fields to the given params in place, so params must not be null. For example, activate
     * gets api, ip, mm, devicetoken, appid, lang and os; deactivate gets api and ip; acceptagb and
     * appconfig get only api. An unlisted command is posted unchanged.
     */
    public static void umcApiPost(String command, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    	if (command.equals("activate")
    			|| command.equals("register") 
    			|| command.equals("deactivate")
    			|| command.equals("acceptagb")
    			|| command.equals("content")
    			|| command.equals("bluespotloc")
    			|| command.equals("appconfig") ) {
    		params.put("api", String.valueOf(API_VERSION));    		
    	}  	
    	if (command.equals("activate")
    		|| command.equals("register")
    		|| command.equals("deactivate")) {
    		params.put("ip", WallWifi.getInstance().getWifiManager().getCurrentIpAddress());      		
    	} 
    	if (command.equals("activate")
    		|| command.equals("register")) {
    		// mm is the MD5 of the MAC address with its colons removed.
    		params.put("mm", Utils.MD5(WallWifi.getInstance().getWifiManager().getMacAddressWithoutColon()));   
    		params.put("devicetoken", WallWifi.getInstance().getPersistentData().getC2dmRegistrationId());    		
    	}
    	if (command.equals("activate")
    		|| command.equals("register")
    		|| command.equals("content")
    		|| command.equals("bluespotloc")) {
    		params.put("appid", String.valueOf(APP_ID));    			   
    		params.put("lang", LANGUAGE);    			    
    		params.put("os", "android"); 
    	}
        client.post(getCompleteApiCallUrl(command), params, responseHandler);
    }
    
    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(url, params, responseHandler);
    }

    /**
     * Plain concatenation: the command "activate" is appended directly to the base path.
     */
    private static String getCompleteApiCallUrl(String command) {
        return API_BASE_URL + command;
    }
}
