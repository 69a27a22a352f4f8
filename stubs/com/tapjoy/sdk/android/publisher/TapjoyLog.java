// Stand-in for the Tapjoy SDK's log switch.
package com.tapjoy.sdk.android.publisher;

public class TapjoyLog {
	static boolean sLogging;

	public static void enableLogging(boolean enable) {
		sLogging = enable;
	}
}
