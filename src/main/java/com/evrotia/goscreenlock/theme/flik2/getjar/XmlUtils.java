/*
 * Loads payment settings from the config XML resource into static PayId fields. App ids, tokens
 * and the security key are stored as text, and three base prices are stored as integers. Tags are
 * matched by name at any depth and their text is read with nextText, so a repeated tag overwrites
 * the earlier value. A parse error stops the loop but keeps the values already set.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {
	private static final String SPONSORPAY_APPID = "appid_sponsorpay";
	private static final String SPONSORPAY_TOKEN = "token_sponsorpay";
	private static final String TAPJOY_APPID = "appid_tapjoy";
	private static final String TAPJOY_TOKEN = "token_tapjoy";
	private static final String GETJAR_APPID = "appid_getjar";
	private static final String GETJAR_TOKEN = "token_getjar";
	private static final String PRICE_GETJAR = "price_getjar";
	private static final String PRICE_SPONSORPAY = "price_sponsorpay";
	private static final String PRICE_TAPJOY = "price_tapjoy";
	private static final String SECURITY_KEY = "security_key";
	
	public static void initData(Context context) {
		XmlResourceParser xmlResourceParser = context.getResources().getXml(R.xml.config);
		if (xmlResourceParser == null) {
			Log.i("TEST", "config.xml文件获取失败！！！");
			return;
		}

		try {
			while (xmlResourceParser.next() != XmlResourceParser.END_DOCUMENT) {
				String tagName = xmlResourceParser.getName();
				if (tagName != null) {
					if (tagName.equals(SPONSORPAY_APPID)) {
						PayId.sAppid_Spon = xmlResourceParser.nextText();
					} else if (tagName.equals(SPONSORPAY_TOKEN)) {
						PayId.sToken_Spon = xmlResourceParser.nextText();
					} else if (tagName.equals(TAPJOY_APPID)) {
						PayId.sAppid_TapJoy = xmlResourceParser.nextText();
					} else if (tagName.equals(TAPJOY_TOKEN)) {
						PayId.sToken_TapJoy = xmlResourceParser.nextText();
					} else if (tagName.equals(GETJAR_APPID)) {
						PayId.sAppid_GetJar = xmlResourceParser.nextText();
					} else if (tagName.equals(GETJAR_TOKEN)) {
						PayId.sToken_GetJar = xmlResourceParser.nextText();
					} else if (tagName.equals(PRICE_GETJAR)) {
						String price = xmlResourceParser.nextText();
						setPrice(PRICE_GETJAR, price);
					} else if (tagName.equals(PRICE_SPONSORPAY)) {
						String price = xmlResourceParser.nextText();
						setPrice(PRICE_SPONSORPAY, price);
					} else if (tagName.equals(PRICE_TAPJOY)) {
						String price = xmlResourceParser.nextText();
						setPrice(PRICE_TAPJOY, price);
					} else if (tagName.equals(SECURITY_KEY)) {
						PayId.APP_BILLING_SECURITY_KEY = xmlResourceParser.nextText();
						// Trimming removes whitespace and line breaks around the resource text.
						PayId.APP_BILLING_SECURITY_KEY = PayId.APP_BILLING_SECURITY_KEY.trim();
					}
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析价格并写入对应支付方式的基础价格
	 * @param type 价格标签名
	 * @param price 价格文本
	 */
	private static void setPrice(String type, String price) {
		try {
			int priceInt = Integer.parseInt(price);
			if (type.equals(PRICE_GETJAR)) {
				PayId.sBase_Gold_GetJar = priceInt;
			} else if (type.equals(PRICE_SPONSORPAY)) {
				PayId.sBase_Gold_Spon = priceInt;
			} else if (type.equals(PRICE_TAPJOY)) {
				PayId.sBase_Gold_TapJoy = priceInt;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
