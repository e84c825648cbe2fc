/*
 * Tells whether an active network is connected, using the static context. That context must be set
 * before isAvailable is called, or the call throws NullPointerException.
 */
package com.zalnolin.music2018;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
	static Context context;
	public static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
