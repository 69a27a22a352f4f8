// Stand-in for the GetJar SDK (an outside payment service): it answers unpaid.
package com.getjar.sdk;

import android.content.Context;
import android.os.ResultReceiver;

public class GetJarManager {
	public static GetJarContext createContext(String appId, Context context, ResultReceiver receiver)
			throws InterruptedException {
		return new GetJarContext(appId, context, receiver);
	}
}
