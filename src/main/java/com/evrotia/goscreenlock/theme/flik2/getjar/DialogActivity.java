/*
 * Runs the pay flow for a theme. On creation it checks two paid markers, the "purchased"
 * preference and an encrypted file on the SD card. If either is set, it broadcasts the paid
 * response through mRewardsReceiver and finishes; otherwise it uploads a dialog-click statistic
 * and creates the GetJar context with mRewardsReceiver as listener. Messages to mShowDialogHandler
 * open a dialog whose rows come from the "#"-separated pay types in mRewardsReceiver.mPayTypes,
 * and each row starts one channel: in-app billing, the offer wall, the Tapjoy offers page or a
 * GetJar page. mFinalPrice is shared by the GetJar price path and every click statistic.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.getjar.sdk.GetJarContext;
import com.getjar.sdk.GetJarManager;
import com.getjar.sdk.GetJarPage;
import com.getjar.sdk.Localization;
import com.getjar.sdk.listener.RecommendedPriceListener;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.BillingService;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.BillingService.RequestPurchase;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.BillingService.RestoreTransactions;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.Consts.PurchaseState;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.Consts.ResponseCode;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.PurchaseObserver;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.ResponseHandler;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.tapjoy.sdk.android.publisher.TapjoyConnect;
import com.tapjoy.sdk.android.publisher.TapjoyLog;

import java.util.HashMap;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

/**
 * 付费统计界面
 */
public class DialogActivity extends Activity {
	/**
	 * get jar默认的付费金额
	 */
	private static final int GETJAR_DEFAULT_PRICE = 140;
	/**
	 * 加密SD卡标记文件所用的密钥
	 */
	private static final String STATISTICS_DATA_ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";
	/*
	 * 已付费标记文件名（包名.txt）
	 */
	public static String sPAIDFILE = null;
	/**
	 * GetJar价格本地化
	 */
	private static Localization sLOCALIZATION = null;
	/**
	 * 半价标志的文件名
	 */
	public static final String FILENAME = "halfprice.txt";

	/**
	 * sd卡上存放文件的目录文件夹
	 */
	public static final String DIR = "GoTheme";
	/**
	 * 半价文件类型
	 */
	public static final int HALFPRICE = 0;
	/**
	 * 已付费文件类型
	 */
	public static final int PAID = 1;
	/**
	 * Key in the activity's private preferences, set once a restoreTransactions request answers
	 * RESULT_OK so that restoreDatabase does not ask again.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int GETJAR_DIALOG = 1;
	/**
	 * get jar付费
	 */
	private GetJarContext mGjContext = null;
	private GetJarPage mRewardPage = null;
	private SharedPreferences mSharedPreferences = null;
	private RewardsReceiver mRewardsReceiver = null;
	private ProgressBar mPgbar = null;
	private HashMap<String, Integer> mPriceMap = null;
	private ThemePurchaseObserver mThemePurchaseObserver = null;
	private BillingService mBillingService = null;
	/**
	 * Stays -1 until a GetJar price is computed, so the statistic uploaded in init always carries
	 * -1, and row clicks made before a GetJar page was shown do too.
	 */
	private int mFinalPrice = -1;
	/**
	 * ANDROID_ID from Settings.Secure; it forms the start of the plaintext in both SD marker
	 * files, so a marker matches only on the device that wrote it.
	 */
	private String mAndroidId = null;
	/**
	 * In-app product id derived from the package name by getAibKey; onPurchaseStateChange ignores
	 * every item id not equal to it.
	 */
	private String mAibKey = null;
	private CustomDialog mPayDialog = null;
	/**
	 * 从服务器得到的价格
	 */
	private static final int BASE_PRICE_FROM_SERVER = 0;
	/**
	 * 从服务器得到的最终价格
	 */
	private static final int FINAL_PRICE_FROM_SERVER = 1;
	/**
	 * Handed to RewardsReceiver in init; any message opens the pay dialog regardless of its
	 * contents, and showDialog builds it through onCreateDialog only the first time, reusing it
	 * afterwards.
	 */
	private Handler mShowDialogHandler = new Handler() {
		@Override
		public void handleMessage(final Message message) {
			showDialog(GETJAR_DIALOG);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * Order matters: sPAIDFILE and mAndroidId must be set before readIsPaidFromSDcard, because
	 * that check builds both the file path and the expected plaintext from them, and
	 * mRewardsReceiver needs mShowDialogHandler and mAndroidId at construction.
	 */
	private void init() {
		setContentView(R.layout.progress_layout);
		initData();
		mAibKey = getAibKey(getPackageName());
		sPAIDFILE = getPackageName() + ".txt";
		mAndroidId = getAndroidId(this.getApplicationContext());
		mRewardsReceiver = new RewardsReceiver(mShowDialogHandler, this, mAndroidId);
		mSharedPreferences = this.getSharedPreferences(this.getPackageName(), Context.MODE_WORLD_READABLE);
		// 是否已经付过费
		if (mSharedPreferences.getBoolean("purchased", false) || readIsPaidFromSDcard()) {
			// 该主题已经付过费
			mRewardsReceiver.updateKey(true);
			// 发送广播
			mRewardsReceiver.sendBroadcastResponse();
			// finish() does not return from init, so the GetJar context below is still created on
			// the paid path.
			finishSelf();
		} else {
			// 上传付费对话框的点击统计
			mRewardsReceiver.uploadClickDialog(this.getIntent().getStringExtra("id"), mFinalPrice);
		}
		try {
			// If this is interrupted the exception is only logged and mGjContext stays null.
			mGjContext = GetJarManager.createContext(PayId.sAppid_GetJar, this, mRewardsReceiver);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void initData() {
		XmlUtils.initData(this);
	}
	
	@Override
	protected void onDestroy() {
		// The observer exists only after the in-app billing row was used, so unregistering is
		// conditional.
		if (mThemePurchaseObserver != null) {
			ResponseHandler.unregister(mThemePurchaseObserver);
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case GETJAR_DIALOG :
				dialog = createGetjarDialog();
				break;
			default :
				break;
		}
		return dialog;
	}

	/**
	 * The dialog is kept in mPayDialog so the GetJar row can dismiss it before leaving.
	 */
	private Dialog createGetjarDialog() {
		mPayDialog = new CustomDialog(this, R.style.MyDialog);
		mPayDialog.setContentView(R.layout.dialog_layout);
		LinearLayout payContentLayout = (LinearLayout) mPayDialog.findViewById(R.id.dialog_content);
		initDialogView(payContentLayout);
		return mPayDialog;
	}

	private void initDialogView(final LinearLayout layout) {
		// For example "4#2#3" parses to [4, 2, 3] and yields the GetJar row, a line, the offer
		// wall row, a line, then the Tapjoy row. An entry that fails to parse stays 0 and is
		// skipped below.
		String[] splitPayType = mRewardsReceiver.mPayTypes.split("#");
		int[] payTypeList = new int[splitPayType.length];
		for (int i = 0; i < splitPayType.length; i++) {
			try {
				payTypeList[i] = Integer.parseInt(splitPayType[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (payTypeList != null) {
			for (int i = 0; i < payTypeList.length; i++) {
				if (payTypeList[i] == 0) {
					continue;
				}
				// createView returns null only for item 1 when isCnUser is true; in that case
				// neither the row nor its separator is added.
				if (createView(payTypeList[i]) != null) {
					layout.addView(createView(payTypeList[i]));
					if (i < payTypeList.length - 1) {
						layout.addView(createSeparatedLine());
					}
				}
			}
		}
	}

	/**
	 * 创建分割线
	 * @return View
	 */
	private View createSeparatedLine() {
		ImageView separateLine = new ImageView(this);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
		separateLine.setLayoutParams(params);
		separateLine.setBackgroundResource(R.drawable.dialog_line);
		return separateLine;
	}

	/**
	 * Ids 1 to 4 map to in-app billing, offer wall, Tapjoy and GetJar. Any other id still gets a
	 * row, but with no icon or text and a click that does nothing.
	 */
	private View createView(final int itemId) {
		LinearLayout paySubLayout = null;
		if (!(itemId == 1 && isCnUser(getApplicationContext()))) {
			// 国内用户不显示应用内付费项
			paySubLayout = new LinearLayout(this);
			paySubLayout.setOrientation(LinearLayout.HORIZONTAL);
			paySubLayout.setGravity(Gravity.CENTER_VERTICAL);
			paySubLayout.setClickable(true);
			ImageView payPic = new ImageView(this);
			TextView payName = new TextView(this);
			// 从dimen.xml中读值
			int picWidth = (int) getResources().getDimension(R.dimen.dialog_pic_width);
			int picHeight = (int) getResources().getDimension(R.dimen.dialog_pic_height);
			int picMarginLeft = (int) getResources().getDimension(R.dimen.dialog_pic_margin_left);
			int nameHeight = (int) getResources().getDimension(R.dimen.dialog_item_text_height);
			int nameMarginLeft = (int) getResources().getDimension(R.dimen.dialog_item_text_margin_left);
			int nameTextSize = (int) getResources().getDimension(R.dimen.dialog_item_text_size);
			LayoutParams paramsPic = new LayoutParams(picWidth, picHeight, 0);
			paramsPic.setMargins(picMarginLeft, 0, 0, 0);
			payPic.setLayoutParams(paramsPic);
			LayoutParams paramsName = new LayoutParams(LayoutParams.FILL_PARENT, nameHeight, 0);
			paramsName.setMargins(nameMarginLeft, 0, 0, 0);
			payName.setLayoutParams(paramsName);
			payName.setTextSize(nameTextSize);
			payName.setTextColor(Color.parseColor("#6e6e6e"));
			payName.setGravity(Gravity.CENTER_VERTICAL);
			switch (itemId) {
				case 1 :
					payPic.setBackgroundResource(R.drawable.appbilling_icon);
					payName.setText(R.string.payment_list_item2);
					break;
				case 2 :
					payPic.setBackgroundResource(R.drawable.sponsorpay);
					payName.setText(R.string.payment_list_item3);
					break;
				case 3 :
					payPic.setBackgroundResource(R.drawable.tap);
					payName.setText(R.string.payment_list_item4);
					break;
				case 4 :
					payPic.setBackgroundResource(R.drawable.getjar_icon);
					payName.setText(R.string.payment_list_item1);
					break;
				default :
					break;
			}
			paySubLayout.addView(payPic);
			paySubLayout.addView(payName);
			// Every row except GetJar uploads its click statistic with the current mFinalPrice
			// before launching its channel; the GetJar row instead reports through chooseGetJar.
			paySubLayout.setOnClickListener(new OnClickListener() {
				public void onClick(final View view) {
					switch (itemId) {
						case 1 :
							mRewardsReceiver.uploadClickAIB(mFinalPrice);
							goToAppInBilling();
							break;
						case 2 :
							mRewardsReceiver.uploadClickSpon(mFinalPrice);
							goToSponsorPay();
							break;
						case 3 :
							mRewardsReceiver.uploadClickTapjoy(mFinalPrice);
							goToTapJoyPage();
							break;
						case 4 :
							mPayDialog.dismiss();
							// clickType 1 and paidSucessed 0 are handed to sendDataToServer
							// unchanged.
							chooseGetJar(1, 0, mFinalPrice);
							break;
						default :
							break;
					}
				}
			});
		}
		return paySubLayout;
	}

	/**
	 * get jar付费
	 */
	private void chooseGetJar(final int clickType, final int paidSucessed, final int price) {
		// Runs sendDataToServer and then goToGetJarPage, in that order, on a new thread instead of
		// the main thread; on the absolute-price path showGetjarPage is called from this thread
		// too.
		new Thread(new Runnable() {
			public void run() {
				mRewardsReceiver.sendDataToServer(clickType, paidSucessed, price);
				goToGetJarPage();
			}
		}).start();
	}

	/**
	 * sponserpay付费
	 */
	private void goToSponsorPay() {
		// Offer wall keyed by mRewardsReceiver.mImei, started for a result with request code 255.
		this.startActivityForResult(SponsorPayPublisher.getIntentForOfferWallActivity(this
				.getApplicationContext(), mRewardsReceiver.mImei, true, PayId.sAppid_Spon),
				255);
	}
	/**
	 * 跳转到tapjoy点击界面
	 */
	private void goToTapJoyPage() {
		// Connects to Tapjoy on every click, then shows its offers on the connected instance.
		TapjoyLog.enableLogging(true);
		TapjoyConnect.requestTapjoyConnect(this.getApplicationContext(), PayId.sAppid_TapJoy,
				PayId.sAppid_TapJoy);
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}

	/**
	 * 结束自身
	 */
	private void finishSelf() {
		// mBillingService is non-null only after goToAppInBilling, and unbinding it before
		// finishing releases the service connection.
		if (mBillingService != null) {
			mBillingService.unbind();
		}
		this.finish();
	}

	private void goToAppInBilling() {
		// The observer's Handler is created on the calling thread, the main thread for a row
		// click. It is registered before the support check so that billing callbacks can reach it.
		mThemePurchaseObserver = new ThemePurchaseObserver(new Handler());
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		// 绑定消费者观察者
		ResponseHandler.register(mThemePurchaseObserver);
		// If billing is unsupported, a toast is shown and the activity closes. Otherwise the
		// purchase of mAibKey is requested with a null payload; an exception there is only logged
		// and the activity stays open.
		if (!mBillingService.checkBillingSupported()) {
			Toast.makeText(this, getResources().getString(R.string.cannot_connect_title),
					500).show();
			finishSelf();
		} else {
			try {
				mBillingService.requestPurchase(mAibKey, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Escapes the dot for the regex and lowercases the result, for example
	 * "com.evrotia.goscreenlock.theme.flik2.getjar" becomes
	 * "com_evrotia_goscreenlock_theme_flik2_getjar".
	 */
	private String getAibKey(final String name) {
		String tempStr = null;
		tempStr = name.replaceAll("\\.", "_");
		tempStr = tempStr.toLowerCase();
		return tempStr;
	}

	/**
	 * Three price paths. When mSource is 0 and mPricetouse is 0, a base price is localized
	 * asynchronously and finished in RecommendedPriceCallBack. When mSource is 0 and mPricetouse
	 * is not 0, the price is absolute: floored at 60, halved if needed and shown at once. Any
	 * other mSource localizes the floored country price. Example on the absolute path: 150 from
	 * the server with the half-price marker gives 75; 40 gives 60, then 30.
	 */
	private void goToGetJarPage() {
		mRewardPage = new GetJarPage(mGjContext);
		// Re-read on every visit, so a half-price marker written earlier the same day takes
		// effect.
		mIsHalfPrice = readHalfPriceFromSDcard();
		if (mRewardsReceiver.mSource == 0) {
			if (mRewardsReceiver.mPricetouse == 0) {
				// 服务器使用基准金币
				Log.i("TEST", "服务器使用基准金币");
				// Together the two tests amount to mRelaprice > 0; otherwise the country price
				// from getThemePrice is localized.
				if (mRewardsReceiver.mRelaprice != 0
						&& mRewardsReceiver.mRelaprice > 0) {
					new Localization(mGjContext).getRecommendedPriceAsync(mRewardsReceiver.mRelaprice,
							new RecommendedPriceCallBack());
				} else {
					int price = getThemePrice(this.getApplication());
					new Localization(mGjContext).getRecommendedPriceAsync(price, new RecommendedPriceCallBack());
				}
			} else {
				// 服务器使用绝对金币
				Log.i("TEST", "服务器使用绝对金币");
				// 如果判断服务器返回的是最终价格时
				int tempPrice;
				if (mRewardsReceiver.mPriceFromServer != 0
						&& mRewardsReceiver.mPriceFromServer > 0) {
					// 如果从服务器获得的price有效，则使用，否则使用统计得到的price
					tempPrice = getLowestPrice(mRewardsReceiver.mPriceFromServer);
				} else {
					tempPrice = getLowestPrice(getThemePrice(this.getApplication()));
				}
				if (mIsHalfPrice) {
					mFinalPrice = tempPrice / 2;// 这里以显示的金额为准
				} else {
					mFinalPrice = tempPrice;
				}
				showGetjarPage(mFinalPrice);
			}
		} else {
			Log.i("TEST", "使用GetJar金币");
			int tempPrice = getLowestPrice(getThemePrice(this.getApplication()));
			new Localization(mGjContext).getRecommendedPriceAsync(tempPrice, new RecommendedPriceCallBack());
		}
	}
	
	/**
	 * 得到较高的一个结果，最低为60
	 * @param price
	 * @return int
	 */
	private int getLowestPrice(final int price) {
		// Floor of 60 coins: 40 becomes 60, 140 stays 140.
		int tempPrice = price;
		if (tempPrice < 60) {
			tempPrice = 60;
		}
		return tempPrice;
	}

	/**
	 * Receives the localized price, floors it at 60, halves it if the marker is set and shows the
	 * page. For example, 101 stays 101 and halves to 50 by integer division.
	 */
	public class RecommendedPriceCallBack implements RecommendedPriceListener {
		public void recommendedPriceEvent(final long price) {
			long tempPrice = getLowestPrice((int) price);
			if (mIsHalfPrice) {
				tempPrice = tempPrice / 2;
			}
			mFinalPrice = (int) tempPrice;
			showGetjarPage(tempPrice);
		}
	}

	private void showGetjarPage(final long price) {
		Log.i("TEST", "showGetjarPage : " + price);
		// The receiver keeps the shown price so its later reports use the same figure as the page.
		mRewardsReceiver.mFinalPrice = (int) price;
		mRewardPage.setProduct(getPackageName(), getString(R.string.theme_name), getString(R.string.app_name),
				price);
		mRewardPage.showPage();
	}

	/**
	 * Shows a non-cancelable info dialog; OK broadcasts the response and calls finish() directly
	 * rather than finishSelf, so no billing unbind happens here.
	 */
	public void oneButtonShowMessageForTipsDialog() {
		Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.next_is_half_tips);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				mRewardsReceiver.sendBroadcastResponse();
				DialogActivity.this.finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * 获取是否已付费的文件
	 * @return true 是
	 */
	private boolean readIsPaidFromSDcard() {
		// The file contents are decrypted with STATISTICS_DATA_ENCRYPT_KEY and must equal
		// ANDROID_ID followed by the package name; a missing card or file means not paid.
		boolean tempIsPaid = false;
		if (FileUtil.isSDCardAvaiable() && FileUtil.isFileExist(getSDcardDir(sPAIDFILE))) {
			byte[] datas = FileUtil.getByteFromSDFile(getSDcardDir(sPAIDFILE));
			String decodeStr = CryptTool.decrypt(EncodingUtils.getString(datas, "UTF-8"),
					STATISTICS_DATA_ENCRYPT_KEY);
			String expected = mAndroidId + getPackageName();
			if (decodeStr.equals(expected)) {
				tempIsPaid = true;
			}
		}
		return tempIsPaid;
	}

	/**
	 * 读取halfprice文件
	 * @return true 是半价过
	 */
	private boolean readHalfPriceFromSDcard() {
		// The expected plaintext ends with today's getSystemTime value, so a half-price marker
		// matches only on the day it was written.
		boolean tempIsHalfPrice = false;
		if (FileUtil.isSDCardAvaiable() && FileUtil.isFileExist(getSDcardDir(FILENAME))) {
			byte[] datas = FileUtil.getByteFromSDFile(getSDcardDir(FILENAME));
			String decodeStr = CryptTool.decrypt(EncodingUtils.getString(datas, "UTF-8"),
					STATISTICS_DATA_ENCRYPT_KEY);
			String expected = mAndroidId + getSystemTime();
			if (decodeStr.equals(expected)) {
				tempIsHalfPrice = true;
			}
		}
		return tempIsHalfPrice;
	}

	/**
	 * halfprice的标识
	 */
	private boolean mIsHalfPrice = false;

	/**
	 * 在sd卡上保存文件 type:
	 * @param type 0 为halfprice文件，1为paid文件
	 */
	private void saveToSDcard(final int type) {
		// Nothing is written when the card is unavailable or mAndroidId is null; the plaintexts
		// match those the read methods expect.
		if (FileUtil.isSDCardAvaiable()) {
			switch (type) {
				case HALFPRICE :
					// 如果为半价
					if (mAndroidId != null) {
						FileUtil.saveByteToSDFile(CryptTool.encrypt(mAndroidId + getSystemTime(),
								STATISTICS_DATA_ENCRYPT_KEY).toString().getBytes(),
								getSDcardDir(FILENAME));
					}
					break;
				case PAID :
					// 如果为已付过费
					if (mAndroidId != null) {
						FileUtil.saveByteToSDFile(CryptTool.encrypt(mAndroidId + getPackageName(),
								STATISTICS_DATA_ENCRYPT_KEY).toString().getBytes(),
								getSDcardDir(sPAIDFILE));
					}
					break;
				default :
					break;
			}
		}
	}

	/**
	 * 定义sd卡存储路径
	 * @param name 文件名
	 * @return 文件存放路径
	 */
	private String getSDcardDir(final String name) {
		// Yields the SD directory, then "/GoTheme/", then the file name.
		return FileUtil.getSdDirectory() + "/" + DIR + "/" + name;
	}

	/**
	 * 获取android系统id
	 * @param context Context
	 * @return 获取手机唯一id
	 */
	private String getAndroidId(final Context context) {
		if (context != null) {
			return Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return null;
	}

	/**
	 * 获取系统当前时间
	 * @return 系统当前时间
	 */
	private String getSystemTime() {
		// Fields are concatenated without padding, and Time.month is zero-based, so month index 2
		// and day 5 append "25" after the year.
		Time time = new Time("GMT+8");
		time.setToNow();
		int year = time.year;
		int month = time.month;
		int day = time.monthDay;
		return String.valueOf(year) + String.valueOf(month) + String.valueOf(day);
	}

	/**
	 * 根据国家得到对应的价格
	 * @param context Context
	 * @return int 根据对应国家的价格
	 */
	private int getThemePrice(final Context context) {
		// Starts from PayId.sBase_Gold_GetJar, loads the country table lazily (and again when it
		// is empty), looks up the current country, then falls back to the "others" entry. If both
		// are missing, the default is kept.
		String tempCountry = GetJarUtils.getCountry(context);
		int price = PayId.sBase_Gold_GetJar;
		if (mPriceMap == null) {
			mPriceMap = GetJarUtils.getPriceByCountry(DialogActivity.this);
		} else if (mPriceMap.size() == 0) {
			mPriceMap = GetJarUtils.getPriceByCountry(DialogActivity.this);
		}
		if (mPriceMap != null) {
			Integer getjarPrice = mPriceMap.get(tempCountry);
			if (getjarPrice == null) {
				getjarPrice = mPriceMap.get("others");
			}
			if (getjarPrice != null) {
				price = getjarPrice;
			}
		}
		return price;
	}

	/**
	 * 判断是否为中国用户
	 * sim卡可用时以运营商代码460判断，否则以当前手机设置的地区是否为CN判断
	 * @param context:上下文对象
	 * @return true:当前用户为国内用户
	 */
	private boolean isCnUser(final Context context) {
		// With a ready SIM and a non-empty operator code, only the "460" prefix decides; otherwise
		// the default locale's country must contain "CN". A null context gives false.
		if (context != null) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			boolean isSimNotReady = tm.getSimState() != TelephonyManager.SIM_STATE_READY;
			String imsi = tm.getSimOperator();
			if (!isSimNotReady && !TextUtils.isEmpty(imsi)) {
				if (imsi.startsWith("460")) {
					// 中国大陆的sim卡
					return true;
				} else {
					// 为其他地区手机
					return false;
				}
			} else {
				// 以当前手机设置地区来判别是否是CN地
				Locale locale = Locale.getDefault();
				String country = locale.getCountry();
				if (country != null) {
					if (country.contains("CN")) {
						// 当前手机设置的地区为中国
						return true;
					} else {
						return false;
					}
				}

			}
		}
		return false;
	}

	/*
	 * 应用内付费结果观察类
	 */
	class ThemePurchaseObserver extends PurchaseObserver {
		/**
		 * Holds the outer activity for the toast resources used in onBillingSupported.
		 */
		private Context mContext = null;

		public ThemePurchaseObserver(final Handler handler) {
			super(DialogActivity.this, handler);
			mContext = DialogActivity.this;
		}

		@Override
		public void onBillingSupported(final boolean supported) {
			// When billing is supported, previous purchases are restored once; otherwise the user
			// is told and the activity closes.
			if (supported) {
				restoreDatabase();
			} else {
				Toast.makeText(
						mContext,
						mContext.getResources().getString(R.string.billing_not_supported_title),
						500).show();
				finishSelf();
			}
		}

		@Override
		public void onPurchaseStateChange(final PurchaseState state, final String itemId,
				final int quantity, final long purchaseTime, final String developerPayload) {
			Log.i("TEST", "onPurchaseStateChange");
			String string = mAibKey;
			// 当付款成功时
			if (state == PurchaseState.PURCHASED && itemId.equals(string)) {
				Log.i("TEST", "PURCHASED");
				// 保存标志
				mSharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_WORLD_READABLE);
				if (!mSharedPreferences.getBoolean("purchased", false)
						&& !readIsPaidFromSDcard()) {
					mRewardsReceiver.updateKey(true);
					saveToSDcard(PAID);
					mRewardsReceiver.uploadSuccessAIB(mFinalPrice);
				}
				// 发送广播
				mRewardsReceiver.sendBroadcastResponse();
			}
			// Both a cancel and a refund clear the key through updateKey(false), and neither
			// closes the activity.
			if (state == PurchaseState.CANCELED && itemId.equals(string)) {
				// 付款取消
				mRewardsReceiver.updateKey(false);
				Log.i("TEST", "CANCELED");
			}
			if (state == PurchaseState.REFUNDED && itemId.equals(string)) {
				// 已退款
				mRewardsReceiver.updateKey(false);
				Log.i("TEST", "REFUNDED");
			}
		}

		@Override
		public void onRequestPurchaseResponse(final RequestPurchase request,
				final ResponseCode responseCode) {
			// RESULT_OK only logs, because the outcome arrives later in onPurchaseStateChange; any
			// other code closes the activity.
			if (responseCode == ResponseCode.RESULT_OK) {
				Log.i("TEST", "RESULT_OK");
			} else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
				// 用户取消购买
				Log.i("TEST", "RESULT_USER_CANCELED");
				finishSelf();
			} else {
				// 购买没有成功
				Log.i("TEST", "failed");
				finishSelf();
			}
		}

		@Override
		public void onRestoreTransactionsResponse(final RestoreTransactions request,
				final ResponseCode responseCode) {
			Log.i("TEST", "onRestoreTransactionsResponse --- " + responseCode);
			// The flag is set only on RESULT_OK, so a failed restore is retried the next time
			// billing reports support.
			if (responseCode == ResponseCode.RESULT_OK) {
				SharedPreferences prefs = DialogActivity.this.getPreferences(MODE_PRIVATE);
				Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			}
		}

		/**
		 * If the database has not been initialized, we send a RESTORE_TRANSACTIONS request
		 * to Android Market to get the list of purchased items for this user. This happens
		 * if the application has just been installed or the user wiped data. We do not want to
		 * do this on every startup, rather, we want to do only when the database needs to be
		 * initialized.
		 */
		private void restoreDatabase() {
			// Reads getPreferences, the activity's own file, which is separate from the
			// package-named preferences holding "purchased".
			SharedPreferences prefs = DialogActivity.this.getPreferences(MODE_PRIVATE);
			boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
			if (!initialized) {
				Log.i("TEST", "restoreDatabase --- ");
				mBillingService.restoreTransactions();
			}
		}
	}

	/**
	 * 实现自己的dialog类，重写按钮事件的实现
	 */
	class CustomDialog extends Dialog {
		public CustomDialog(final Context context, final int theme) {
			super(context, theme);
		}

		@Override
		public boolean onKeyUp(final int keyCode, final KeyEvent event) {
			boolean isKeyUp = false;
			// Back released on the dialog closes both the dialog and the activity, unbinding
			// billing via finishSelf; other keys return false and get the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dismiss();
				finishSelf();
				isKeyUp = true;
			}
			return isKeyUp;
		}
	}
}
