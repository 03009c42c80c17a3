/*
 * Robolectric tests that start MainActivity through a lifecycle controller and check how its
 * WebView (R.id.mainwv) behaves. Shadows supply the inputs: network state, page progress, hit-test
 * results, key events, DownloadManager requests and completion broadcasts. The helpers build on
 * each other: longPress returns the dialog a long press opened, click presses a button and runs
 * posted work, download chains both and returns the newest request, and complete broadcasts a
 * finished download id. Assertions then read the shadow records of loaded URLs, dialogs, toasts
 * and started intents.
 */
package com.galtania.babaportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Expected first page after a successful start, and the page the home button loads.
	 */
	private static final String LOGIN_URL = "http://webhome.example";

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own controller
	 * and activity; tests that pause or destroy drive this same controller.
	 */
	private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

	/**
	 * setup() carries the activity through create, start and resume, so it comes back resumed,
	 * which the download-toast test relies on.
	 */
	private MainActivity start() {
		return controller.setup().get();
	}

	private WebView webView(MainActivity activity) {
		return (WebView) activity.findViewById(R.id.mainwv);
	}

	/**
	 * Resetting first makes a null return mean this press opened no dialog, instead of returning
	 * one left over from an earlier press.
	 */
	private AlertDialog longPress(WebView wv, int type, String extra) {
		ShadowAlertDialog.reset();
		shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		wv.showContextMenu();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idling the main looper runs whatever the button handler posted, such as a toast, a download
	 * enqueue or a dismiss, before the caller asserts.
	 */
	private void click(AlertDialog alert, int button) {
		alert.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands a key to the WebView's own View dispatch, as the WebView's engine does. */
	private boolean back(WebView wv) {
		// The returned flag is true when the dispatch consumed the key; the back test reads false
		// as the key passing on to the activity.
		return Shadow.directlyOn(wv, View.class, "dispatchKeyEvent", ClassParameter.from(KeyEvent.class, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	/**
	 * The request is read at count minus one, so the first call in a test returns request 0 and
	 * the second returns request 1, matching the ids later passed to complete.
	 */
	private DownloadManager.Request download(MainActivity activity, String url) {
		click(longPress(webView(activity), WebView.HitTestResult.SRC_ANCHOR_TYPE, url), DialogInterface.BUTTON_POSITIVE);
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		return shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
	}

	/**
	 * Idling lets the registered receiver handle the broadcast before the test checks for toasts.
	 */
	private void complete(MainActivity activity, long id) {
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startOnlineLoadsThePortalWithItsSettings() {
		WebView wv = webView(start());
		WebSettings settings = wv.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getUseWideViewPort());
		assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
		assertFalse(settings.getBuiltInZoomControls());
		assertEquals(LOGIN_URL, shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void startOfflineAlertsAndOkFinishes() {
		// Every network is marked disconnected before setup, so the connectivity check made while
		// the activity starts sees no connection.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		MainActivity activity = start();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Internet Connection", shadowOf(alert).getTitle());
		assertEquals(R.drawable.fail, shadowOf(alert).getIconId());
		assertFalse(shadowOf(alert).isCancelable());
		// A null last URL shows that nothing was loaded while offline.
		assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
		click(alert, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void progressShowsPercentUntilHundredThenNextLoadBuildsFreshDialog() {
		WebView wv = webView(start());
		WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
		// Trace: 40 shows the spinner dialog with "40%" and hides the WebView, 100 dismisses it
		// and shows the WebView, and a later 10 builds a new dialog rather than reusing the first.
		chrome.onProgressChanged(wv, 40);
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		assertEquals("40%", ((TextView) first.findViewById(R.id.spinnerText)).getText().toString());
		assertEquals(View.INVISIBLE, wv.getVisibility());
		chrome.onProgressChanged(wv, 100);
		assertFalse(first.isShowing());
		assertEquals(View.VISIBLE, wv.getVisibility());
		chrome.onProgressChanged(wv, 10);
		assertNotSame(first, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pageFinishedAndDestroyCloseTheDialog() {
		WebView wv = webView(start());
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 60);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Page finished closes the dialog even though progress stopped at 60.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, LOGIN_URL);
		assertFalse(dialog.isShowing());
		assertEquals(View.VISIBLE, wv.getVisibility());
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 60);
		dialog = ShadowDialog.getLatestDialog();
		// The second dialog, still open, has to be closed by the lifecycle teardown alone.
		controller.pause().stop().destroy();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void refreshReinstallsTheClientsAndReloadsThroughJavaScript() {
		MainActivity activity = start();
		WebView wv = webView(activity);
		// Clearing the client lets the test see that refresh installs a new one.
		wv.setWebViewClient(null);
		activity.findViewById(R.id.refresh).performClick();
		assertNotNull(shadowOf(wv).getWebViewClient());
		assertEquals("javascript:window.location.reload(true)", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void homeLoadsThePortal() {
		MainActivity activity = start();
		// Loading another page first ensures the home click produces a load of its own.
		webView(activity).loadUrl("http://webhome.example/other");
		activity.findViewById(R.id.home).performClick();
		assertEquals(LOGIN_URL, shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void closeToastsAndFinishes() {
		MainActivity activity = start();
		activity.findViewById(R.id.close).performClick();
		assertEquals("Om Shanti !!!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backGoesBackInHistoryElsePassesToTheActivity() {
		MainActivity activity = start();
		WebView wv = webView(activity);
		// With history available, back calls goBack once and is consumed; without it, the key is
		// not consumed and the goBack count stays at 1.
		shadowOf(wv).setCanGoBack(true);
		assertTrue(back(wv));
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		shadowOf(wv).setCanGoBack(false);
		assertFalse(back(wv));
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
	}

	@Test
	public void mediaLinksOpenAChooserOtherUrlsLoad() {
		MainActivity activity = start();
		WebView wv = webView(activity);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// The ".Mp3" extension in mixed case still counts as media; a ".pdf" URL with a query
		// string returns false and starts no activity.
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://webhome.example/Talk.Mp3"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://webhome.example/Talk.Mp3", view.getDataString());
		assertFalse(client.shouldOverrideUrlLoading(wv, "http://webhome.example/a.pdf?x=1"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void longPressOnMediaDownloadsIntoDownloads() {
		MainActivity activity = start();
		// The encoded "%20" must come out as a space in the saved file name checked below.
		AlertDialog alert = longPress(webView(activity), WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://webhome.example/My%20Talk.mp3");
		assertEquals("Download", shadowOf(alert).getTitle());
		assertEquals(R.drawable.success, shadowOf(alert).getIconId());
		click(alert, DialogInterface.BUTTON_POSITIVE);
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		assertEquals(new File(folder, "My Talk.mp3").getPath(), shadowOf(request).getDestination().getPath());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download started...\n\nLocation => " + folder));
		assertFalse(alert.isShowing());
	}

	@Test
	public void cancelOnlyClosesTheDownloadDialog() {
		MainActivity activity = start();
		AlertDialog alert = longPress(webView(activity), WebView.HitTestResult.IMAGE_TYPE, "http://webhome.example/photo.JPG");
		// The neutral button cancels, so it must neither enqueue a request nor leave the dialog
		// open.
		click(alert, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(alert.isShowing());
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(0, shadowOf(dm).getRequestCount());
	}

	@Test
	public void otherTypesAndEmptyValuesGiveNoDialog() {
		WebView wv = webView(start());
		// A non-media anchor, an image with a null extra and an unknown type give no dialog, while
		// a media anchor between them still gives one.
		assertNull(longPress(wv, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://webhome.example/page.html"));
		assertNull(longPress(wv, WebView.HitTestResult.IMAGE_TYPE, null));
		assertNotNull(longPress(wv, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://webhome.example/a.mp3"));
		assertNull(longPress(wv, WebView.HitTestResult.UNKNOWN_TYPE, null));
	}

	@Test
	public void imageLinkTargetIsCaughtOnceAndOfferedAtOnce() {
		WebView wv = webView(start());
		// An image-anchor press with a null extra shows no dialog but installs a catching client;
		// it intercepts the next URL (the pdf) and opens the dialog at once, then the client after
		// it lets the html page load normally.
		click(longPress(wv, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://webhome.example/a.mp3"), DialogInterface.BUTTON_NEUTRAL);
		assertNull(longPress(wv, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, null));
		WebViewClient catcher = shadowOf(wv).getWebViewClient();
		assertTrue(catcher.shouldOverrideUrlLoading(wv, "http://webhome.example/talk.pdf"));
		assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://webhome.example/page.html"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		click(alert, DialogInterface.BUTTON_POSITIVE);
		DownloadManager dm = (DownloadManager) wv.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals("http://webhome.example/talk.pdf", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
	}

	@Test
	public void finishedDownloadToastsItsStatusOnlyWhileResumed() {
		MainActivity activity = start();
		// A completion before any request is queued produces no toast.
		complete(activity, 0);
		assertEquals(0, ShadowToast.shownToastCount());
		shadowOf(download(activity, "http://webhome.example/a.mp3")).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		complete(activity, 0);
		assertEquals("Download finished :-)", ShadowToast.getTextOfLatestToast());
		shadowOf(download(activity, "http://webhome.example/b.mp4")).setStatus(DownloadManager.STATUS_FAILED);
		complete(activity, 1);
		assertEquals("Download failed :-(", ShadowToast.getTextOfLatestToast());
		// Once paused, a completion broadcast adds no toast, so the count stays unchanged.
		controller.pause();
		int toasts = ShadowToast.shownToastCount();
		complete(activity, 1);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
