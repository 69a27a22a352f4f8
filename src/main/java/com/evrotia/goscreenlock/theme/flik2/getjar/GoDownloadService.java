/*
 * Downloads APK files in the background and hands each finished file to the system package
 * installer view. onStartCommand reads a URL and file name from the Intent, increments
 * mDownloadCount and starts a DownloadRunnable thread. That runnable saves the response under
 * DOWNLOAD_PATH, updates a status-bar notification as it goes, then posts DOWNLOAD_COMPLETE or
 * DOWNLOAD_FAIL to mHandler. The handler swaps the progress notification for a final one, opens
 * the file on success, and decrements the shared counter, stopping the service and its process
 * when the last download ends. The notification manager must be set before any runnable is
 * constructed.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/****************************************************************************
          * 下载更新服务
          ****************************************************************************/
public class GoDownloadService extends Service {
	/** Code 对应值 */
	private static  final int DOWNLOAD_COMPLETE = 0;
	private static  final int DOWNLOAD_FAIL = 1;
	
	/**定义下载路径 */
	private static final String DOWNLOAD_PATH = 
		Environment.getExternalStorageDirectory() + "/GoLocker/download/";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Assigned in onStartCommand just before a DownloadRunnable is created; the runnable's
	 * constructor and the handler both call it, so building a runnable earlier would hit null.
	 */
	private NotificationManager mUpdateNotificationManager = null;
	/** 正在进行的下载数 */
	private int mDownloadCount = 0;
	@Override
	public void onCreate() {
		super.onCreate();
		
		/**创建SD卡文件夹 */
		createDownloadPath();
	}

	/**
	 * A failed mkdirs is only logged; the later createNewFile then throws inside run, and that
	 * download is reported as DOWNLOAD_FAIL.
	 */
	private void createDownloadPath() {
		try {
			File destDir = new File(DOWNLOAD_PATH); 
			
			if(destDir != null && !destDir.exists()){
				destDir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent starts nothing and leaves the counter unchanged.
		if (null == intent) {
			return super.onStartCommand(intent, flags, startId);
		}
		
		boolean isInstallGoLocker = intent.getBooleanExtra(PublicDefine.INSTALL_GOLOCKER, false);
		if (!isInstallGoLocker) {	
			mUpdateNotificationManager = 
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			
			/** 获取Intent传过来的相应值 */
			String downloadUrl = intent.getStringExtra(PublicDefine.DOWNLOAD_URL_KEY);
			String downloadFileName = intent.getStringExtra(PublicDefine.DOWNLOAD_FILENAME_KEY);
			
			/**
			 *  判断传入Url/文件名称是否有效
			 */
			if(null != downloadUrl && !"".equals(downloadUrl.trim())){
				// Both the URL and the name must be non-blank; otherwise the request is dropped
				// without a notification and without touching mDownloadCount.
				if(null != downloadFileName && !"".equals(downloadFileName.trim())){
					
					/**开启线程进行下载 */
					mDownloadCount++;
					// The counter is raised before the thread starts, so the handler's decrement
					// for this download can never run first.
					new Thread(new DownloadRunnable(downloadUrl, downloadFileName)).start();
				}
			}
		}
		else {
			// The install branch hands off to DownLoadGLManager and does not change
			// mDownloadCount.
			new DownLoadGLManager(getApplicationContext()).installGOLocker();
		}
		
		/**返回父类onStartCommand */
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Created without a Looper, so it is bound to the thread that builds the service; every
	 * message from the worker threads is handled there, and mDownloadCount is only touched on that
	 * thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			/** 取得对应码 */
			int code = msg.what;
			DownloadRunnable downloadRunnable = (DownloadRunnable)msg.obj;
			if(null != downloadRunnable){
			/** 根据code进行操作 **/
				switch (code) {
					//下载完成
					case DOWNLOAD_COMPLETE:
						/** 提示消息重置 */
						Intent i = new Intent();
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setAction(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.fromFile(downloadRunnable.mDownloadFile),    
								"application/vnd.android.package-archive");
						
						//在Activity之外启动Activity必须加上FLAG_ACTIVITY_NEW_TASK标志
						PendingIntent updatePendingIntent = 
							PendingIntent.getActivity(getApplicationContext(), 0, i, 0);
						// The progress notification and the final one share mNotifyId, so
						// cancelling first and then notifying replaces the ongoing entry with one
						// that clears itself when tapped.
						mUpdateNotificationManager.cancel(downloadRunnable.mNotifyId);
						
						Notification updateNotification = new Notification(R.drawable.icon, "", 
								System.currentTimeMillis());
						updateNotification.setLatestEventInfo(
								GoDownloadService.this, 
								downloadRunnable.mDownloadFileName, 
								getResources().getString(
										R.string.server_download_finish), 
										updatePendingIntent);
						updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						/** 更新通知状态栏*/
						mUpdateNotificationManager.notify(downloadRunnable.mNotifyId, 
								updateNotification);
						// Besides leaving the notification for later, the installer view is opened
						// right away.
						openFile(downloadRunnable.mDownloadFile);
						break;
						
					//下载失败
					case DOWNLOAD_FAIL:
						/** 通知状态栏更新 **/
						mUpdateNotificationManager.cancel(downloadRunnable.mNotifyId);
						
						updateNotification = new Notification(R.drawable.icon, "", 
								System.currentTimeMillis());
						// The failure notification reuses the pending intent that wraps an empty
						// Intent, so tapping it only dismisses it.
						updateNotification.setLatestEventInfo(
								GoDownloadService.this, 
								downloadRunnable.mDownloadFileName, 
								getResources().getString(R.string.server_download_fail), 
								downloadRunnable.mUpdatePendingIntent);
						updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						
						/** 更新通知状态栏*/
						mUpdateNotificationManager.notify(downloadRunnable.mNotifyId, 
								updateNotification);
						break;
					}
					
					/** 最后一个下载结束后才停止服务 */
					if (--mDownloadCount == 0) {
						// For example, two downloads raise the count to 2; the first to finish
						// leaves 1 and the service keeps running; the second brings it to 0, and
						// the service stops and its process is killed.
						GoDownloadService.this.stopSelf();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}
			
		}
		
		// Builds the same view intent as the completion notification; FLAG_ACTIVITY_NEW_TASK is
		// needed because the activity is started from a service.
		private void openFile(File file) {
			Intent i=new Intent();   
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(file),    
			  "application/vnd.android.package-archive");  
			startActivity(i);
		}
	};
	
	/**
	 * One download job: it holds its own notification, id and target file, runs on a separate
	 * thread, and ends by posting itself to mHandler.
	 */
	private class DownloadRunnable implements Runnable{
		/** 下载Url/文件名称/通知标识零时变量 */
		String mDownloadUrl = null;
		String mDownloadFileName = null;
		File mDownloadFile = null;
		/**
		 * Taken from the clock when the runnable is built and cast to int. It identifies this
		 * job's notification and is the suffix for fallback file names; two jobs built in the same
		 * millisecond share it.
		 */
		int mNotifyId = (int)SystemClock.elapsedRealtime();
		
		Notification mUpdateNotification = null;
		Intent mUpdateIntent = null;
		PendingIntent mUpdatePendingIntent = null;
		
		/**下载实体类构造函数 */
		public DownloadRunnable(String downloadUrl, String downloadFileName) {
			mDownloadUrl = downloadUrl;
			mDownloadFileName = downloadFileName;
			mUpdateIntent = new Intent();
			// Placeholder pending intent around an empty Intent, used as the tap action for the
			// progress and failure notifications.
			mUpdatePendingIntent = PendingIntent.getActivity(GoDownloadService.this, 0, mUpdateIntent, 0);
			
			//创建新的Notification
			String downloadActiveString = GoDownloadService.this.getResources().getString(R.string.server_begin_download);
			// The ongoing flag set below keeps the progress entry from being swiped away while the
			// download runs.
			mUpdateNotification = new Notification(R.drawable.icon, downloadActiveString,
					System.currentTimeMillis());
			//为Notification设置属性
			mUpdateNotification.setLatestEventInfo(GoDownloadService.this, mDownloadFileName,
					"0%", mUpdatePendingIntent);
			//Notification设置FLAG
			mUpdateNotification.flags = Notification.FLAG_ONGOING_EVENT;
			//将下载任务添加到任务栏中
			mUpdateNotificationManager.notify(mNotifyId, mUpdateNotification);
		}
		
		@Override
		public void run() {
			/** 消息对象 */
            Message msg = mHandler.obtainMessage();
            // The handler reads the file, display name and notification id back from this object.
            msg.obj = this;
			try {
				/** 创建下载文件，已存在则删除后重新创建 */
				mDownloadFile = resolveDownloadFile(mDownloadFileName + ".apk");

				/**文件不存在则创建 */
				if(!mDownloadFile.exists()) {
					mDownloadFile.createNewFile();
				} else {
					/**文件已经存在则删除文件 */
					try {
						/**删除文件失败则重新定义文件名称 */
						if(!mDownloadFile.delete()) {
							// When the old file cannot be deleted, the notification id is
							// appended: name "Theme" with id 123456 becomes "Theme123456.apk".
							mDownloadFile = resolveDownloadFile(mDownloadFileName + mNotifyId + ".apk");
						}
						mDownloadFile.createNewFile();
					} catch (SecurityException e) {
						//防止文件不能删除
						e.printStackTrace();
						mDownloadFile = resolveDownloadFile(mDownloadFileName + mNotifyId + ".apk");
						mDownloadFile.createNewFile();
					}
				}
				long downloadSize = downloadFile(mDownloadUrl, mDownloadFile);
				// A response that writes zero bytes counts as a failure.
				if (downloadSize > 0) {
					//下载成功
					msg.what = DOWNLOAD_COMPLETE;
					mHandler.sendMessage(msg);
				} else {
					//下载内容为空，按失败处理
					msg.what = DOWNLOAD_FAIL;
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Any exception, whether a bad name, an I/O error or a non-200 status, ends here.
				// Every run therefore posts exactly one message, and the handler's decrement
				// always happens.
				e.printStackTrace();
				//下载失败
				msg.what = DOWNLOAD_FAIL;
				mHandler.sendMessage(msg);
			}
		}
		
		/**
		 * Rejects names whose canonical path leaves DOWNLOAD_PATH: "../x.apk" resolves outside the
		 * folder and throws IOException, which run reports as a failure.
		 */
		private File resolveDownloadFile(String name) throws IOException {
			File file = new File(DOWNLOAD_PATH, name);
			String basePath = new File(DOWNLOAD_PATH).getCanonicalPath();
			if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
				throw new IOException("Invalid download file name: " + name);
			}
			return file;
		}
		
		 /**
       * 下载更新文件
       * @param url 下载链接
       * @param saveFile 保存文件
       * @return 下载文件大小
       * @throws Exception
       */
      private long downloadFile(String url, File saveFile) throws Exception {
          // 下载函数
          long downloadSize = 0;
          HttpURLConnection connection = null;
          InputStream is = null;
          FileOutputStream fos = null;
          int notifySize = 0;
          
          try {
              URL downloadUrl = new URL(url);
              
              // 如果现在的网络是wap则加上代理信息
      		if (HttpMachine.isCWWAPConnect(getApplicationContext())
    				&& HttpMachine.getNetWorkType(getApplicationContext()) != ConnectivityManager.TYPE_WIFI) {
      			// When HttpMachine.isCWWAPConnect is true and the network is not Wi-Fi, the
      			// request goes through the HTTP proxy HttpMachine reports, with 60-second timeouts
      			// instead of 45.
      			String proxyHost = HttpMachine.getProxyHost(getApplicationContext());
      			int proxyPort = HttpMachine.getProxyPort(getApplicationContext());

      			connection = (HttpURLConnection) downloadUrl
      					.openConnection(new Proxy(Proxy.Type.HTTP,
      							new InetSocketAddress(proxyHost, proxyPort)));
      			connection.setConnectTimeout(60000);
      			connection.setReadTimeout(60000);
      			connection.setChunkedStreamingMode(4096);
      		} else {
      			connection = (HttpURLConnection) downloadUrl.openConnection();
      			connection.setConnectTimeout(45000);
      			connection.setReadTimeout(45000);
      		}

              connection.setDoInput(true);
              // Any final status other than 200 throws, so nothing is written and run reports a
              // failure.
              if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                  throw new Exception("fail!");
              }
              is = connection.getInputStream();
              int fileSize = connection.getContentLength(); //根据响应获取文件大小
              String downloadingTips = GoDownloadService.this.getResources().getString(R.string.server_downloading);
              byte[] buffer = new byte[4096];
              int readSize = 0;
              
              /** 创建输出流对象 */
              fos = new FileOutputStream(saveFile, false);
              while((readSize = is.read(buffer)) > 0) {
            	fos.write(buffer, 0, readSize);
                downloadSize += readSize;
                int percent = (int) (downloadSize * 100 / fileSize);
                // notifySize is the next 5% step. Starting at 0, a chunk reaching 1% updates the
                // notification and sets it to 5; the next update comes at 6%, then 11%, so the
                // notification changes about once per 5%.
                if(percent > notifySize || notifySize >= 100)
                {
                    notifySize+=5; //为减少通知的次数，进度每增加百分之五才更新一次
                    //设置进度
                    mUpdateNotification.setLatestEventInfo(GoDownloadService.this, 
                    		downloadingTips + " - " + mDownloadFileName, 
                    		percent + "%", 
                    		mUpdatePendingIntent);
                    //更新通知栏
                    mUpdateNotificationManager.notify(mNotifyId, mUpdateNotification);
                }
              }
          } catch(Exception e) {
        	  e.printStackTrace();
              // Rethrown after logging so that run sends DOWNLOAD_FAIL.
              throw e;
          } finally {
              // The finally block disconnects before closing the streams, on success and on
              // failure alike.
              if(connection != null) {
                  connection.disconnect();
              }
              /** 关闭流 */
              if(null != is){
            	  is.close();
              }
              if(null != fos){
            	  fos.close();
              }
          }
          return downloadSize;
      }
	}
}
