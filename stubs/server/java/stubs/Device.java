/*
 * Stand-in for the phone's network state in Robolectric runs: Robolectric's default networks (mobile
 * connected, Wi-Fi not) carry no type name, which the app's connection checks read. This names them.
 */
package stubs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.util.ReflectionHelpers;

public class Device {

	public static void nameNetworks(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : manager.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName",
					info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
	}
}
