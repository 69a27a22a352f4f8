/*
 * Robolectric tests for the in-app billing row. Clicking the row either binds StandInMarket or
 * meets a refused bind. The tests then check the buy page, the toast, and how verified and
 * unverified orders set or clear the purchased preference. The statistics server is started once
 * for the class with a single price line.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.vending.billing.StandInMarket;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.Consts;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.Consts.PurchaseState;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.ResponseHandler;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Pay-list item 1, in-app billing, against the stand-in market and statistics server. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest extends PayTestBase {
	private static final String ITEM_ID = "com_evrotia_goscreenlock_theme_flik2_getjar";

	@BeforeClass
	public static void startServer() throws Exception {
		startServer("default=4#1,1,0,0,0\n");
	}

	private void clickInAppBilling(boolean marketBindable) throws Exception {
		if (marketBindable) {
			// Registering StandInMarket under the market's component lets bindService succeed and
			// connect to it.
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName("com.android.vending", "StandInMarket"), new StandInMarket(app));
		} else {
			// Makes bindService fail for the billing action; the test expects a connection toast
			// as the result.
			shadowOf(app).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		}
		row(showPayDialog(), "In-app billing").performClick();
		// Waits for both the finishing activity and the matching log entry, since both follow the
		// click asynchronously.
		waitFor(() -> activity.isFinishing() && log().contains("||2||0||"));
	}

	private boolean purchased() {
		// The flag is read from the shared preferences named after the package, not from the
		// activity's own preferences used for db_initialized.
		return app.getSharedPreferences(app.getPackageName(), 0).getBoolean("purchased", false);
	}

	@Test
	public void buyPageShownAfterOneTimeRestoreAndCancelFinishes() throws Exception {
		clickInAppBilling(true);
		assertTrue(activity.getPreferences(0).getBoolean("db_initialized", false));
		Intent buyPage = shadowOf(app).getNextStartedActivity();
		assertEquals(StandInMarket.ACTION_BUY_PAGE, buyPage.getAction());
		assertEquals(ITEM_ID, buyPage.getStringExtra("itemId"));
		assertFalse(purchased());
	}

	@Test
	public void unbindableMarketToastsAndFinishes() throws Exception {
		clickInAppBilling(false);
		assertEquals("Cannot connect to the market", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void verifiedOrdersSetAndClearFlagForgedDataIsDropped() throws Exception {
		clickInAppBilling(true);
		// This signature does not verify against the billing key, so the data is dropped and
		// purchased stays false.
		app.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED).setPackage(app.getPackageName())
				.putExtra(Consts.INAPP_SIGNED_DATA, "{\"orders\":[{\"productId\":\"" + ITEM_ID + "\",\"purchaseState\":0}]}")
				.putExtra(Consts.INAPP_SIGNATURE, "c2lnbmF0dXJl"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(purchased());

		// Calling ResponseHandler directly skips the signature check and acts as an order that has
		// already been verified.
		ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, ITEM_ID, 1L, null);
		waitFor(() -> log().contains("||2||1||"));
		assertTrue(purchased());
		assertTrue(sdFile(app.getPackageName() + ".txt").isFile());
		assertEquals(Arrays.asList("success"), responses());

		// Refunded and canceled orders both clear the flag. The flag is set to true in between so
		// the canceled case starts from a purchased state.
		ResponseHandler.purchaseResponse(PurchaseState.REFUNDED, ITEM_ID, 2L, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(purchased());
		app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("purchased", true).commit();
		ResponseHandler.purchaseResponse(PurchaseState.CANCELED, ITEM_ID, 3L, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(purchased());
	}
}
