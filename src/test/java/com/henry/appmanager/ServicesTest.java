package com.henry.appmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppRun {
  @After public void clear() { MineAppAccessibilityService.instance = null; }

  @Test public void a11yStateFollowsKeepAndService() throws Exception {
    assertEquals("{\"ok\":true,\"enabled\":false,\"ready\":false,\"keep\":false}", call("a11ystate", ""));
    Application app = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        app.getPackageName() + "/" + MineAppAccessibilityService.class.getName());
    MineAppAccessibilityService svc = Robolectric.setupService(MineAppAccessibilityService.class);
    java.lang.reflect.Method m = MineAppAccessibilityService.class.getDeclaredMethod("onServiceConnected");
    m.setAccessible(true);
    m.invoke(svc);
    assertEquals("{\"ok\":true,\"on\":true}", call("a11ykeep", "1"));
    assertEquals("{\"ok\":true,\"enabled\":true,\"ready\":true,\"keep\":true}", call("a11ystate", ""));
    call("a11ykeep", "0");
    assertFalse(new JSONObject(call("a11ystate", "")).getBoolean("keep"));
  }

  @Test public void grantWritesTheServiceThroughTheShell() throws Exception {
    JSONObject r = new JSONObject(call("a11ygrant", ""));
    assertTrue(r.toString(), r.getBoolean("written"));
    assertTrue(activity.shell.exec("settings get secure accessibility_enabled").trim().equals("1"));
  }

  @Test public void bootRecoveryAndToggles() throws Exception {
    assertFalse(new JSONObject(call("bootrecoverstate", "")).getBoolean("on"));
    assertTrue(new JSONObject(call("bootrecover", "1")).getBoolean("on"));
    assertTrue(new JSONObject(call("bootrecoverstate", "")).getBoolean("shell"));
    assertEquals("{\"ok\":true,\"on\":true,\"out\":\"\"}", call("perf", "1"));
    assertTrue(activity.getSharedPreferences("app", 0).getBoolean("perf_keep", false));
    assertEquals("{\"ok\":true,\"on\":true}", call("hiderecents", "1"));
  }

  @Test public void keepAliveRefreshes() throws Exception {
    assertEquals("{\"ok\":true}", call("keepalive", ""));
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
    Robolectric.setupService(KeepAliveService.class);
    KeepAliveService.lastRefreshAt = 0;
    assertEquals("{\"ok\":true}", call("refreshstat", ""));
    assertTrue(KeepAliveService.lastRefreshAt > 0);
  }

  @Test public void settingsPagesOpen() throws Exception {
    call("wifisettings", "");
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    call("appinfo", "");
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
  }

  @Test public void wirelessPairNeedsWifi() throws Exception {
    ((WifiManager) activity.getSystemService(WifiManager.class)).setWifiEnabled(false);
    assertEquals("{\"ok\":false,\"error\":\"wifi_off\"}", bridge.wirelessPair());
  }
}
