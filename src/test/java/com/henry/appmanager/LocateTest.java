package com.henry.appmanager;

import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocateTest extends AppRun {
  Process adbd;

  @After public void stop() { if (adbd != null) adbd.destroy(); }

  /** The adb channel, where the index is built by walking the launcher's screens. */
  void onAdb() throws Exception {
    adbd = stub(5555, "python3", "stubs/adbd/adbd.py", "5555");
    call("setchan", "adb");
  }

  JSONObject index() throws Exception { return new JSONObject(activity.getSharedPreferences("app", 0).getString("locIndex", "")); }

  JSONObject lastTap() throws Exception {
    JSONArray taps = new JSONObject(new String(Files.readAllBytes(new File(DEVICE, "state.json").toPath()))).getJSONArray("taps");
    return taps.getJSONObject(taps.length() - 1);
  }

  @Test public void indexThenLocateOnPageTwoAndInFolder() throws Exception {
    onAdb();
    JSONObject built = new JSONObject(call("buildindex", ""));
    assertEquals(built.toString(), 9, built.getInt("count"));
    assertFalse(built.has("root"));
    assertEquals("[1,\"Folder: Tools\"]", index().getJSONArray("Clock").toString());
    assertEquals("[2,\"\"]", index().getJSONArray("Weather").toString());

    assertEquals("{\"ok\":true,\"found\":true,\"page\":2,\"x\":128,\"y\":172}", call("locate", "Weather"));
    assertEquals("Weather", lastTap().getString("label"));
    assertEquals("{\"ok\":true,\"found\":true,\"page\":1,\"x\":128,\"y\":172}", call("locate", "Clock"));
    assertEquals("Clock", lastTap().getString("label"));
  }

  @Test public void scanFindsWithoutIndexAndUnknownIsNotFound() throws Exception {
    assertEquals("{\"ok\":true,\"found\":true,\"page\":1,\"x\":48,\"y\":172}", call("locate", "Calculator"));
    assertEquals("{\"ok\":true,\"found\":false}", call("locate", "Nope"));
  }

  @Test public void stopBroadcastEndsLocateAndIndexStillBuilds() throws Exception {
    onAdb();
    bridge.locate(99, "Nope");
    Thread.sleep(600);
    activity.sendBroadcast(new Intent("com.henry.appmanager.STOP_LOCATE").setPackage(activity.getPackageName()));
    assertEquals("{\"ok\":false,\"stopped\":true}", await(99, "locate"));
    assertEquals(9, new JSONObject(call("buildindex", "")).getInt("count"));
  }

  @Test public void rootIndexComesFromTheLauncherDatabase() throws Exception {
    JSONObject built = new JSONObject(call("buildindex", ""));
    assertTrue(built.toString(), built.getBoolean("root"));
    assertEquals(18, built.getInt("count"));
    assertEquals("[2,\"\"]", index().getJSONArray("Weather").toString());
    assertEquals("[1,\"\"]", index().getJSONArray("Phone").toString());
    assertEquals("[1,\"Social\"]", index().getJSONArray("Chat").toString());
    assertEquals("[1,\"Tools\"]", index().getJSONArray("com.example.clock").toString());
    assertEquals("[2,\"#0\"]", index().getJSONArray("Settings").toString());
    assertEquals("{\"ok\":true,\"found\":true,\"page\":1,\"x\":128,\"y\":172}", call("locate", "Clock"));
  }
}
