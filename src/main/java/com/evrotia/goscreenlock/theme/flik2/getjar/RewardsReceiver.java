/*
 * Receives GetJar SDK purchase results and reports purchase activity to a price server. A
 * PurchaseSucceededResponse uploads a success record, sets the "purchased" preference and writes
 * encrypted marker files under GoTheme on the SD card. A CloseResponse broadcasts "close" and,
 * after a success, shows a tip dialog or finishes the activity. The upload methods build a
 * "||"-separated record, encrypt it with CryptTool and POST it on a new thread. The JSON reply
 * fills the public price and pay-type fields. After a dialog click the handler gets an empty
 * message, and the Context must be a DialogActivity for the close handling.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.format.Time;
import android.util.Log;

import com.getjar.sdk.response.BlacklistedResponse;
import com.getjar.sdk.response.CloseResponse;
import com.getjar.sdk.response.PurchaseSucceededResponse;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 具体支付页面弹出管理
 * 
 *
 */
public class RewardsReceiver extends ResultReceiver{

	
	//统计点击
	private static final int STATISTICS_CLICK_TYPE_FOR_DIALOG = 0;
	public static final int STATISTICS_CLICK_TYPE_FOR_GETJAR = 1;
	public static final int STATISTICS_CLICK_TYPE_FOR_APPBILLING = 2;
	private static final int STATISTICS_CLICK_TYPE_FOR_TAPJOY = 3;
	private static final int STATISTICS_CLICK_TYPE_FOR_SPONSORPAY = 4;
	//统计状态
	public static final int STATISTICS_STATUS_FOR_NOT_PURCHASED = 0;
	public static final int STATISTICS_STATUS_FOR_PURCHASE_SUCCESSED = 1;
	private static final String STATISTICS_DATA_ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";
	public static final String DIR = "GoTheme";
	public static final String FILENAME = "halfprice.txt";
	public static final int HALFPRICE = 0;
	public static final int PAID = 1;
	public static final int ORDERS = 2;

	private Context mContext = null;
	private SharedPreferences mSharedPrefs = null;
	/**
	 * Set only by uploadClickDialog and used as the first record field; before that call
	 * StringBuffer.append writes it as "null".
	 */
	public String mImei = null;
	
	private String URL1 = "http://203.0.113.64:8081/gostore/webcontent/function/GetjarPrice.jsp?aid=";
	private String URL2 = "http://192.168.215.121:8080/gostore/webcontent/function/GetjarPrice.jsp?aid=";
	private String URL = "http://api.example/gostore/webcontent/function/GetjarPrice.jsp?aid=";

	private static final String STATISTICS_DATA_CODE = "UTF-8";
	private static final String GET_JAR_RESPONSE = "com.evrotia.goscreenlock.action.getJarResponse";
	/**
	 * Filled by sendData from the reply keys source, price, relaprice and pricetouse; mSource
	 * falls back to 1 when those keys fail to parse.
	 */
	public int mSource = 1;
	public int mPriceFromServer = 0;
	public int mRelaprice = 0;
	public int mPricetouse = 0;
	/**
	 * Sent as the price of the success upload; nothing in this class assigns it, so -1 is sent
	 * unless a caller sets this public field.
	 */
	public int mFinalPrice = -1;
	private String mAndroidId = null;
	public String sPAIDFILE = null;
	private boolean mIsSuccess = false;
	/**
	 * Keeps the post-success dialog path to one run per receiver, even when several CloseResponses
	 * arrive.
	 */
	private boolean mIsToDialog = false;
	/**
	 * Replaced by the server's paytypes; restored to "4#1" after a dialog click when neither the
	 * server nor the SD cache gives a value.
	 */
	public String mPayTypes = "4#1";
	private boolean mIsGetPayTypeFromSD = false;
	/**
	 * Written by sendDataToServer before sendData runs; it sets the timeout and decides whether
	 * the pay types are cached or recovered.
	 */
	private int mClickType = -1;
	public String ORDER_STYLE = "orderstyle.txt";
	private Handler mHandler = null;
	
	public RewardsReceiver(Handler handler, Context context, String androidId) {
		super(handler);
		mHandler = handler;
		mContext = context;
		mAndroidId = androidId;
		// Name of the paid-marker file, for example "<package>.txt".
		sPAIDFILE = mContext.getPackageName() + ".txt";
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {

		// Every value in the bundle is checked by type, so resultData must not be null.
		for (String key : resultData.keySet()) {
			Object value = resultData.get(key);

			if(value instanceof PurchaseSucceededResponse) {
				Log.i("TEST", "PurchaseSucceededResponse" + mFinalPrice);
				mIsSuccess = true;
		    	// The upload runs on its own thread, while the preference and the file writes
		    	// below run on the receiver's thread.
		    	uploadStatisticsData(STATISTICS_CLICK_TYPE_FOR_GETJAR, STATISTICS_STATUS_FOR_PURCHASE_SUCCESSED, mFinalPrice);
				updateKey(true);
				saveToSDcard(HALFPRICE);
				saveToSDcard(PAID);
			} else if(value instanceof BlacklistedResponse) {
				Log.i("TEST", "BlacklistedResponse");
			} else if(value instanceof CloseResponse) {
				Log.i("TEST", "CloseResponse : " + mIsSuccess);
				sendBroadcastResponse("close");
				// Reached only after a success was seen in this or an earlier result.
				if (mIsSuccess && !mIsToDialog) {
					mIsToDialog = true;
					// Without an SD card saveToSDcard wrote nothing, so success is broadcast and
					// the activity closes instead of showing the tip.
					if (FileUtil.isSDCardAvaiable()) {
						((DialogActivity)mContext).oneButtonShowMessageForTipsDialog();
					} else {
						sendBroadcastResponse("success");
						((DialogActivity)mContext).finish();
					}
				}
			}
		}
	}
	
	public void sendBroadcastResponse() {
		sendBroadcastResponse("success");
	}
	
	private void sendBroadcastResponse(String response) {
		// Receivers read the "state" extra, which is either "close" or "success".
		Intent responseIntent = new Intent(GET_JAR_RESPONSE);
		responseIntent.putExtra("state", response);
		mContext.sendBroadcast(responseIntent);
	}

	/**
	 * 数据更新
	 * @param purchased 是否已经完成了一次肯定的购买
	 */
	public void updateKey(boolean purchased) {
		// The preferences file is named after the package, and commit writes it before returning.
		mSharedPrefs = mContext.getSharedPreferences(mContext.getPackageName(),
				Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		editor.putBoolean("purchased", purchased);
		editor.commit();
	}
	
	/**
	 * 
	 * dialog的点击
	 * 
	 * 
	 */
	public void uploadClickDialog(String imei, int price) {
		this.mImei = imei;
		PayId.IMEI = imei;
    	// Sends click type 0 as not purchased; when the upload ends, sendDataToServer posts
    	// message 0 to the handler.
    	uploadStatisticsData(STATISTICS_CLICK_TYPE_FOR_DIALOG, STATISTICS_STATUS_FOR_NOT_PURCHASED, price);
	}
	
	/**
	 * Each call starts a new thread, so the order in which uploads finish is not fixed.
	 */
	private void uploadStatisticsData(final int clickType, final int paidSucessed, final int price) {
		new Thread(new Runnable() {
			public void run() {
				sendDataToServer(clickType, paidSucessed, price);
			}
		}).start();
	}
	
    /**
     * Blocks on the network. The handler message after a dialog click is sent even if the request
     * failed, because sendData catches every exception.
     */
    public void sendDataToServer(int clickType, int paidSucessed, int price) {
    	mClickType = clickType;
    	String data = createData(clickType, paidSucessed, price);
    	Log.i("TEST", "data:" + data);
    	String encryptData = getStatisticsAppsInfoData(data);
    	sendData(encryptData);
    	if (clickType == STATISTICS_CLICK_TYPE_FOR_DIALOG) {
	    	mHandler.sendEmptyMessage(0);
    	}
	}
	
	/**
	 * Twelve fields, for example imei "123", click 1, status 1, price 50 gives
	 * "123||<country>||<package>||1||1||-1||-1||-1||-1||-1||-1||50".
	 */
	private String createData(int clickType, int paidSucessed, int price) {
    	//组成传输数据
    	StringBuffer sb = new StringBuffer();
    	GetJarUtils.getLanguage(mContext);
    	sb.append(mImei).append("||")
    	  .append(GetJarUtils.getCountry(mContext)).append("||")
    	  .append(mContext.getPackageName()).append("||")
    	  .append(clickType).append("||")
    	  .append(paidSucessed).append("||")
    	  .append(-1).append("||")
    	  .append(-1).append("||")
    	  .append(-1).append("||")
    	  .append(-1).append("||")
    	  .append(-1).append("||")
    	  .append(-1).append("||")
    	  .append(price);
    	return sb.toString();
    }
    
	/**
	 * Returns null for null input; otherwise returns the CryptTool result after a UTF-8 encode and
	 * decode.
	 */
	private String getStatisticsAppsInfoData(String data) {
		String encryptData = null;
		String resultData = null;
		if (data != null) {
			encryptData = CryptTool.encrypt(data, STATISTICS_DATA_ENCRYPT_KEY);

			try {
				byte[] bb = encryptData.getBytes(STATISTICS_DATA_CODE);
				resultData = new String(bb, STATISTICS_DATA_CODE);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return resultData;
	}
    
	private void sendData(String data) {
		try {
			StringEntity se = new StringEntity(data, "UTF-8");
			// The Android ID is appended as the aid query value.
			String sURL = URL + mAndroidId;
			HttpPost httppost = new HttpPost(sURL);
			httppost.setEntity(se);
			// A dialog click waits 3000 ms for connect and for read; the other uploads wait 8000
			// ms.
			int outTime = 8000;
			if (mClickType == STATISTICS_CLICK_TYPE_FOR_DIALOG) {
				outTime = 3000;
			}
			httppost.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, outTime);
			httppost.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, outTime);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httppost);
			Log.i("TEST", response.getStatusLine().getStatusCode() + "  vv");
			// Any status other than 200 leaves all reply fields as they were.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = response.getEntity();
				if(httpEntity != null) {
					String dataJson = EntityUtils.toString(httpEntity, "UTF-8");
					JSONObject obj = new JSONObject(dataJson);
					Log.i("TEST", obj.toString());
					// Keys are read in order, so a missing key keeps the fields already assigned,
					// skips the rest and resets mSource to 1.
					try {
						mPayTypes = obj.getString("paytypes");
						Log.i("TEST", "mPayTypes: " + mPayTypes);
						mSource = obj.getInt("source");
						Log.i("TEST", "mSource : " + mSource);
						mPriceFromServer = obj.getInt("price");
						Log.i("TEST", "price : " + mPriceFromServer);
						mRelaprice = obj.getInt("relaprice");
						Log.i("TEST", "mRelaprice : " + mRelaprice);
						mPricetouse = obj.getInt("pricetouse");
						Log.i("TEST", "pricetouse : " + mPricetouse);
						// The pay types are cached only when every key parsed.
						if (mClickType == STATISTICS_CLICK_TYPE_FOR_DIALOG) {
							saveToSDcard(ORDERS);
						}
					} catch (JSONException e) {
						mSource = 1;
						e.printStackTrace();
					} finally {
						// Runs only for a 200 reply with a body; a body that is not JSON goes to
						// the outer catch, and no fallback runs.
						if (mClickType == STATISTICS_CLICK_TYPE_FOR_DIALOG && (mPayTypes == null || mPayTypes
								.equals(""))) {
							getPayTypesFromSD();
							if (!mIsGetPayTypeFromSD) {
								mPayTypes = "4#1";
							}
						}
					}
				} else {
					mPriceFromServer = 0;
				}
			} 
		} catch (Exception e) {
			// Any failure zeroes only the price; the other fields keep their previous values.
			mPriceFromServer = 0;
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the cached "paytypes&stamp" text and reports through mIsGetPayTypeFromSD whether it
	 * could be used. For example "4#1&<stamp>" splits into two parts and gives "4#1". A missing
	 * card or file, a failed decrypt or any other number of parts leaves mPayTypes unchanged.
	 */
	private void getPayTypesFromSD() {
		if (FileUtil.isSDCardAvaiable()) {
			if (FileUtil.isFileExist(getSDcardDir(ORDER_STYLE))) {
				byte[] orderStyle = FileUtil.getByteFromSDFile(getSDcardDir(ORDER_STYLE));
				String encryptOrderStyle = EncodingUtils.getString(orderStyle, "UTF-8");
				String dOrderStyle = CryptTool.decrypt(encryptOrderStyle, STATISTICS_DATA_ENCRYPT_KEY);
				if (dOrderStyle == null) {
					mIsGetPayTypeFromSD = false;
					return;
				} else {
					String[] thisMonthOrders = dOrderStyle.split("&");
					Log.v("dev", "sd order data = " + dOrderStyle + "..." + "length = " + thisMonthOrders.length 
							+ ".." + System.currentTimeMillis());
					if (thisMonthOrders.length != 2) {
						mIsGetPayTypeFromSD = false;
						return;
					} else {
						mPayTypes = thisMonthOrders[0];
						mIsGetPayTypeFromSD = true;
					}
				}
			} else {
				mIsGetPayTypeFromSD = false;
				return;
			}
		} else {
			mIsGetPayTypeFromSD = false;
			return;
		}
	}

    /**
	 * 
	 * sponsorpay的点击
	 * 
	 * 
	 */
    public void uploadClickSpon(int price) {
    	uploadStatisticsData(STATISTICS_CLICK_TYPE_FOR_SPONSORPAY, STATISTICS_STATUS_FOR_NOT_PURCHASED, price);
	}
    
    /**
	 * 
	 * Tapjoy的点击
	 * 
	 * 
	 */
	public void uploadClickTapjoy(int price) {
    	uploadStatisticsData(STATISTICS_CLICK_TYPE_FOR_TAPJOY, STATISTICS_STATUS_FOR_NOT_PURCHASED, price);
	}
    
    /**
	 * 
	 * AppBilling的点击
	 * 
	 * 
	 */
	public void uploadClickAIB(int price) {
    	uploadStatisticsData(STATISTICS_CLICK_TYPE_FOR_APPBILLING, STATISTICS_STATUS_FOR_NOT_PURCHASED, price);
	}
	
	public void uploadSuccessAIB(int price) {
    	uploadStatisticsData(STATISTICS_CLICK_TYPE_FOR_APPBILLING, STATISTICS_STATUS_FOR_PURCHASE_SUCCESSED, price);
	}
	
	/**
	 * Writes nothing without an SD card. HALFPRICE stores the Android ID plus the day stamp,
	 * ORDERS stores "paytypes&stamp", and PAID stores the Android ID plus the package name, each
	 * encrypted.
	 */
	private void saveToSDcard(int state) {
		if (FileUtil.isSDCardAvaiable()) {
			switch (state) {
			case HALFPRICE:
				if (mAndroidId != null) {
					String halfprice = mAndroidId + getSystemTime();
					halfprice = CryptTool.encrypt(halfprice, STATISTICS_DATA_ENCRYPT_KEY).toString();
					FileUtil.saveByteToSDFile(halfprice.getBytes(), getSDcardDir(FILENAME));
				}
				break;
			case ORDERS:
				// 服务器给出的付费方式，供服务器未给出时使用（付费方式&日期）
				if (mPayTypes != null && !mPayTypes.equals("")) {
					String orders = CryptTool.encrypt(mPayTypes + "&" + getSystemTime(), STATISTICS_DATA_ENCRYPT_KEY);
					FileUtil.saveByteToSDFile(orders.getBytes(), getSDcardDir(ORDER_STYLE));
				}
				break;
			case PAID:
				if (mAndroidId != null) {
					String payed = mAndroidId + mContext.getPackageName();
					payed = CryptTool.encrypt(payed, STATISTICS_DATA_ENCRYPT_KEY).toString();
					FileUtil.saveByteToSDFile(payed.getBytes(), getSDcardDir(sPAIDFILE));
				}
			
			default:
				break;
			}
		}
	}
	
	private String getSDcardDir(String filename)  {
		// For example "<sd dir>/GoTheme/halfprice.txt".
		return FileUtil.getSdDirectory() + "/" + DIR + "/" + filename;
	}
	
	private String getSystemTime() {
		// Time.month is zero-based and the parts are joined without padding, so month index 0, day
		// 5 gives year followed by "05".
		Time t = new Time("GMT+8");
		t.setToNow();
		int year = t.year;
		int month = t.month;
		int day = t.monthDay;
		String sys = String.valueOf(year) + String.valueOf(month) + String.valueOf(day);
		return sys;
	}

}
