package com.henry.appmanager;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.shizuku.ShizukuServerStandIn;
import unnamed.BinderRegistry;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest extends AppRun {
  Process adbd;

  @After public void stop() { if (adbd != null) adbd.destroy(); BinderRegistry.binder = null; }

  static boolean hasCamera(String procs) { return procs.contains("\"name\":\"com.example.camera\""); }

  @Test public void rootIsPickedAtFirstStartAndRunsCommands() throws Exception {
    assertEquals("root", new JSONObject(call("chanstate", "")).getString("chan"));
    String procs = call("procs", "camera");
    assertTrue(procs, hasCamera(procs));
    assertFalse(procs.contains("notes"));
  }

  @Test public void adbChannelSignsInToAdbd() throws Exception {
    adbd = stub(5555, "python3", "stubs/adbd/adbd.py", "5555");
    assertEquals("{\"ok\":true,\"chan\":\"adb\",\"shizuku\":false}", call("setchan", "adb"));
    JSONObject st = new JSONObject(call("chanstate", ""));
    assertTrue(st.toString(), st.getBoolean("connected") && st.getBoolean("paired"));
    assertTrue(hasCamera(call("procs", "")));
  }

  @Test public void wifiChannelUsesSavedPort() throws Exception {
    adbd = stub(5566, "python3", "stubs/adbd/adbd.py", "5566");
    call("setchan", "wifi");
    assertEquals("{\"ok\":true,\"port\":5566,\"connected\":true}", call("setport", "5566"));
    assertEquals(5566, new JSONObject(call("chanstate", "")).getInt("wifiPort"));
    assertTrue(hasCamera(call("procs", "")));
    assertTrue(call("setport", "0").contains("bad_port"));
  }

  @Test public void shizukuAsksPermissionThenRuns() throws Exception {
    ShizukuServerStandIn.start(activity.getPackageName(), true);
    call("setchan", "shizuku");
    assertFalse(new JSONObject(call("shizukustate", "")).getBoolean("granted"));
    assertEquals("{\"ok\":true,\"granted\":false,\"asked\":true}", call("shizukuask", ""));
    JSONObject st = new JSONObject(call("shizukustate", ""));
    assertTrue(st.toString(), st.getBoolean("granted") && st.getBoolean("usable"));
    assertTrue(hasCamera(call("procs", "")));
  }

  @Test public void noReachableChannelAnswersErrors() throws Exception {
    call("setchan", "adb");
    assertFalse(new JSONObject(call("procs", "")).getBoolean("ok"));
    assertFalse(new JSONObject(call("chanstate", "")).getBoolean("connected"));
    assertEquals("{\"ok\":false,\"error\":\"no_shell\"}", call("rebootdev", ""));
    assertTrue(call("shizukuask", "").contains("shizuku_not_running"));
  }

  @Test public void recoverAndReboot() throws Exception {
    assertTrue(new JSONObject(call("recoveradb", "")).has("connected"));
    assertEquals("{\"ok\":true}", call("rebootdev", ""));
    assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(DEVICE, "state.json").toPath())).contains("\"reboots\": 1"));
  }
}
