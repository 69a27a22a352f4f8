// Stand-in for the GetJar SDK: the app id, the caller's context and the receiver of GetJar's answers.
package com.getjar.sdk;

import android.content.Context;
import android.os.ResultReceiver;

public class GetJarContext {
	final String mAppId;
	final Context mContext;
	final ResultReceiver mReceiver;

	GetJarContext(String appId, Context context, ResultReceiver receiver) {
		mAppId = appId;
		mContext = context;
		mReceiver = receiver;
	}
}
