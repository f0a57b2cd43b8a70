/*
 * Drives MainActivity under Robolectric and checks the preferences it writes to hold a pending
 * referral code. A deep link stores its code trimmed and upper-cased with source app_open. With
 * nothing pending, a launch asks the Play install referrer once and then sets the
 * install_referrer_checked flag. The last test sends bridge messages as the web app would and
 * reads the plugin's replies.
 */
package com.norrilor.app;

import static com.norrilor.app.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import com.android.vending.PlayStore;
import com.getcapacitor.MessageHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, 0);
  private final Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.norrilor.app");

  private static ActivityController<MainActivity> start(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  private static Intent link(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
  }

  /**
   * checked is true once a launch has queried the install referrer, even if none was found.
   */
  private void assertPending(String ref, String source, boolean checked) {
    assertEquals(ref, prefs.getString(KEY_PENDING_REF, null));
    assertEquals(source, prefs.getString(KEY_PENDING_REF_SOURCE, null));
    assertEquals(checked, prefs.getBoolean("install_referrer_checked", false));
  }

  @Test
  public void launcherStartsMainActivityWithBridgeAndLinksResolveToIt() {
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    assertNotNull(start(launcher).get().getBridge().getWebView());
    assertEquals(launcher.getComponent(), link("norrilor://ref/abc").resolveActivity(app.getPackageManager()));
  }

  @Test
  public void deepLinksSaveTrimmedUpperCasedCode() {
    // The query value decodes to " abc ", so decoding comes before trimming and upper-casing,
    // giving ABC.
    for (String uri : new String[] {"https://norrilor.com/?ref=%20abc%20", "norrilor://ref/abc", "norrilor://open/ref/abc"}) {
      prefs.edit().clear().commit();
      start(link(uri));
      // The flag stays false because a pending code skips the referrer query.
      assertPending("ABC", "app_open", false);
    }
    prefs.edit().clear().commit();
    // "ref/%20" trims to empty, so nothing is stored, and the launch falls through to a referrer
    // query that finds no Play Store and only sets the flag.
    start(link("norrilor://ref/%20"));
    assertPending(null, null, true);
  }

  @Test
  public void newLinkReplacesPendingCodeAndIntent() {
    ActivityController<MainActivity> controller = start(link("norrilor://ref/first"));
    // Planting another source shows that the new link overwrites both keys.
    prefs.edit().putString(KEY_PENDING_REF_SOURCE, "play_store").commit();
    Intent second = link("norrilor://ref/second");
    controller.newIntent(second);
    assertPending("SECOND", "app_open", false);
    assertEquals(second, controller.get().getIntent());
  }

  @Test
  public void playInstallReferrerIsReadOnceOnlyWhenNothingPending() {
    start(launcher);
    assertPending(null, null, true);
    // This decodes to utm_source=x&ref= abc9 &referral=zzz, and only the exact key ref counts, so
    // " abc9 " becomes ABC9.
    PlayStore.install(app, "utm_source=x%26ref%3D%20abc9%20%26referral%3Dzzz");
    start(launcher);
    // Still empty, because the flag set by the first launch blocks a second query.
    assertPending(null, null, true);
    prefs.edit().clear().putString(KEY_PENDING_REF, "OLD").commit();
    start(launcher);
    // A pending code also blocks the query and leaves the flag false.
    assertPending("OLD", null, false);
    prefs.edit().clear().commit();
    start(launcher);
    assertPending("ABC9", "play_store", true);
  }

  private static String call(WebView webView, String method) {
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"NorriLor\",\"methodName\":\"" + method + "\",\"options\":{}}");
    // The plugin call and the JavaScript reply it queues must both run before the last evaluated
    // script is read.
    ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
    ShadowLooper.idleMainLooper();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  @Test
  public void webAppReadsAndClearsPendingCodeThroughPlugin() {
    WebView webView = start(link("norrilor://ref/abc")).get().getBridge().getWebView();
    assertTrue(call(webView, "getPendingRef").contains("\"success\":true,\"data\":{\"ref\":\"ABC\",\"source\":\"app_open\"}"));
    assertTrue(call(webView, "clearPendingRef").contains("\"success\":true"));
    // After clearing, the reply carries empty data, not null fields.
    assertTrue(call(webView, "getPendingRef").contains("\"success\":true,\"data\":{}"));
  }
}
