/*
 * Runs the app as a single WebView that loads bundled HTML from the APK's assets and links it to
 * native features through a JavaScript bridge named Android. Top-frame navigations away from the
 * asset host, popup windows and intent links are handed to openExternal, which launches only a
 * limited set of schemes and packages. File chooser and geolocation requests park their WebView
 * callbacks in fields until an activity-result launcher answers them. Google Play Billing tracks a
 * subscription, caches the result in SharedPreferences and pushes it to the page, while the page
 * asks for purchases, restores, printing and clipboard copies through Bridge.
 */
package com.taltavan.cdranalyzer;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewAssetLoader;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * ============================================================
 * MainActivity
 * ============================================================
 * Hosts the app WebView.
 */
public class MainActivity extends AppCompatActivity {

  /**
   * WebViewAssetLoader's default domain; with the "/assets/" path handler, HOME resolves to
   * assets/index.html inside the APK.
   */
  private static final String ASSET_HOST = "https://appassets.androidplatform.net/";
  private static final String HOME = ASSET_HOST + "assets/index.html";
  /**
   * An intent: link that names a package is launched only if that package is in this set; a link
   * with no package is still allowed.
   */
  private static final Set<String> ALLOWED_PACKAGES =
      new HashSet<>(Arrays.asList(
          "com.whatsapp", "com.whatsapp.w4b", "com.imo.android.imoim",
          "com.eyecon.global", "com.google.android.apps.maps"));

  private WebView web;
  private WebViewAssetLoader loader;
  /**
   * Pending file-chooser callback, held from onShowFileChooser until the filePicker result
   * arrives; WebView expects each callback to be answered once.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Geolocation callback and origin saved while the runtime permission dialog is open, answered
   * and cleared by locationPermission.
   */
  private GeolocationPermissions.Callback geoCallback;
  private String geoOrigin;

  private Button zoomBtn;

  @Override
  protected void onCreate(Bundle b) {
    // EdgeToEdge is enabled before super.onCreate so the window draws behind the system bars, and
    // the insets listener below adds the padding back.
    EdgeToEdge.enable(this);
    super.onCreate(b);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF0F1B2D);
    // Reads the cached premium flag before the page loads, so Bridge.isPremium has an answer
    // before billing replies; prefs and premium are declared further down but set here.
    prefs = getSharedPreferences("cdr", MODE_PRIVATE);
    premium = prefs.getBoolean("premium", false);

    web = new WebView(this);
    root.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);

    // Pads the root by the system bar, cutout and keyboard insets so the WebView and zoom button
    // stay visible; returning CONSUMED keeps the children from applying them again.
    ViewCompat.setOnApplyWindowInsetsListener(root, (v, i) -> {
      Insets s = i.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout()
          | WindowInsetsCompat.Type.ime());
      v.setPadding(s.left, s.top, s.right, s.bottom);
      return WindowInsetsCompat.CONSUMED;
    });

    // ---- Floating Zoom toggle button (bottom-right). Starts hidden, shown after splash. ----
    final boolean[] zoomed = {false};
    zoomBtn = new Button(this);
    zoomBtn.setVisibility(View.GONE);
    zoomBtn.setText("\ud83d\udd0d \u09ac\u09a1\u09bc \u0995\u09b0\u09c7 \u09a6\u09c7\u0996\u09c1\u09a8");
    zoomBtn.setTextSize(13);
    zoomBtn.setTextColor(0xFFFFFFFF);
    zoomBtn.setAllCaps(false);
    GradientDrawable gbg = new GradientDrawable();
    gbg.setColor(0xCC1F5FBF);
    gbg.setCornerRadius(48);
    zoomBtn.setBackground(gbg);
    zoomBtn.setAlpha(0.92f);
    // Density is cut to a whole number, so a density of 2.75 gives 2 and 14 * dp becomes 28 px.
    int dp = (int) getResources().getDisplayMetrics().density;
    zoomBtn.setPadding(14 * dp, 6 * dp, 14 * dp, 6 * dp);
    FrameLayout.LayoutParams lp =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.BOTTOM | Gravity.END;
    lp.setMargins(0, 0, 14 * dp, 18 * dp);
    root.addView(zoomBtn, lp);
    // zoomed is a one-element array so the lambda can flip it; three zoomIn steps are undone by
    // three zoomOut steps, and the label swaps with each press.
    zoomBtn.setOnClickListener(v -> {
      if (!zoomed[0]) {
        web.zoomIn();
        web.zoomIn();
        web.zoomIn(); // huge zoom
        zoomBtn.setText("\u09b8\u09cd\u09ac\u09be\u09ad\u09be\u09ac\u09bf\u0995 \u0995\u09b0\u09c1\u09a8");
      } else {
        web.zoomOut();
        web.zoomOut();
        web.zoomOut();
        zoomBtn.setText("\ud83d\udd0d \u09ac\u09a1\u09bc \u0995\u09b0\u09c7 \u09a6\u09c7\u0996\u09c1\u09a8");
      }
      zoomed[0] = !zoomed[0];
    });

    // Maps requests under ASSET_HOST + "assets/" to files in the APK's assets folder, so pages
    // load over https without file access.
    loader = new WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
        .build();

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setGeolocationEnabled(true);
    // Multiple windows must be on so that window.open and target=_blank reach onCreateWindow below
    // instead of navigating the main view.
    s.setSupportMultipleWindows(true);
    s.setJavaScriptCanOpenWindowsAutomatically(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setSupportZoom(true);
    s.setBuiltInZoomControls(true);
    s.setDisplayZoomControls(false);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);

    // The page script and INJECT call these methods through the global name Android, so the name
    // must match on both sides.
    web.addJavascriptInterface(new Bridge(), "Android");

    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(
          WebView v, WebResourceRequest r) {
        // Every request goes through the loader; it returns null for URLs outside the asset path,
        // and WebView then loads those normally.
        return loader.shouldInterceptRequest(r.getUrl());
      }
      @Override public boolean shouldOverrideUrlLoading(
          WebView v, WebResourceRequest r) {
        // Subframe navigations stay in the WebView; only top-level navigations that leave
        // ASSET_HOST are cancelled and sent to openExternal.
        if (!r.isForMainFrame()) return false;
        String u = r.getUrl().toString();
        if (u.startsWith(ASSET_HOST)) return false;
        openExternal(u);
        return true;
      }
      @Override public void onPageFinished(WebView v, String url) {
        // Runs after every finished load because a navigation resets page globals, which would
        // drop the print and clipboard overrides.
        v.evaluateJavascript(INJECT, null);
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(
          WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // A chooser still waiting gets null first, so the earlier input is resolved before its
        // callback is replaced.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = cb;
        try {
          filePicker.launch(p.createIntent());
        } catch (ActivityNotFoundException e) {
          fileCallback = null;
          return false;
        }
        return true;
      }

      @Override public void onGeolocationPermissionsShowPrompt(
          String origin, GeolocationPermissions.Callback cb) {
        // If permission is already granted the origin is allowed at once; the last argument false
        // means WebView does not keep the decision.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
          cb.invoke(origin, true, false);
        } else {
          geoCallback = cb;
          geoOrigin = origin;
          locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
      }

      @Override public boolean onCreateWindow(
          WebView v, boolean isDialog, boolean gesture, Message resultMsg) {
        // The popup gets a hidden WebView that is never added to the layout; its first navigation
        // goes to openExternal and the view is destroyed, so popups always open outside the app.
        WebView temp = new WebView(MainActivity.this);
        temp.setWebViewClient(new WebViewClient() {
          @Override public boolean shouldOverrideUrlLoading(
              WebView view, WebResourceRequest request) {
            openExternal(request.getUrl().toString());
            view.destroy();
            return true;
          }
        });
        // The transport hands the new WebView back to the opener, and sendToTarget finishes window
        // creation.
        WebView.WebViewTransport t = (WebView.WebViewTransport) resultMsg.obj;
        t.setWebView(temp);
        resultMsg.sendToTarget();
        return true;
      }
    });

    OnBackPressedCallback back = new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        // Script closes the topmost overlay in order (element vm unless it has class h, the adg
        // panel through __adClose when defined, then the open tb drawer through bd) and returns 1
        // if it closed one; evaluateJavascript gives the result as the string "1" or "0".
        web.evaluateJavascript(
            "(function(){"
            + "var m=document.getElementById('vm');"
            + "if(m&&!m.classList.contains('h')){document.getElementById('vx').click();return 1}"
            + "var t=document.getElementById('tb');"
            + "var g=document.getElementById('adg');"
            + "if(g&&g.classList.contains('on')){if(window.__adClose)window.__adClose();else g.classList.remove('on');return 1}"
            + "if(t&&t.classList.contains('open')){document.getElementById('bd').click();return 1}"
            + "return 0})()",
            r -> {
              // When nothing was closed, this callback turns itself off and dispatches back again
              // so the default handler, usually finishing the activity, runs; then it turns itself
              // on again for when that handler only moved the task to the background.
              if (!"1".equals(r)) {
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
              }
            });
      }
    };
    getOnBackPressedDispatcher().addCallback(this, back);

    web.loadUrl(HOME);

    // Fallback in case the page never calls splashDone: make sure the zoom
    // button still appears.
    root.postDelayed(() -> { if (zoomBtn != null) zoomBtn.setVisibility(View.VISIBLE); }, 9000);

    // Billing starts last because setPremium calls into web, which must already exist.
    setupBilling();
  }

  /**
   * Replaces window.print with a version that fires beforeprint and afterprint around
   * Android.print, and replaces navigator.clipboard with a writeText that goes through
   * Android.copy and resolves at once; the try block keeps a failing property definition from
   * breaking the page.
   */
  private static final String INJECT =
      "(function(){try{"
      + "window.print=function(){try{window.dispatchEvent(new Event('beforeprint'))}catch(e){}"
      + "Android.print();try{window.dispatchEvent(new Event('afterprint'))}catch(e){}};"
      + "Object.defineProperty(navigator,'clipboard',{configurable:true,value:{"
      + "writeText:function(t){Android.copy(String(t));return Promise.resolve();}}});"
      + "}catch(e){}})();";

  @Override protected void onDestroy() {
    if (billing != null) billing.endConnection();
    super.onDestroy();
  }

  /**
   * Registered as a field initializer because launchers must be registered before the activity is
   * started; parseResult returns null on cancel, and that still resolves the waiting input.
   */
  private final ActivityResultLauncher<Intent> filePicker =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
          r -> {
            Uri[] u = WebChromeClient.FileChooserParams.parseResult(
                r.getResultCode(), r.getData());
            if (fileCallback != null) {
              fileCallback.onReceiveValue(u);
              fileCallback = null;
            }
          });

  /**
   * Sends the permission result to the stored geolocation callback, with false again so the grant
   * is not kept.
   */
  private final ActivityResultLauncher<String> locationPermission =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(),
          granted -> {
            if (geoCallback != null) {
              geoCallback.invoke(geoOrigin, granted, false);
              geoCallback = null;
            }
          });

  private BillingClient billing;
  private boolean premium = false;
  private SharedPreferences prefs;

  private void setupBilling() {
    // Purchase updates with OK are applied as non-restore so they can only turn premium on; a user
    // cancel stays silent and any other failure shows a toast.
    billing = BillingClient.newBuilder(this)
        .setListener((res, purchases) -> {
          if (res.getResponseCode() == BillingClient.BillingResponseCode.OK
              && purchases != null) applyPurchases(purchases, false);
          else if (res.getResponseCode()
              != BillingClient.BillingResponseCode.USER_CANCELED)
            Toast.makeText(this,
                "\u0995\u09c7\u09a8\u09be \u09b8\u09ae\u09cd\u09aa\u09c2\u09b0\u09cd\u09a3 \u09b9\u09af\u09bc\u09a8\u09bf",
                Toast.LENGTH_SHORT).show();
        })
        .enablePendingPurchases(PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts().enablePrepaidPlans().build())
        .enableAutoServiceReconnection().build();

    billing.startConnection(new BillingClientStateListener() {
      @Override public void onBillingSetupFinished(BillingResult r) {
        // Once connected, current subscriptions are queried so premium is restored after reinstall
        // or on a new device.
        if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) refreshPremium();
      }
      @Override public void onBillingServiceDisconnected() {}
    });
  }

  private void refreshPremium() {
    if (billing == null || !billing.isReady()) return;
    billing.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build(),
        (r, list) -> {
          // A failed query leaves the cached flag unchanged instead of clearing it.
          if (r.getResponseCode() == BillingClient.BillingResponseCode.OK)
            applyPurchases(list, true);
        });
  }

  /**
   * Any PURCHASED subscription makes the user premium and is acknowledged if not yet done; pending
   * ones count for nothing. A restore with no active purchase clears premium, e.g. an empty list
   * gives setPremium(false), while a purchase update holding only a PENDING item changes nothing.
   */
  private void applyPurchases(List<Purchase> purchases, boolean isRestore) {
    boolean active = false;
    for (Purchase p : purchases) {
      if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        active = true;
        if (!p.isAcknowledged())
          billing.acknowledgePurchase(
              AcknowledgePurchaseParams.newBuilder()
                  .setPurchaseToken(p.getPurchaseToken()).build(), br -> {});
      }
    }
    if (active) setPremium(true);
    else if (isRestore) setPremium(false);
  }

  /**
   * Saves the flag and tells the page through window.__premium if it is defined;
   * evaluateJavascript is posted to the UI thread because billing callbacks may come on another
   * thread. The boolean turns into a JavaScript literal, for example
   * "window.__premium&&window.__premium(true)".
   */
  private void setPremium(boolean v) {
    premium = v;
    prefs.edit().putBoolean("premium", v).apply();
    runOnUiThread(() -> web.evaluateJavascript(
        "window.__premium&&window.__premium(" + v + ")", null));
  }

  private void buy(String key) {
    // Only the exact key "yearly" picks the yearly product; any other value, null included, picks
    // the six-month one.
    String id = "yearly".equals(key) ? AdConfig.PRODUCT_YEARLY : AdConfig.PRODUCT_6MONTHS;
    if (billing == null || !billing.isReady()) {
      Toast.makeText(this,
          "Google Play \u09b8\u0982\u09af\u09cb\u0997 \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf, \u098f\u0995\u099f\u09c1 \u09aa\u09b0\u09c7 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8",
          Toast.LENGTH_LONG).show();
      return;
    }
    QueryProductDetailsParams params =
        QueryProductDetailsParams.newBuilder().setProductList(
                Collections.singletonList(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()))
            .build();
    billing.queryProductDetailsAsync(params, (res, list) -> {
      List<ProductDetails> details = list.getProductDetailsList();
      if (res.getResponseCode() != BillingClient.BillingResponseCode.OK
          || details.isEmpty()) {
        runOnUiThread(() -> Toast.makeText(this,
            "\u09aa\u09cd\u09b0\u09bf\u09ae\u09bf\u09af\u09bc\u09be\u09ae \u098f\u0996\u09a8\u09cb \u099a\u09be\u09b2\u09c1 \u09b9\u09af\u09bc\u09a8\u09bf (Play Console-\u098f \u09b8\u09be\u09ac\u09b8\u09cd\u0995\u09cd\u09b0\u09bf\u09aa\u09b6\u09a8 \u09a4\u09c8\u09b0\u09bf \u0995\u09b0\u09a4\u09c7 \u09b9\u09ac\u09c7)",
            Toast.LENGTH_LONG).show());
        return;
      }
      // The first product and its first offer token are used; with no offers the method returns
      // without any message.
      ProductDetails pd = details.get(0);
      List<ProductDetails.SubscriptionOfferDetails> offers =
          pd.getSubscriptionOfferDetails();
      if (offers == null || offers.isEmpty()) return;
      BillingFlowParams.ProductDetailsParams dp =
          BillingFlowParams.ProductDetailsParams.newBuilder()
              .setProductDetails(pd)
              .setOfferToken(offers.get(0).getOfferToken()).build();
      BillingFlowParams flow = BillingFlowParams.newBuilder()
          .setProductDetailsParamsList(Collections.singletonList(dp)).build();
      runOnUiThread(() -> billing.launchBillingFlow(this, flow));
    });
  }

  /**
   * intent: links are parsed, marked BROWSABLE, and stripped of component and selector so only
   * implicit resolution applies, and are then checked against ALLOWED_PACKAGES. If no app handles
   * one, an http browser_fallback_url is opened. http, https, geo and whatsapp URLs open with
   * ACTION_VIEW; other schemes are ignored. A parse or launch failure shows a toast.
   */
  private void openExternal(String url) {
    try {
      if (url.startsWith("intent:")) {
        Intent in = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        in.addCategory(Intent.CATEGORY_BROWSABLE);
        in.setComponent(null);
        in.setSelector(null);
        String pkg = in.getPackage();
        if (pkg == null || ALLOWED_PACKAGES.contains(pkg)) {
          try {
            startActivity(in);
          } catch (ActivityNotFoundException e) {
            String fb = in.getStringExtra("browser_fallback_url");
            if (fb != null && fb.startsWith("http"))
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fb)));
          }
        }
      } else if (url.startsWith("http://") || url.startsWith("https://")
                 || url.startsWith("geo:") || url.startsWith("whatsapp:")) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      }
    } catch (Exception e) {
      Toast.makeText(this,
          "\u098f\u0987 \u09b2\u09bf\u0982\u0995 \u0996\u09cb\u09b2\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf",
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * JavaScript calls reach these methods on a WebView background thread, so anything that touches
   * views or billing is posted with runOnUiThread.
   */
  private class Bridge {
    /**
     * Shows the zoom button when the page finishes its splash; the 9-second postDelayed in
     * onCreate covers pages that never call this.
     */
    @JavascriptInterface public void splashDone() {
      runOnUiThread(() -> {
        if (zoomBtn != null) zoomBtn.setVisibility(View.VISIBLE);
      });
    }
    /**
     * Returns the device's ANDROID_ID, or "unknown" when it is null.
     */
    @JavascriptInterface public String getDeviceId() {
      String id = Settings.Secure.getString(
          getContentResolver(), Settings.Secure.ANDROID_ID);
      return id != null ? id : "unknown";
    }
    @JavascriptInterface public boolean isPremium() { return premium; }
    @JavascriptInterface public void buy(final String key) {
      runOnUiThread(() -> MainActivity.this.buy(key));
    }
    @JavascriptInterface public void restore() {
      runOnUiThread(MainActivity.this::refreshPremium);
    }
    @JavascriptInterface public void print() {
      runOnUiThread(() -> {
        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
        // Prints the current page as landscape A4 through the system print dialog.
        pm.print("CDR Analyzer", web.createPrintDocumentAdapter("CDR_Analyzer"),
            new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
                .build());
      });
    }
    /**
     * Always returns true; INJECT's clipboard.writeText calls it and ignores the return value.
     */
    @JavascriptInterface public boolean copy(final String value) {
      ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      cm.setPrimaryClip(ClipData.newPlainText("cdr", value));
      return true;
    }
    // Ads are disabled: always reports off, and rewarded ads do nothing.
    @JavascriptInterface public boolean adsEnabled() { return false; }
    @JavascriptInterface public void showRewarded() {}
  }
}
