/*
 * Reads a price table from an XML pull stream into a map supplied by the caller, and reports
 * whether the closing countries tag was reached.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import android.util.Log;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * 
 * <br>类描述: 主题价格解析
 * 
 */
public class ThemeGetJarPriceParser {
	// 价格表
	/** Xml属性 **/
	private static final String ATTR_NAME_FOR_COUNTRIES = "countries";
	private static final String ATTR_NAME_FOR_COUNTRY = "country";
	private static final String ATTR_NAME_FOR_LANGUAGE = "language";
	private static final String ATTR_NAME_FOR_PRICE = "price";
	
	public ThemeGetJarPriceParser() {
		
	}
	
	/**
	 * Each country start tag adds its language attribute as the key and its price as the value,
	 * and a repeated key overwrites the earlier one. Returns false for a null parser, a
	 * non-numeric price or an early end of the document. Entries added before a failure stay in
	 * the map, and priceMap must be non-null.
	 */
	public boolean parserThemeXml(XmlPullParser xmlPullParser, HashMap<String, Integer> priceMap) {
		if (xmlPullParser == null) {
			Log.i("praseXml", "ThemeInfoPraser.praseXml xmlPullParser == null || bean == null");
			return false;
		}

		try {
			while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
				String tagName = xmlPullParser.getName();
				int eventType = xmlPullParser.getEventType();

				if (tagName != null) {
					if (tagName.equals(ATTR_NAME_FOR_COUNTRY)) {
						if (eventType == XmlPullParser.START_TAG) {
							String country = xmlPullParser.getAttributeValue(null, ATTR_NAME_FOR_LANGUAGE);
							String priceString = xmlPullParser.getAttributeValue(null, ATTR_NAME_FOR_PRICE);
							int price = Integer.parseInt(priceString);
							priceMap.put(country, price);
						}
					} else if (tagName.equals(ATTR_NAME_FOR_COUNTRIES)) {
						if (eventType == XmlPullParser.END_TAG) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// 未遇到 countries 结束标签即到达文档末尾
		return false;
	}
}
