/* Test-only stand-in for the Play Store, a host program: an install referrer service on the Robolectric device. */
package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class PlayStore extends IGetInstallReferrerService.Stub {
  private final Bundle answer = new Bundle();

  @Override
  public Bundle c(Bundle request) {
    // The request is ignored and the same bundle, holding only install_referrer, goes to every
    // caller, while the Play Store also returns click and install timestamps.
    return answer;
  }

  public static void install(Application app, String referrer) {
    var pm = shadowOf(app.getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = "com.android.vending";
    info.versionCode = 80837300;
    pm.installPackage(info);
    ComponentName service = new ComponentName(info.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
    pm.addServiceIfNotPresent(service);
    pm.addIntentFilterForService(service, new IntentFilter(bind.getAction()));
    PlayStore store = new PlayStore();
    store.answer.putString("install_referrer", referrer);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);
  }
}
