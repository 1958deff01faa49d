/*
 * A static helper whose only state is the context. isConnected throws NullPointerException if
 * setContext has not run first.
 */
package com.evrodex.moreandmore.vgz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks Android's ConnectivityManager whether the device has a network now. The cache service
 * hands it the application context when it is created.
 */
public final class ConnectivityChecker {
	private static Context context;

	private ConnectivityChecker() {
	}

	static void setContext(Context applicationContext) {
		// Holding an application context keeps no activity or service alive past its life.
		context = applicationContext;
	}

	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info!=null && info.isConnected();
	}
}
