/*
 * Captures a referral code and stores it in private shared preferences as a pending value, with a
 * tag for where it came from. Codes come from a deep-link intent, read on creation and on each new
 * intent, or from the Play install referrer. Link codes overwrite any stored value. The Play
 * lookup is skipped once it has run, or when a code is already pending. Codes are trimmed and
 * upper-cased before saving.
 */
package com.norrilor.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.getcapacitor.BridgeActivity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
  public static final String PREFS_NAME = "falcon_prefs";
  public static final String KEY_PENDING_REF = "pending_ref";
  public static final String KEY_PENDING_REF_SOURCE = "pending_ref_source";
  private static final String KEY_INSTALL_REF_CHECKED = "install_referrer_checked";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(NorriLorPlugin.class);
    super.onCreate(savedInstanceState);
    captureReferralFromIntent(getIntent());
    checkPlayStoreInstallReferrer();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Updating the stored intent makes later getIntent calls return this newer link instead of the
    // launch intent.
    setIntent(intent);
    captureReferralFromIntent(intent);
  }

  private void captureReferralFromIntent(Intent intent) {
    if (intent == null || intent.getData() == null) {
      return;
    }

    Uri uri = intent.getData();
    String ref = uri.getQueryParameter("ref");
    if ((ref == null || ref.trim().isEmpty()) && "norrilor".equalsIgnoreCase(uri.getScheme())) {
      List<String> segments = uri.getPathSegments();
      if ("ref".equalsIgnoreCase(uri.getHost()) && segments != null && !segments.isEmpty()) {
        ref = segments.get(0);
      } else if (segments != null && segments.size() >= 2 && "ref".equalsIgnoreCase(segments.get(0))) {
        ref = segments.get(1);
      }
    }

    if (ref != null && !ref.trim().isEmpty()) {
      savePendingRef(ref.trim().toUpperCase(Locale.ROOT), "app_open");
    }
  }

  /**
   * Both keys are written together, so a later save replaces the code and its source, and the
   * newest code wins.
   */
  private void savePendingRef(String ref, String source) {
    getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_PENDING_REF, ref)
      .putString(KEY_PENDING_REF_SOURCE, source)
      .apply();
  }

  private void checkPlayStoreInstallReferrer() {
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // The flag is set only when the referrer service reports setup finished, so a launch where
    // that never happens tries again next time.
    if (prefs.getBoolean(KEY_INSTALL_REF_CHECKED, false)) {
      return;
    }
    if (prefs.getString(KEY_PENDING_REF, null) != null) {
      return;
    }

    try {
      final InstallReferrerClient client = InstallReferrerClient.newBuilder(this).build();
      client.startConnection(new InstallReferrerStateListener() {
        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
          // Marked before checking the response code, so failed responses also end future lookups.
          prefs.edit().putBoolean(KEY_INSTALL_REF_CHECKED, true).apply();
          if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            try {
              ReferrerDetails details = client.getInstallReferrer();
              String referrer = details != null ? details.getInstallReferrer() : null;
              String ref = extractRefParam(referrer);
              if (ref != null && !ref.isEmpty() && prefs.getString(KEY_PENDING_REF, null) == null) {
                savePendingRef(ref.toUpperCase(Locale.ROOT), "play_store");
              }
            } catch (Exception e) {
              Log.w("FalconRef", "Failed reading install referrer", e);
            }
          }
          // The connection is closed after every setup result, whether or not a code was read.
          try {
            client.endConnection();
          } catch (Exception ignored) {
          }
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
        }
      });
    } catch (Exception e) {
      Log.w("FalconRef", "InstallReferrer unavailable", e);
    }
  }

  private String extractRefParam(String referrer) {
    if (referrer == null || referrer.trim().isEmpty()) {
      return null;
    }
    try {
      // The whole string is decoded before splitting, so "ref%3Dabc%26x%3D1" becomes "ref=abc&x=1"
      // and yields "abc". The first key matching ref or referral, ignoring case, wins; decoding
      // errors return null.
      String decoded = URLDecoder.decode(referrer, StandardCharsets.UTF_8.name());
      String[] parts = decoded.split("&");
      for (String part : parts) {
        String[] kv = part.split("=", 2);
        if (kv.length == 2 && ("ref".equalsIgnoreCase(kv[0].trim()) || "referral".equalsIgnoreCase(kv[0].trim()))) {
          return kv[1].trim();
        }
      }
    } catch (Exception ignored) {
    }
    return null;
  }
}
