/*
 * One test for each job of the app (shared/JOBS.md), then the rules that they rest on, each
 * through MainActivity as Robolectric starts it: the WebView's clients and the Android bridge are
 * taken from ShadowWebView. Billing is the real library, with no Play Store here; where a rule needs
 * purchases, the tests hand the app's own purchase listener a list, or swap in a mock client.
 */
package com.taltavan.cdranalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.Button;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts from a fresh activity, built by start(). The helpers reach the WebView through
 * its shadow and reach the bridge and the activity's field "billing" by reflection. If that field
 * or the "Android" interface name is renamed, these tests fail.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The exact URL the app loads at start, on the asset loader's host. Tests compare loaded URLs
   * against it and ask the client to serve it.
   */
  private static final String HOME = "https://appassets.androidplatform.net/assets/index.html";

  /**
   * Kept so a test can drive the activity's lifecycle past resume, as the billing test does when
   * it destroys the activity.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  /**
   * setup() takes the activity through create, start and resume, so the WebView already has its
   * clients and the bridge attached. One test calls this again to rebuild the activity after
   * changing prefs.
   */
  @Before public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = Launcher.web(activity);
  }

  // ---- Start and the page ----

  @Test public void startLoadsHomeOnADarkRootAndTheLoaderServesThePage() throws Exception {
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    // The dark colour sits on the WebView's parent root, not on the WebView itself.
    ColorDrawable bg = (ColorDrawable) ((View) web.getParent()).getBackground();
    assertEquals(0xFF0F1B2D, bg.getColor());
    assertTrue(Launcher.page(web, HOME).contains("<title>CDR Analyzer</title>"));
    // For a URL outside the asset host the client returns null, which leaves the load to WebView.
    assertNull(Launcher.page(web, "https://example.com/"));
  }

  @Test public void thePageCallsTheBridgeAndHoldsTheControlsThatTheAppLooksUp() throws Exception {
    String page = Launcher.page(web, HOME);
    // Each string is a hook that the app's Java side relies on: a bridge call, an element id that
    // back handling looks up, a callback the app evaluates, or a link form that navigation
    // handling must accept.
    for (String part : new String[] {"Android.splashDone()", "Android.isPremium()",
        "window.__premium = function", "id=\"vm\" class=\"h\"", "id=\"vx\"",
        "Android.buy('yearly')", "Android.buy('6months')", "id=\"tb\"", "id=\"bd\"",
        "'open'", "Android.restore()", "window.print()", "Android.getDeviceId()",
        "navigator.clipboard.writeText", "type=\"file\"", "getCurrentPosition",
        "target=\"_blank\"", "href=\"geo:", "href=\"whatsapp:", "package=com.whatsapp;",
        "S.browser_fallback_url=https", "id=\"adg\"", "Android.adsEnabled()",
        "Android.showRewarded()", "window.__adClose = function"}) {
      // The part itself is the failure message, so a failing run names the missing piece.
      assertTrue(part, page.contains(part));
    }
  }

  @Test public void thePremiumFlagCachedInPrefsIsReadAtStart() throws Exception {
    // With nothing in prefs, the bridge reports false.
    assertEquals(false, bridge("isPremium"));
    // commit() writes synchronously, so the activity rebuilt on the next line already sees the
    // flag. The test calls start() again because the flag is read when the activity is created.
    prefs().edit().putBoolean("premium", true).commit();
    start();
    assertEquals(true, bridge("isPremium"));
  }

  // ---- Zoom and insets ----

  @Test public void zoomButtonShowsOnSplashDoneAndSwapsItsLabel() throws Exception {
    Button zoom = zoomButton();
    // The zoom button stays hidden while the splash runs.
    assertEquals(View.GONE, zoom.getVisibility());
    bridge("splashDone");
    assertEquals(View.VISIBLE, zoom.getVisibility());
    String label = zoom.getText().toString();
    // The label flips on each click and returns after two, so the button toggles between exactly
    // two states.
    zoom.performClick();
    assertNotEquals(label, zoom.getText().toString());
    zoom.performClick();
    assertEquals(label, zoom.getText().toString());
  }

  @Test public void zoomButtonShowsAfterNineSecondsWithoutSplashDone() {
    // After 8 seconds the button is still hidden, and by 9 it shows. The fallback delay therefore
    // lies after 8 and no later than 9 seconds from setup.
    shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
    assertEquals(View.GONE, zoomButton().getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    assertEquals(View.VISIBLE, zoomButton().getVisibility());
  }

  @Test public void rootIsPaddedBySystemBarsCutoutAndKeyboard() {
    View root = (View) web.getParent();
    // The values differ on every side, so each assertion shows which inset set that side's
    // padding.
    ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4))
        .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(9, 0, 0, 0))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 50)).build());
    // The expected padding is the per-side maximum of the three inset types. Left is max(1, 9) = 9
    // from the cutout, top 2 and right 3 come from the system bars, and bottom is max(4, 50) = 50
    // from the keyboard.
    assertEquals(Arrays.asList(9, 2, 3, 50), Arrays.asList(root.getPaddingLeft(),
        root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
  }

  // ---- Navigation, external links and popups ----

  @Test public void assetAndSubframeNavigationsStayOthersGoOut() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Returning false keeps the load inside the WebView. That holds for a main-frame asset URL and
    // for any subframe, whatever its host.
    assertFalse(client.shouldOverrideUrlLoading(web, Launcher.request(HOME + "#x", true)));
    assertFalse(client.shouldOverrideUrlLoading(web,
        Launcher.request("https://frame.example/", false)));
    // No activity has started so far, so neither load above left the app.
    assertNull(shadowOf(activity).getNextStartedActivity());
    // A main-frame URL outside the asset host returns true and is opened outside the app with
    // ACTION_VIEW.
    assertTrue(client.shouldOverrideUrlLoading(web,
        Launcher.request("https://example.com/", true)));
    assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test public void externalLinksOpenOnlyForTheirSchemesAndAllowedPackages() {
    // Plain http, https, geo and whatsapp URLs each leave unchanged as the data of an ACTION_VIEW
    // intent.
    for (String url : new String[] {"http://a.example/", "https://a.example/", "geo:1,2",
        "whatsapp://send?text=x"}) {
      Intent in = open(url);
      assertEquals(Intent.ACTION_VIEW, in.getAction());
      assertEquals(url, in.getDataString());
    }
    // An intent: URL whose scheme is geo is rebuilt as the plain geo URL.
    assertEquals("geo:1,2", open("intent:1,2#Intent;scheme=geo;end").getDataString());
    // An intent: URL for the allowed package keeps that package. Its explicit component is dropped
    // and the BROWSABLE category is added, so a link cannot aim at one chosen activity.
    Intent in = open("intent://send#Intent;scheme=whatsapp;package=com.whatsapp;"
        + "component=com.whatsapp/.Other;end");
    assertEquals("com.whatsapp", in.getPackage());
    assertNull(in.getComponent());
    assertTrue(in.hasCategory(Intent.CATEGORY_BROWSABLE));
    // A disallowed scheme with another package, and a mailto link, start nothing, and neither
    // shows a toast.
    assertNull(open("intent://x#Intent;scheme=evil;package=com.evil.app;end"));
    assertNull(open("mailto:a@example.com"));
    assertNull(ShadowToast.getLatestToast());
    // An intent: URL that cannot be parsed also starts nothing, but it shows a toast.
    assertNull(open("intent:#Intent;no-such-part;end"));
    assertTrue(ShadowToast.shownToastCount() > 0);
  }

  @Test public void intentLinkWithoutAHandlerOpensItsWebFallback() {
    String fallback = "https://www.whatsapp.com/";
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.browser";
    browser.activityInfo.name = "com.browser.Main";
    // Only the fallback URL resolves. With checkActivities(true), starting the package intent,
    // which has no resolving activity, fails under Robolectric.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)), browser);
    shadowOf(activity.getApplication()).checkActivities(true);
    // The fallback is percent-encoded inside the intent URL. https%3A%2F%2Fwww... must decode to
    // the plain https URL in the started intent.
    Intent in = open("intent://send#Intent;scheme=whatsapp;package=com.whatsapp;"
        + "S.browser_fallback_url=https%3A%2F%2Fwww.whatsapp.com%2F;end");
    assertEquals(fallback, in.getDataString());
    assertEquals(Intent.ACTION_VIEW, in.getAction());
  }

  @Test public void aPopupsFirstUrlLeavesTheAppAndThePopupIsDestroyed() {
    WebView.WebViewTransport transport = web.new WebViewTransport();
    // The transport travels in msg.obj, where the app expects to put the popup WebView.
    Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
    // true accepts the new window.
    assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg));
    // Idling runs work queued on the main looper before the popup is read back from the transport.
    shadowOf(Looper.getMainLooper()).idle();
    WebView popup = transport.getWebView();
    // The popup's first main-frame URL is taken away from it and opened outside the app.
    assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup,
        Launcher.request("https://b.example/", true)));
    assertEquals("https://b.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    // After handing its URL out, the popup WebView is destroyed rather than kept.
    assertTrue(shadowOf(popup).wasDestroyCalled());
  }

  // ---- Page overrides, file chooser, location and back ----

  @Test public void eachPageLoadReplacesPrintAndClipboard() {
    // onPageFinished evaluates a script on each load. The script replaces window.print with a call
    // to Android.print() and routes clipboard writes to Android.copy.
    shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
    String js = shadowOf(web).getLastEvaluatedJavascript();
    assertTrue(js, js.contains("window.print=function") && js.contains("Android.print()"));
    assertTrue(js, js.contains("'clipboard'") && js.contains("Android.copy(String(t))"));
  }

  @Test public void fileChooserResultsReachThePage() throws Exception {
    // The WebView provider's part (parseResult) belongs to the host; this one answers as it does.
    ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
    // Statics answers parseResult. RESULT_OK yields a one-element array holding the result
    // intent's data Uri, and any other code yields null.
    Object statics = Proxy.newProxyInstance(loader,
        new Class<?>[] {WebViewFactoryProvider.Statics.class},
        (p, m, a) -> (int) a[0] == Activity.RESULT_OK ? new Uri[] {((Intent) a[1]).getData()} : null);
    // The provider proxy answers every method with statics, so the platform's lookup of the
    // provider's statics finds the proxy above.
    ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance",
        Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.class},
            (p, m, a) -> statics));
    try {
      WebChromeClient chrome = shadowOf(web).getWebChromeClient();
      WebChromeClient.FileChooserParams params = mock(WebChromeClient.FileChooserParams.class);
      when(params.createIntent()).thenReturn(new Intent(Intent.ACTION_GET_CONTENT));
      List<Uri[]> page = new ArrayList<>();
      Uri file = Uri.parse("content://files/calls.csv");

      // Opening the chooser returns true and starts the picker intent from params.createIntent()
      // for a result.
      assertTrue(chrome.onShowFileChooser(web, page::add, params));
      Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
      // An OK result carrying a file delivers the array [file] to the page's callback.
      shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
      assertArrayEquals(new Uri[] {file}, page.get(0));

      chrome.onShowFileChooser(web, page::add, params);
      picker = shadowOf(activity).getNextStartedActivityForResult().intent;
      // A cancelled result still answers the callback once, with null, so the page is not left
      // waiting.
      shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
      assertEquals(2, page.size());
      assertNull(page.get(1));

      List<Uri[]> second = new ArrayList<>();
      // This chooser stays open while the next one opens.
      chrome.onShowFileChooser(web, page::add, params);
      // A second chooser opened while one is pending answers the first callback with null, which
      // brings page to three entries. The new callback gets nothing until its own result arrives.
      chrome.onShowFileChooser(web, second::add, params);
      assertEquals(3, page.size());
      assertNull(page.get(2));
      assertTrue(second.isEmpty());
    } finally {
      ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }
  }

  @Test public void locationAsksThePermissionUnlessGrantedAndPassesItsAnswerOn() {
    List<String> answers = new ArrayList<>();
    GeolocationPermissions.Callback page =
        (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    // The loop runs twice while the permission is still not granted. Each prompt asks for
    // ACCESS_FINE_LOCATION again, and the grant result is passed to the page as allow.
    for (int result : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
      chrome.onGeolocationPermissionsShowPrompt("https://o", page);
      PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
      assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
          asked.requestedPermissions);
      // The request code comes from the recorded request, so the activity matches the answer to
      // the pending prompt.
      activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
          new int[] {result});
    }
    PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
    // Once the permission is granted, a prompt answers at once without a new request. The last
    // request stays the same object.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    chrome.onGeolocationPermissionsShowPrompt("https://p", page);
    assertSame(last, shadowOf(activity).getLastRequestedPermission());
    // Retain is false in every answer, so the page is asked again on its next prompt.
    assertEquals(Arrays.asList("https://o true false", "https://o false false",
        "https://p true false"), answers);
  }

  @Test public void backClosesAnOverlayOrElseFinishes() {
    // Back does not finish right away. It evaluates a script that checks the listed overlays and
    // the ad callback.
    activity.getOnBackPressedDispatcher().onBackPressed();
    String js = shadowOf(web).getLastEvaluatedJavascript();
    for (String id : new String[] {"'vm'", "'vx'", "'adg'", "__adClose", "'tb'", "'bd'"}) {
      assertTrue(id, js.contains(id));
    }
    // The answer "1" means the script closed something, so the activity stays.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertFalse(activity.isFinishing());
    activity.getOnBackPressedDispatcher().onBackPressed();
    ValueCallback<String> nothingOpen = shadowOf(web).getLastEvaluatedJavascriptCallback();
    // The answer "0" means nothing was open, so the activity finishes.
    nothingOpen.onReceiveValue("0");
    assertTrue(activity.isFinishing());
    // Where back only moved the task away, the next back still asks the page first.
    activity.getOnBackPressedDispatcher().onBackPressed();
    // A fresh callback shows that this back ran the script again rather than finishing straight
    // away.
    assertNotSame(nothingOpen, shadowOf(web).getLastEvaluatedJavascriptCallback());
  }

  // ---- Billing and premium ----

  @Test public void premiumFollowsPurchasedSubscriptionsAndRestores() throws Exception {
    // The listener is taken from the real client before mockBilling swaps the field. It still
    // belongs to the activity, and the activity then reaches the mock.
    PurchasesUpdatedListener updates = fromBilling(PurchasesUpdatedListener.class);
    BillingClient billing = mockBilling();
    List<Purchase> pending = Collections.singletonList(purchase(Purchase.PurchaseState.PENDING));
    // A purchase list holding only a pending purchase neither grants premium nor evaluates any
    // script.
    updates.onPurchasesUpdated(result(BillingResponseCode.OK), pending);
    assertEquals(false, bridge("isPremium"));
    assertNull(shadowOf(web).getLastEvaluatedJavascript());

    updates.onPurchasesUpdated(result(BillingResponseCode.OK),
        Collections.singletonList(purchase(Purchase.PurchaseState.PURCHASED)));
    // Idling runs queued main-looper work before the flag, prefs and script are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(true, bridge("isPremium"));
    assertTrue(prefs().getBoolean("premium", false));
    assertEquals("window.__premium&&window.__premium(true)",
        shadowOf(web).getLastEvaluatedJavascript());
    // The purchase is built with acknowledged false, so granting premium also acknowledges it
    // through the client.
    verify(billing).acknowledgePurchase(any(), any());

    // A purchase update holding only a pending one changes nothing; a restore with none clears.
    updates.onPurchasesUpdated(result(BillingResponseCode.OK), pending);
    assertEquals(true, bridge("isPremium"));
    // The restore queries the mock, which reports no purchases. That clears the flag, the cached
    // pref and the page's state.
    bridge("restore");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(false, bridge("isPremium"));
    assertFalse(prefs().getBoolean("premium", true));
    assertEquals("window.__premium&&window.__premium(false)",
        shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test public void aFailedPurchaseShowsAToastButACancelStaysSilent() throws Exception {
    PurchasesUpdatedListener updates = fromBilling(PurchasesUpdatedListener.class);
    // USER_CANCELED shows no toast.
    updates.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
    assertEquals(0, ShadowToast.shownToastCount());
    // Any other failure shows exactly one toast, and premium stays off.
    updates.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals(false, bridge("isPremium"));
  }

  @Test public void buyWithoutGooglePlayEndsInItsToast() throws Exception {
    // With the real client and no store here, the purchase fails on billing's own thread.
    bridge("buy", "yearly");
    // The loop polls up to 150 times at 100 ms, about 15 seconds. It idles the main looper on each
    // pass so a toast posted from the other thread gets shown.
    for (int i = 0; i < 150 && ShadowToast.getLatestToast() == null; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Only the toast's fixed prefix is checked, so the rest of the message can carry the failure
    // detail.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
        "\u09aa\u09cd\u09b0\u09bf\u09ae\u09bf\u09af\u09bc\u09be\u09ae"));
    assertEquals(false, bridge("isPremium"));
  }

  @Test public void buyWhenBillingIsNotReadyShowsAToast() throws Exception {
    BillingClient billing = mockBilling();
    // When the client is not ready, buy shows its toast synchronously; no waiting is needed.
    when(billing.isReady()).thenReturn(false);
    bridge("buy", "6months");
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Google Play"));
  }

  @Test public void billingConnectsAtStartQueriesOnSuccessAndClosingEndsIt() throws Exception {
    BillingClientStateListener setup = fromBilling(BillingClientStateListener.class);
    BillingClient billing = mockBilling();
    // A failed setup makes no purchase query.
    setup.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE));
    verify(billing, never()).queryPurchasesAsync(any(), any());
    // A successful setup queries purchases once. The listener was captured from the real client,
    // but the query reaches the mock placed in the field.
    setup.onBillingSetupFinished(result(BillingResponseCode.OK));
    verify(billing).queryPurchasesAsync(any(), any());
    // Destroying the activity ends the billing connection.
    controller.pause().stop().destroy();
    verify(billing).endConnection();
  }

  // ---- The rest of the bridge ----

  @Test @Config(shadows = RecordingPrintManager.class)
  public void printSendsThePageToTheSystemPrintAsLandscapeA4() throws Exception {
    // The job name and attributes are recorded by the shadow below, since nothing is printed here.
    bridge("print");
    assertEquals("CDR Analyzer", RecordingPrintManager.job);
    // The page prints as landscape A4.
    assertEquals(PrintAttributes.MediaSize.ISO_A4.asLandscape(),
        RecordingPrintManager.attributes.getMediaSize());
  }

  @Test public void copyPutsTheTextOnTheClipboard() throws Exception {
    // copy reports true, and the clipboard's first item holds the text unchanged.
    assertEquals(true, bridge("copy", "0123456789"));
    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("0123456789", cm.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void deviceIdIsAndroidIdOrUnknown() throws Exception {
    // With no ANDROID_ID set, the bridge returns "unknown" instead of null.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
    assertEquals("unknown", bridge("getDeviceId"));
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
    assertEquals("a1b2", bridge("getDeviceId"));
  }

  @Test public void adsAreOff() throws Exception {
    // Ads are off, and showRewarded neither evaluates a script nor starts an activity.
    assertEquals(false, bridge("adsEnabled"));
    String before = shadowOf(web).getLastEvaluatedJavascript();
    bridge("showRewarded");
    assertEquals(before, shadowOf(web).getLastEvaluatedJavascript());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  // ---- Helpers ----

  /** Records what the app hands to the system print; the print feature is absent here. */
  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    /**
     * Static, so the test reads the last call without holding the shadow instance. The values
     * persist until the next print call overwrites them.
     */
    static String job;
    static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
      job = name;
      attributes = attrs;
      // The app gets null in place of a print job.
      return null;
    }
  }

  /** Calls a method of the object that MainActivity adds as window.Android. */
  private Object bridge(String name, Object... args) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface("Android");
    // Matching is by name only: the first declared method with that name is invoked, so overloads
    // are not told apart.
    for (Method m : bridge.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        // The bridge's class or method may not be accessible from here, so access is forced.
        m.setAccessible(true);
        return m.invoke(bridge, args);
      }
    }
    // Thrown when the bridge has no method of that name.
    throw new NoSuchMethodException(name);
  }

  private SharedPreferences prefs() {
    // The prefs file in which the app caches the premium flag.
    return activity.getSharedPreferences("cdr", Context.MODE_PRIVATE);
  }

  private Button zoomButton() {
    // The root holds the WebView first and the zoom button second.
    return (Button) ((ViewGroup) web.getParent()).getChildAt(1);
  }

  /** Sends url down the main frame, as a tap on a link does, and returns what that started. */
  private Intent open(String url) {
    // getNextStartedActivity removes what it returns, so each call sees only the starts since the
    // last read. It returns null when nothing started.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Launcher.request(url, true));
    return shadowOf(activity).getNextStartedActivity();
  }

  private static BillingResult result(int code) {
    // Only the response code is set; the debug message is left at its default.
    return BillingResult.newBuilder().setResponseCode(code).build();
  }

  private static Purchase purchase(int state) throws Exception {
    // The JSON purchaseState field counts 0 purchased, 4 pending.
    int json = state == Purchase.PurchaseState.PURCHASED ? 0 : 4;
    // The signature is empty. The product is the app's yearly subscription, and acknowledged is
    // false so the app must acknowledge a purchased one.
    return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + AdConfig.PRODUCT_YEARLY
        + "\",\"purchaseToken\":\"token\",\"purchaseState\":" + json
        + ",\"acknowledged\":false}", "");
  }

  /** Puts a mock client in the app's place; its restores find no purchase. */
  private BillingClient mockBilling() {
    BillingClient billing = mock(BillingClient.class);
    // Reports ready, so buy and restore go ahead instead of showing the not-ready toast.
    when(billing.isReady()).thenReturn(true);
    // Answers any purchase query at once, on the calling thread, with OK and an empty list.
    doAnswer(inv -> {
      ((PurchasesResponseListener) inv.getArgument(1))
          .onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.emptyList());
      return null;
    }).when(billing).queryPurchasesAsync(any(), any());
    // Replaces the activity's own client, so every later call from the app goes to this mock.
    ReflectionHelpers.setField(activity, "billing", billing);
    return billing;
  }

  /** What the app handed to the real billing client, found by its type. */
  private <T> T fromBilling(Class<T> type) throws IllegalAccessException {
    // Searches the client the app created, up to three levels deep.
    return type.cast(find(ReflectionHelpers.getField(activity, "billing"), type, 3));
  }

  /**
   * Walks o's fields from its class up to Object, skipping static and primitive ones. It returns
   * the first value of the given type, or null when none is found.
   */
  private static Object find(Object o, Class<?> type, int depth) throws IllegalAccessException {
    for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
        f.setAccessible(true);
        Object v = f.get(o);
        if (type.isInstance(v)) return v;
        // It descends only into non-null values from the billing library's packages, with one less
        // level each time. At depth 3 that covers the client plus three nested levels.
        if (v != null && depth > 0 && v.getClass().getName().startsWith("com.android.billing")) {
          Object found = find(v, type, depth - 1);
          if (found != null) return found;
        }
      }
    }
    return null;
  }
}
