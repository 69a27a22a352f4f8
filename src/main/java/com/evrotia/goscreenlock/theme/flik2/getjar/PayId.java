/*
 * Holds mutable static payment settings: a token and an app id string for each of three channels,
 * which start null because nothing here assigns them, their base gold amounts of 200, 100 and 150,
 * and an IMEI string.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

/**
 * 支付账号
 * 
 */
public class PayId {
	public static String APP_BILLING_SECURITY_KEY;
	/**
	 * 以下id用于Getjar
	 */
	public static String sToken_GetJar; // getjar(token)
	public static String sAppid_GetJar; // getjar(appid)

	public static int sBase_Gold_GetJar = 200; // 通过GetJar的基础金币数

	/**
	 * 来自于SponsorPay支付通道的支付信息
	 */
	public static String sToken_Spon;
	public static String sAppid_Spon;
	public static int sBase_Gold_Spon = 100; // 通过SponsorPay的基础金币数

	/**
	 * 来自于TapJoy
	 */
	public static String sToken_TapJoy;
	public static String sAppid_TapJoy;
	public static int sBase_Gold_TapJoy = 150;

	public static String IMEI;
}
