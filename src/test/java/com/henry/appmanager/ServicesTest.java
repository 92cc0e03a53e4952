package com.henry.appmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppRun {
  static final String ADB_TLS = "_adb-tls-connect._tcp";
  Process adbd;

  @After public void clear() { MineAppAccessibilityService.instance = null; if (adbd != null) adbd.destroy(); }

  static void enableService() {
    Application app = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        app.getPackageName() + "/" + MineAppAccessibilityService.class.getName());
  }

  static Intent nextStarted() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

  String enabledServices() throws Exception { return activity.shell.exec("settings get secure enabled_accessibility_services"); }

  /** Plays the device's mDNS daemon: reports a wireless debugging service on this machine at port. */
  static void reportService(NsdManager.DiscoveryListener found, ShadowNsdManager nsd, int port) throws Exception {
    NsdServiceInfo info = new NsdServiceInfo();
    info.setServiceName("adb-device");
    info.setServiceType(ADB_TLS);
    found.onServiceFound(info);
    info.setHost(InetAddress.getByName("127.0.0.1"));
    info.setPort(port);
    nsd.getResolveListeners(info).get(0).onServiceResolved(info);
  }

  @Test public void a11yStateFollowsKeepAndService() throws Exception {
    assertEquals("{\"ok\":true,\"enabled\":false,\"ready\":false,\"keep\":false}", call("a11ystate", ""));
    enableService();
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
    call("bootrecover", "0");
    assertFalse(new JSONObject(call("bootrecoverstate", "")).getBoolean("on"));
    assertEquals("{\"ok\":true,\"on\":true,\"out\":\"\"}", call("perf", "1"));
    assertTrue(activity.getSharedPreferences("app", 0).getBoolean("perf_keep", false));
    assertEquals("{\"ok\":true,\"on\":true}", call("hiderecents", "1"));
  }

  @Test public void bootBroadcastRecoversAdbOnlyWhenOn() throws Exception {
    activity.shell.exec("settings put global adb_enabled 0");
    Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName());
    activity.sendBroadcast(boot);
    shadowOf(Looper.getMainLooper()).idle();
    Thread.sleep(1500);
    assertEquals("0", activity.shell.exec("settings get global adb_enabled").trim());
    call("bootrecover", "1");
    activity.sendBroadcast(boot);
    shadowOf(Looper.getMainLooper()).idle();
    for (int i = 0; i < 50 && !activity.shell.exec("settings get global adb_enabled").trim().equals("1"); i++) Thread.sleep(100);
    assertEquals("1", activity.shell.exec("settings get global adb_enabled").trim());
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
    assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
    call("appinfo", "");
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    call("battSettings", "");
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted().getAction());
    bridge.a11ysettings(0, "");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
  }

  @Test public void shareLogSendsTheLocateLog() throws Exception {
    bridge.log("found Camera");
    assertTrue(new JSONObject(call("sharelog", "en")).getInt("bytes") > 0);
    Intent chooser = nextStarted();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("MineApp log", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("found Camera"));
  }

  @Test public void healThreadAddsAKeptServiceBesideOthers() throws Exception {
    activity.shell.exec("settings put secure enabled_accessibility_services com.other/.Reader");
    activity.getSharedPreferences("app", 0).edit().putBoolean("a11y_keep", true).commit();
    String entry = activity.getPackageName() + "/" + MineAppAccessibilityService.class.getName();
    for (int i = 0; i < 60 && !enabledServices().contains(entry); i++) Thread.sleep(200);
    assertEquals("com.other/.Reader:" + entry, enabledServices().trim());
  }

  @Test public void wirelessPairNeedsWifi() throws Exception {
    ((WifiManager) activity.getSystemService(WifiManager.class)).setWifiEnabled(false);
    assertEquals("{\"ok\":false,\"error\":\"wifi_off\"}", bridge.wirelessPair());
    ((WifiManager) activity.getSystemService(WifiManager.class)).setWifiEnabled(true);
    assertEquals("{\"ok\":false,\"error\":\"a11y_off\"}", bridge.wirelessPair());
  }

  @Test public void wirelessPairSavesTheFoundPortAndConnects() throws Exception {
    adbd = stub(5577, "python3", "stubs/adbd/adbd.py", "5577");
    call("setchan", "wifi");
    enableService();
    assertEquals("{\"ok\":true}", bridge.wirelessPair());
    ShadowNsdManager nsd = shadowOf(activity.getSystemService(NsdManager.class));
    reportService(nsd.getDiscoveryListeners(ADB_TLS).get(0), nsd, 5577);
    for (int i = 0; i < 100 && !"无线调试已连接 端口 5577".equals(ShadowToast.getTextOfLatestToast()); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("无线调试已连接 端口 5577", ShadowToast.getTextOfLatestToast());
    JSONObject st = new JSONObject(call("chanstate", ""));
    assertTrue(st.toString(), st.getBoolean("connected") && st.getInt("wifiPort") == 5577);
  }

  @Test public void wirelessPairTimesOutOnce() throws Exception {
    enableService();
    bridge.wirelessPair();
    ShadowNsdManager nsd = shadowOf(activity.getSystemService(NsdManager.class));
    NsdManager.DiscoveryListener listener = nsd.getDiscoveryListeners(ADB_TLS).get(0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    assertEquals("无线调试: timeout", ShadowToast.getTextOfLatestToast());
    assertNull(nsd.getDiscoveryListenerServiceType(listener));
    reportService(listener, nsd, 5577);
    assertEquals(0, activity.getSharedPreferences("app", 0).getInt("wifi_port", 0));
  }
}
