/*
 * Starts the app in its host here, Robolectric, the way the host starts it, and prints the URL
 * that MainActivity's WebView loaded and the title of the page that the asset loader serves for
 * it. Surefire's default names leave it out of the tests: README.md says how to run it. The tests
 * share its helpers.
 */
package com.taltavan.cdranalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test public void start() throws Exception {
    WebView web = web(Robolectric.buildActivity(MainActivity.class).setup().get());
    String url = shadowOf(web).getLastLoadedUrl();
    Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(page(web, url));
    System.out.println("Loaded: " + url);
    System.out.println("Title: " + (m.find() ? m.group(1) : "(none)"));
  }

  /** The app's WebView, the first child of the root that MainActivity sets as its content. */
  static WebView web(Activity a) {
    ViewGroup content = a.findViewById(android.R.id.content);
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  /** A request for url, as WebView hands it to the client; it answers getUrl and isForMainFrame. */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (p, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }

  /** What the WebView's client serves for url, or null when it leaves the load to WebView. */
  static String page(WebView web, String url) throws Exception {
    WebResourceResponse r =
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, true));
    return r == null ? null : new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
  }
}
