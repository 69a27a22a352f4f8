/*
 * Checks a SHA1withRSA signature over the UTF-8 bytes of the signed data, using the public key
 * decoded from PayId.APP_BILLING_SECURITY_KEY. Only after that check does it parse the data's
 * orders array for BillingReceiver.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar.billing;

import android.util.Base64;
import android.util.Log;

import com.evrotia.goscreenlock.theme.flik2.getjar.PayId;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用市场公钥（PayId.APP_BILLING_SECURITY_KEY）验证订单数据的签名
 */
public class Security {
	private static final String TAG = "Security";

	/**
	 * @return 签名有效时数据中的订单，否则null
	 */
	public static JSONArray verifyPurchase(String signedData, String signature) {
		if (signedData == null || signature == null || !verify(signedData, signature)) {
			Log.w(TAG, "purchase data not signed by the market");
			return null;
		}
		try {
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			// Valid data without an orders array yields an empty array, so callers can tell it
			// apart from a failed check, which gives null.
			return orders != null ? orders : new JSONArray();
		} catch (JSONException e) {
			return null;
		}
	}

	private static boolean verify(String signedData, String signature) {
		try {
			byte[] key = Base64.decode(PayId.APP_BILLING_SECURITY_KEY, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
