/*
 * Reads the active network from ConnectivityManager to report its type and whether a mobile wap
 * access point with a system proxy is in use. The proxy host and port come from android.net.Proxy.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

/**
 * 网络连接信息
 */
public class HttpMachine {
	/**
	 * 当前是否为wap接入点（cmwap/uniwap/ctwap等），需要经代理连接
	 */
	public static boolean isCWWAPConnect(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		String extra = info.getExtraInfo();
		// Example: a mobile network whose extra info is "CMWAP" lower-cases to "cmwap" and
		// contains "wap". It still counts only if Proxy reports a host.
		return extra != null && extra.toLowerCase().contains("wap") && getProxyHost(context) != null;
	}

	/**
	 * @return ConnectivityManager的网络类型，1为Wi-Fi，无网络时为-1
	 */
	public static int getNetWorkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info == null ? -1 : info.getType();
	}

	public static String getProxyHost(Context context) {
		return Proxy.getHost(context);
	}

	public static int getProxyPort(Context context) {
		return Proxy.getPort(context);
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
