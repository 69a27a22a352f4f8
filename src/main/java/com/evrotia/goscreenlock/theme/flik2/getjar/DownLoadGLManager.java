/*
 * Hands the GO Locker installer download to GoDownloadService by starting it with the fixed URL
 * and a file name from the string resources. installGOLocker only sends the intent, and the
 * download runs in that service.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import android.content.Context;
import android.content.Intent;

/**
 * 一键安装GO锁屏：经GoDownloadService下载GO锁屏安装包
 */
public class DownLoadGLManager {
	/**
	 * GO锁屏安装包的下载地址（与统计服务器同一主机）
	 */
	public static final String GOLOCKER_DOWNLOAD_URL = "http://api.example/gostore/download/GOLocker.apk";

	private Context mContext = null;

	public DownLoadGLManager(Context context) {
		mContext = context;
	}

	public void installGOLocker() {
		Intent intent = new Intent(mContext, GoDownloadService.class);
		intent.putExtra(PublicDefine.DOWNLOAD_URL_KEY, GOLOCKER_DOWNLOAD_URL);
		intent.putExtra(PublicDefine.DOWNLOAD_FILENAME_KEY,
				mContext.getString(R.string.server_download_file_name));
		mContext.startService(intent);
	}
}
