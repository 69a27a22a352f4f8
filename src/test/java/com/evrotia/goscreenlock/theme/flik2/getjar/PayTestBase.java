/*
 * Shared Robolectric setup for the pay tests. Each test gets a device with a fixed ANDROID_ID,
 * mounted external storage and a US SIM. Helpers start DialogActivity, run the main looper until a
 * condition holds, read the pay rows and collect GetJar response broadcasts. A subclass may start
 * the statistics server once per class and read its log; stopServer runs after every class and
 * does nothing when no server was started.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.StatisticsServer;

/** Starts the pay dialog as the host does, on a device with an SD card and a US SIM. */
abstract class PayTestBase {
	static final String ANDROID_ID = "android-1";
	static final String GET_JAR_RESPONSE = "com.evrotia.goscreenlock.action.getJarResponse";
	Application app;
	DialogActivity activity;

	private static HttpServer sServer;
	private static File sLog;

	/** Starts the stand-in statistics server with these prices (see stubs/server/prices.properties). */
	static void startServer(String prices) throws Exception {
		File settings = File.createTempFile("prices", ".properties");
		Files.write(settings.toPath(), prices.getBytes());
		sLog = File.createTempFile("statistics", ".log");
		// Port 80 and the two temporary files go to StatisticsServer.start; log() later reads sLog
		// back.
		sServer = StatisticsServer.start(80, settings, sLog);
	}

	@AfterClass
	public static void stopServer() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	static String log() throws Exception {
		return new String(Files.readAllBytes(sLog.toPath()), "UTF-8");
	}

	@Before
	public void setUpDevice() {
		app = RuntimeEnvironment.getApplication();
		// The id is written to secure settings before any activity starts, so the code under test
		// reads this fixed value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
	}

	DialogActivity startDialog() {
		// setup() takes the activity through create, start and resume before returning.
		activity = Robolectric.buildActivity(DialogActivity.class, new Intent().putExtra("id", "imei-1"))
				.setup().get();
		return activity;
	}

	/** Starts DialogActivity and waits for the pay dialog that the click upload's answer opens. */
	ViewGroup showPayDialog() throws Exception {
		// Resetting first keeps getLatestDialog from returning a dialog left over from an earlier
		// test.
		ShadowDialog.reset();
		startDialog();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content);
	}

	static List<String> rowNames(ViewGroup content) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof ViewGroup) {
				// Only ViewGroup children count as rows; each row's second child is its TextView
				// label.
				names.add(((TextView) ((ViewGroup) content.getChildAt(i)).getChildAt(1)).getText().toString());
			}
		}
		return names;
	}

	static View row(ViewGroup content, String name) {
		// Rows alternate with other children, so the n-th row is child 2n; for example, the second
		// name in the list maps to child 2. A missing name gives index -1 and so child -2.
		return content.getChildAt(rowNames(content).indexOf(name) * 2);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each pass idles the main looper so posted work runs, then sleeps 20 ms so other threads
		// can progress. After ten seconds the assertion fails.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	List<String> responses() {
		List<String> states = new ArrayList<String>();
		// All broadcasts since the test began are scanned, so a repeated state appears more than
		// once. Tests that start the dialog again call clearBroadcastIntents first.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (GET_JAR_RESPONSE.equals(intent.getAction())) {
				states.add(intent.getStringExtra("state"));
			}
		}
		return states;
	}

	/** The GetJar page the stand-in shows, once the click on the GetJar row has run through. */
	Intent clickGetJar(ViewGroup content) throws Exception {
		row(content, "GetJar").performClick();
		waitFor(() -> responses().contains("close"));
		Intent page;
		// Skips earlier started activities until the GetJar show-page intent. An empty queue
		// returns null, which fails with NullPointerException.
		do {
			page = shadowOf(app).getNextStartedActivity();
		} while (!"com.getjar.sdk.SHOW_PAGE".equals(page.getAction()));
		return page;
	}

	static File sdFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), "GoTheme/" + name);
	}
}
