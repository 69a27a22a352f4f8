/*
 * Works out country-specific values for the billing screens: a language_country tag, a bare
 * country code, and a map of prices per country. Each lookup prefers the SIM's country from
 * TelephonyManager and falls back to the default Locale. Telephony exceptions are ignored, so a
 * missing service or permission only triggers the fallback. The price map is filled by
 * ThemeGetJarPriceParser from the countries XML resource.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class GetJarUtils {
	private static final String PARSE_COUNTRY_XML = "countries.xml"; // 国家语言打折的xml文件

	/**
	 * 获取语言
	 */
	public static String getLanguage(Context context) {
		String language = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				language = tm.getSimCountryIso();
				if (language != null && !language.equals("")) {
					// Pairs the device language with the SIM country, both lowercased: a device
					// language "en" and SIM country "US" give "en_us". With no SIM country, the
					// Locale's own country is used instead.
					language = String.format("%s_%s", Locale.getDefault().getLanguage().toLowerCase(),
							language.toLowerCase());
				}
			}
		} catch (Throwable e) {
		}
		if (language == null || language.equals("")) {
			language = String.format("%s_%s", Locale.getDefault().getLanguage().toLowerCase(), Locale
					.getDefault().getCountry().toLowerCase());
		}

		if (language == null) {
			language = "error";
		}

		return language;
	}

	/**
	 * 获取国家
	 */
	public static String getCountry(Context context) {
		String country = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				country = tm.getSimCountryIso();
			}
		} catch (Throwable e) {
		}
		if (country == null || country.equals("")) {
			country = Locale.getDefault().getCountry().toLowerCase();
		}
		if (country == null) {
			country = "error";
		}
		return country;
	}

	/**
	 * 得到从xml中解析出来的对应每个国家的价格
	 */
	public static HashMap<String, Integer> getPriceByCountry(Context context) {
		HashMap<String, Integer> list = new HashMap<String, Integer>();
		try {
			// The map is returned even when parsing reports failure or throws, so callers always
			// get a non-null map, possibly empty.
			XmlResourceParser xrp = context.getResources().getXml(R.xml.countries);
			if (xrp != null) {
				ThemeGetJarPriceParser parser = new ThemeGetJarPriceParser();
				boolean result = parser.parserThemeXml(xrp, list);
				if (!result)
					Log.e("TEST", "parse theme price fault-----");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
