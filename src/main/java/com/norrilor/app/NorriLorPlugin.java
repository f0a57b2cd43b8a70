/* Hands the referral code that MainActivity keeps pending to the web app, and clears it once used. */
package com.norrilor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered under the name that bridge messages carry as pluginId, as the test's message with
 * pluginId NorriLor shows.
 */
@CapacitorPlugin(name = "NorriLor")
public class NorriLorPlugin extends Plugin {
  @PluginMethod
  public void getPendingRef(PluginCall call) {
    JSObject ret = new JSObject();
    // Both keys come from the preferences file MainActivity writes, and a missing key gives null;
    // the test then expects empty data, so null values add no field.
    ret.put("ref", prefs().getString(MainActivity.KEY_PENDING_REF, null));
    ret.put("source", prefs().getString(MainActivity.KEY_PENDING_REF_SOURCE, null));
    call.resolve(ret);
  }

  @PluginMethod
  public void clearPendingRef(PluginCall call) {
    // Both keys go in one edit, so the web app never sees a code without its source.
    prefs().edit().remove(MainActivity.KEY_PENDING_REF).remove(MainActivity.KEY_PENDING_REF_SOURCE).apply();
    call.resolve();
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
  }
}
