/*
 * Robolectric tests that run the pay dialog, the offer rows and GoDownloadService against one
 * local statistics server, started once for the whole class with a fixed settings string. The
 * pay-dialog tests change the SIM country on the shadow TelephonyManager to choose another line of
 * those settings. They then check the pay rows shown, the GetJar price sent, or the record added
 * to the server's log. The download tests run GoDownloadService through a ServiceController and
 * poll until the final notification text appears.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The jobs that talk to the statistics server, with its stand-in on 127.0.0.1:80 (api.example). */
@RunWith(RobolectricTestRunner.class)
public class StatisticsServerJobsTest extends PayTestBase {
	@BeforeClass
	public static void startServer() throws Exception {
		// Each line has the form the statistics server reads,
		// country=paytypes,source,price,relaprice,pricetouse, for example us answers with price
		// 120 and gb with relaprice 90; fr has empty paytypes.
		startServer("default=4#1,1,0,0,0\nus=2#3#4,0,120,0,1\ngb=4#1,0,0,90,0\nfr=,1,0,0,0\n");
	}

	@Test
	public void dialogShowsServerPayTypesAndServerLogsClickRecord() throws Exception {
		assertEquals(Arrays.asList("SponsorPay", "Tapjoy", "GetJar"), rowNames(showPayDialog()));
		// The record carries country us and click type 0 for just showing the dialog, where the
		// GetJar click logs 1 and the offer clicks log 4 and 3.
		assertTrue(log().contains("imei-1||us||" + app.getPackageName() + "||0||0||-1||-1||-1||-1||-1||-1||-1\n"));
	}

	@Test
	public void emptyPayTypesFallBackToTheLastOnesSaved() throws Exception {
		// Runs under us first, so a pay-type list has been saved before the fr line answers with
		// empty paytypes.
		showPayDialog();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
		assertEquals(Arrays.asList("SponsorPay", "Tapjoy", "GetJar"), rowNames(showPayDialog()));
		// Removing orderstyle.txt from the SD card takes away the saved list, so the next fr
		// dialog has neither server nor saved pay types.
		assertTrue(sdFile("orderstyle.txt").delete());
		assertEquals(Arrays.asList("GetJar", "In-app billing"), rowNames(showPayDialog()));
	}

	@Test
	public void getJarPriceFollowsServerAnswer() throws Exception {
		// The us line gives price 120; -1 is the fallback if the started GetJar Intent has no
		// price extra.
		assertEquals(120L, clickGetJar(showPayDialog()).getLongExtra("price", -1));
		assertTrue(log().contains("imei-1||us||" + app.getPackageName() + "||1||0||"));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
		// Clears the broadcasts from the us click, so that only the gb click's remain, and that
		// one should carry the 90 from the gb line.
		shadowOf(app).clearBroadcastIntents();
		assertEquals(90L, clickGetJar(showPayDialog()).getLongExtra("price", -1));
	}

	@Test
	public void sponsorPayAndTapjoyRowsStartTheirOffers() throws Exception {
		ViewGroup content = showPayDialog();
		row(content, "SponsorPay").performClick();
		Intent wall = shadowOf(app).getNextStartedActivity();
		assertEquals("com.sponsorpay.sdk.android.OFFER_WALL", wall.getAction());
		assertEquals("imei-1", wall.getStringExtra("userId"));
		assertEquals("sponsorpay-app-id", wall.getStringExtra("appId"));
		row(content, "Tapjoy").performClick();
		Intent offers = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tapjoy.OFFERS", offers.getAction());
		assertEquals("tapjoy-app-id", offers.getStringExtra("appId"));
		// Polls until the log holds both offer-click records, Tapjoy's (4) and SponsorPay's (3),
		// instead of asserting right after the clicks.
		waitFor(() -> log().contains("||4||0||") && log().contains("||3||0||"));
	}

	/**
	 * Reads the text of every posted notification; String.valueOf turns a notification with no
	 * text into "null", so it never matches a done text.
	 */
	private List<String> notificationTexts() {
		List<String> texts = new ArrayList<String>();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		return texts;
	}

	/**
	 * Each call builds a fresh service with startId 1, then waits for doneText among the
	 * notifications.
	 */
	private void download(Intent intent, String doneText) throws Exception {
		Robolectric.buildService(GoDownloadService.class, intent).create().startCommand(0, 1);
		waitFor(() -> notificationTexts().contains(doneText));
	}

	/**
	 * Reads the service's private DOWNLOAD_PATH by reflection, so the test follows wherever the
	 * service saves.
	 */
	private static File downloaded(String name) {
		return new File((String) ReflectionHelpers.getStaticField(GoDownloadService.class, "DOWNLOAD_PATH"), name);
	}

	@Test
	public void downloadSavesApkNotifiesAndOpensInstaller() throws Exception {
		// File name "theme" is expected back as theme.apk, with the same bytes as the file the
		// server serves.
		download(new Intent().putExtra(PublicDefine.DOWNLOAD_URL_KEY, DownLoadGLManager.GOLOCKER_DOWNLOAD_URL)
				.putExtra(PublicDefine.DOWNLOAD_FILENAME_KEY, "theme"), "Download finished, tap to install");
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/GOLocker.apk").toPath()),
				Files.readAllBytes(downloaded("theme.apk").toPath()));
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(downloaded("theme.apk").getPath(), installer.getData().getPath());
	}

	@Test
	public void failedDownloadNotifiesFailure() throws Exception {
		// The server has no handler for /missing.apk, so the request gets an HTTP 404.
		download(new Intent().putExtra(PublicDefine.DOWNLOAD_URL_KEY, "http://api.example/missing.apk")
				.putExtra(PublicDefine.DOWNLOAD_FILENAME_KEY, "missing"), "Download failed");
	}

	@Test
	public void downloadEndingLeavesAnotherRunningDownloadAlive() throws Exception {
		ServiceController<GoDownloadService> service = Robolectric.buildService(GoDownloadService.class).create();
		// A socket with backlog 1 that never accepts, so the slow download connects but gets no
		// answer until the try block closes the socket.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			service.withIntent(new Intent().putExtra(PublicDefine.DOWNLOAD_URL_KEY,
					"http://localhost:" + silent.getLocalPort() + "/slow.apk")
					.putExtra(PublicDefine.DOWNLOAD_FILENAME_KEY, "slow")).startCommand(0, 1);
			service.withIntent(new Intent().putExtra(PublicDefine.DOWNLOAD_URL_KEY, DownLoadGLManager.GOLOCKER_DOWNLOAD_URL)
					.putExtra(PublicDefine.DOWNLOAD_FILENAME_KEY, "theme")).startCommand(0, 2);
			waitFor(() -> notificationTexts().contains("Download finished, tap to install"));
			// The theme download has ended while slow.apk (startId 1) is still waiting, and the
			// process must survive.
			assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		}
		waitFor(() -> notificationTexts().contains("Download failed"));
		// Closing the socket makes the slow download fail; it is now the last one, so the process
		// is killed.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void installGoLockerDownloadsTheLockScreenApp() throws Exception {
		// The INSTALL_GOLOCKER intent makes the service start another service Intent, which the
		// test runs itself and expects to be saved as GOLocker.apk.
		Robolectric.buildService(GoDownloadService.class, new Intent().putExtra(PublicDefine.INSTALL_GOLOCKER, true))
				.create().startCommand(0, 1);
		download(shadowOf(app).getNextStartedService(), "Download finished, tap to install");
		assertTrue(downloaded("GOLocker.apk").length() > 0);
	}
}
