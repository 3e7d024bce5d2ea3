/*
 * Reports whether the device has a connected network by asking the system connectivity service for
 * its active network.
 */
package com.cydanor.myphoto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public final class ConnectionChecker {
	private final Context context;

	public ConnectionChecker(Context context){
		this.context = context;
	}

	public final boolean isConnectingToInternet(){
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Having no connectivity service counts as offline, and so does having no active network.
		if(connectivity == null){
			return false;
		}
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
