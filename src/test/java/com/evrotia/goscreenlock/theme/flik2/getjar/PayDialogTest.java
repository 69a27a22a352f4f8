/*
 * Robolectric tests of DialogActivity's pay dialog. They cover which pay rows appear and in what
 * order, closing with the back key, PurchaseStateManager persistence, the GetJar page price and
 * its broadcasts, and the files a GetJar purchase writes and how those change later starts. They
 * also cover the price XML parser.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.getjar.sdk.response.CloseResponse;
import com.getjar.sdk.response.PurchaseSucceededResponse;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/** The pay dialog with no statistics server: default pay types, GetJar, and the paid state. */
@RunWith(RobolectricTestRunner.class)
public class PayDialogTest extends PayTestBase {

	@Test
	public void showsDefaultPayTypesAndBackClosesDialogAndActivity() throws Exception {
		ViewGroup content = showPayDialog();
		// The order is asserted too, because row() finds a row by its index in this list.
		assertEquals(Arrays.asList("GetJar", "In-app billing"), rowNames(content));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The back key is sent to the dialog as a key-up event; closing the dialog must also
		// finish the activity.
		dialog.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void inAppBillingIsHiddenForChineseSim() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		// With a ready SIM and this operator code, the in-app billing row must be left out.
		shadowOf(tm).setSimOperator("46000");
		assertEquals(Arrays.asList("GetJar"), rowNames(showPayDialog()));
	}

	@Test
	public void purchaseStateManagerUpdateKeyMakesNextStartSucceed() {
		// Calling updateKey before the activity starts is enough for that start to broadcast only
		// success and finish.
		new PurchaseStateManager(app).updateKey();
		startDialog();
		assertEquals(Arrays.asList("success"), responses());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void purchaseStateManagerKeepsTransactionCoinsAndStatus() {
		PurchaseStateManager manager = new PurchaseStateManager(app);
		assertTrue(manager.saveLatestTransactionId("tx-7"));
		assertTrue(manager.saveConis(250));
		assertTrue(manager.saveStatus(2));
		// A second manager reads back what the first wrote, which shows the values are stored
		// rather than held in the instance.
		PurchaseStateManager other = new PurchaseStateManager(app);
		assertEquals("tx-7", other.getLatestTransactionId());
		assertEquals(250, other.getConis());
		assertEquals(2, other.getStatus());
	}

	@Test
	public void getJarShowsThemeWithCountryPriceAndCloseBroadcasts() throws Exception {
		android.content.Intent page = clickGetJar(showPayDialog());
		assertEquals("Flik2", page.getStringExtra("name"));
		assertEquals(100L, page.getLongExtra("price", -1));
		assertEquals("getjar-app-id", page.getStringExtra("appId"));
		// Opening the GetJar page broadcasts only close, not success.
		assertEquals(Arrays.asList("close"), responses());
	}

	@Test
	public void getJarPriceIsAtLeastSixty() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso("in");
		// With the SIM country changed to "in", the page price is expected to be 60, the floor
		// this test asserts.
		assertEquals(60L, clickGetJar(showPayDialog()).getLongExtra("price", -1));
	}

	/** GetJar reports a purchase (only a test sends one), then its page closes. */
	private void purchaseWithGetJar() throws Exception {
		showPayDialog();
		// Gets the activity's private rewards receiver by reflection so the test can deliver
		// GetJar responses directly.
		ResultReceiver receiver = ReflectionHelpers.getField(activity, "mRewardsReceiver");
		Bundle purchase = new Bundle();
		purchase.putSerializable("response", new PurchaseSucceededResponse());
		// The purchase is sent before the close, and the helper returns only after the close
		// broadcast appears.
		receiver.send(0, purchase);
		Bundle close = new Bundle();
		close.putSerializable("response", new CloseResponse());
		receiver.send(0, close);
		waitFor(() -> responses().contains("close"));
	}

	@Test
	public void getJarPurchaseSetsFlagWritesFilesAndTipBroadcastsSuccess() throws Exception {
		purchaseWithGetJar();
		assertTrue(app.getSharedPreferences(app.getPackageName(), 0).getBoolean("purchased", false));
		assertTrue(sdFile(app.getPackageName() + ".txt").isFile());
		assertTrue(sdFile("halfprice.txt").isFile());
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.next_is_half_tips), shadowOf(tip).getMessage().toString());
		// Success is broadcast only after the half-price tip is confirmed, so close comes first in
		// the list.
		tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> responses().contains("success"));
		assertEquals(Arrays.asList("close", "success"), responses());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void paidFileFromGetJarPurchaseReadsBackAsPaid() throws Exception {
		purchaseWithGetJar();
		// Clearing the preferences leaves only the paid file on the SD card as proof of the
		// purchase.
		app.getSharedPreferences(app.getPackageName(), 0).edit().clear().commit();
		shadowOf(app).clearBroadcastIntents();
		startDialog();
		assertEquals(Arrays.asList("success"), responses());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void halfPriceFileFromGetJarPurchaseHalvesPrice() throws Exception {
		purchaseWithGetJar();
		app.getSharedPreferences(app.getPackageName(), 0).edit().clear().commit();
		// With both the flag and the paid file gone, only halfprice.txt remains, and the US price
		// of 100 becomes 50.
		assertTrue(sdFile(app.getPackageName() + ".txt").delete());
		shadowOf(app).clearBroadcastIntents();
		assertEquals(50L, clickGetJar(showPayDialog()).getLongExtra("price", -1));
	}

	@Test
	public void countriesParserNeedsTheClosingCountriesTag() throws Exception {
		HashMap<String, Integer> prices = new HashMap<String, Integer>();
		// A complete document with a numeric price succeeds and fills the map, keyed by the
		// language attribute.
		assertTrue(new ThemeGetJarPriceParser().parserThemeXml(
				parser("<countries><country language=\"us\" price=\"90\"/></countries>"), prices));
		assertEquals(Integer.valueOf(90), prices.get("us"));
		// A non-numeric price makes the whole parse fail.
		assertFalse(new ThemeGetJarPriceParser().parserThemeXml(
				parser("<countries><country language=\"us\" price=\"x\"/></countries>"), prices));
		// Without the enclosing countries element the parse returns false, even for a well-formed
		// country entry.
		assertFalse(new ThemeGetJarPriceParser().parserThemeXml(parser("<country language=\"gb\" price=\"1\"/>"), prices));
	}

	private static XmlPullParser parser(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		return parser;
	}
}
