/*
 * Stores purchase state in SharedPreferences through the supplied Context. It keeps a purchased
 * flag in the file named after the package, plus three separate files for the latest transaction
 * id, the gold count and a paying-status number. Each public getter and saver checks for a null
 * context first, then calls a private helper that opens the matching file, reads or writes one key
 * and commits it. Savers return false only when the context is null, and getters then return null
 * for the transaction id or 0 for the numbers.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import android.content.Context;
import android.content.SharedPreferences;

/****************************************************************************
 * 购买状态核心类 
 ****************************************************************************/
public class PurchaseStateManager {
	/**
	 * 持有上下文对象
	 */
	private Context mContext;

	public static final String KEY_PAID_STATUS = "key_paid_status";
	public static final String ALL_PAID = "all_paid";

	public static final String TRANSACTION = "transaction";
	public static final String LASTETRANSACTIONID = "latesttransactionid";

	public static final String GOLD_SAVE = "gold_save";
	public static final String GOLD_NUM = "gold_num";

	/**
	 * 判断支付线程启动标识
	 */
	public static final String PAYING_STATUS = "paying_status";

	public static final String PAYING_STATUS_NUM = "paying_status_num";

	/***************************************************************************
	 * 构造方法 
	 * 传递当前上下文 
	 * @param context 当前上下文
	 **************************************************************************/
	public PurchaseStateManager(Context context) {
		mContext = context;
	}

	/***************************************************************************
	 * 更新用户支付状态
	 **************************************************************************/
	public void updateKey() {
		// The flag goes into a file named after the package, not into any of the files the other
		// methods use, and nothing in this class reads it back.
		SharedPreferences.Editor edit = mContext.
			getSharedPreferences(mContext.getPackageName(), Context.MODE_WORLD_READABLE).edit();
		edit.putBoolean("purchased", true);
		edit.commit();
	}

	/***************************************************************************
	 * 将交易号写入到 SharedPreferences
	 * 
	 * @param transactionId
	 *            交易号
	 **************************************************************************/
	private void saveLatestTransactionIdToSharedPreferences(String transactionId) {
		SharedPreferences sharedPreferences = mContext.
			getSharedPreferences(TRANSACTION, Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		// Overwrites the previous value, so only the most recent transaction id is kept.
		edit.putString(LASTETRANSACTIONID, transactionId);
		edit.commit();
	}

	/***************************************************************************
	 * 从 SharedPreferences 读取交易号
	 * 
	 * @return 交易号
	 **************************************************************************/
	private String getLatestTransactionIdFromSharedPreferences() {
		SharedPreferences sharedPreferences = mContext.
			getSharedPreferences(TRANSACTION, Context.MODE_WORLD_READABLE);
		// Returns "" when nothing has been saved, while the public getter returns null only for a
		// null context, so callers can tell the two cases apart.
		String transactionId = sharedPreferences.getString(LASTETRANSACTIONID, "");

		return transactionId;
	}

	/***************************************************************************
	 * 将交易号保持到 SharedPreferences
	 * 
	 * @param transactionId
	 *            交易号
	 * @return 操作是否成功
	 **************************************************************************/
	public boolean saveLatestTransactionId(String transactionId) {
		// 检查输入参数
		if (null != mContext) {
			saveLatestTransactionIdToSharedPreferences(transactionId);
			return true;
		} else {
			return false;
		}
	}

	/***************************************************************************
	 * 从 SharedPreferences 取得最新交易号
	 * 
	 * @return 交易号
	 **************************************************************************/
	public String getLatestTransactionId() {
		// 检查输入参数
		if (null != mContext) {
			return getLatestTransactionIdFromSharedPreferences();
		} else {
			return null;
		}
	}

	/***************************************************************************
	 * 将金币数保持到 SharedPreferences
	 * 
	 * @param num
	 *            金币数
	 **************************************************************************/
	private void saveGoldToSharedPreferences(int num) {
		SharedPreferences sharedPreferences = mContext.
			getSharedPreferences(GOLD_SAVE, Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		// Stores the total as given rather than adding to it: with 150 saved, calling
		// saveConis(50) leaves 50, so callers must read, add and save the sum themselves.
		edit.putInt(GOLD_NUM, num);
		edit.commit();
	}

	/***************************************************************************
	 * 从 SharedPreferences 取得金币数
	 * 
	 * @return 金币数
	 **************************************************************************/
	private int getGoldFromSharedPreferences() {
		SharedPreferences sharedPreferences = mContext.
			getSharedPreferences(GOLD_SAVE, Context.MODE_WORLD_READABLE);
		// Defaults to 0 when nothing has been saved, so a fresh install reads as zero gold.
		int gold = sharedPreferences.getInt(GOLD_NUM, 0);

		return gold;
	}

	/***************************************************************************
	 * 将金币数保持到 SharedPreferences
	 * 
	 * @return 操作是否成功
	 **************************************************************************/
	public boolean saveConis(int num) {
		if (null != mContext) {
			saveGoldToSharedPreferences(num);
			return true;
		} else {
			return false;
		}
	}

	/***************************************************************************
	 * 从 SharedPreferences 取得金币数
	 * 
	 * @return 金币数
	 **************************************************************************/
	public int getConis() {

		if (null != mContext) {
			return getGoldFromSharedPreferences();
		} else {
			// The same 0 is returned for a null context, so callers cannot tell it apart from a
			// real zero balance.
			return 0;
		}
	}

	/***************************************************************************
	 * 将支付状态保持到 SharedPreferences
	 * 
	 * @param num
	 *            支付状态
	 **************************************************************************/
	private void saveStatusToSharedPreferences(int num) {
		SharedPreferences sharedPreferences = mContext.
			getSharedPreferences(PAYING_STATUS, Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putInt(PAYING_STATUS_NUM, num);
		edit.commit();
	}

	/***************************************************************************
	 * 从 SharedPreferences 取得支付状态
	 * 
	 * @return 支付状态
	 **************************************************************************/
	private int getStatusFromSharedPreferences() {
		SharedPreferences sharedPreferences = mContext.
			getSharedPreferences(PAYING_STATUS, Context.MODE_WORLD_READABLE);
		// Reads the paying-status number, defaulting to 0 when never saved; the result is only
		// named gold.
		int gold = sharedPreferences.getInt(PAYING_STATUS_NUM, 0);
		return gold;
	}

	/***************************************************************************
	 * 将支付状态保持到 SharedPreferences
	 * 
	 * @return 操作是否成功
	 **************************************************************************/
	public boolean saveStatus(int num) {
		if (null != mContext) {
			saveStatusToSharedPreferences(num);
			return true;
		} else {
			return false;
		}
	}

	/***************************************************************************
	 * 从 SharedPreferences 取得支付状态
	 * 
	 * @return 支付状态
	 **************************************************************************/
	public int getStatus() {
		// As with gold, 0 stands for both "never saved" and a null context.
		if (null != mContext) {
			return getStatusFromSharedPreferences();
		} else {
			return 0;
		}
	}

}
