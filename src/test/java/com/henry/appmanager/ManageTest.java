package com.henry.appmanager;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManageTest extends AppRun {
  static boolean frozen(String list, String pkg) throws Exception {
    JSONArray items = new JSONObject(list).getJSONArray("items");
    for (int i = 0; i < items.length(); i++) {
      if (items.getJSONObject(i).getString("pkg").equals(pkg)) return items.getJSONObject(i).getBoolean("frozen");
    }
    throw new AssertionError(pkg + " not listed");
  }

  @Test public void freezeShowsInListAndHistory() throws Exception {
    assertFalse(frozen(call("list", ""), "com.example.notes"));
    assertTrue(new JSONObject(call("freeze", "com.example.notes")).getBoolean("ok"));
    assertTrue(frozen(call("list", ""), "com.example.notes"));
    call("unfreeze", "com.example.notes");
    assertFalse(frozen(call("list", ""), "com.example.notes"));
    JSONArray h = new JSONObject(call("history", "")).getJSONArray("items");
    assertEquals("freeze", h.getJSONObject(h.length() - 2).getString("op"));
    assertEquals("unfreeze", h.getJSONObject(h.length() - 1).getString("op"));
  }

  @Test public void badOrUnknownPackagesAreRefused() throws Exception {
    assertEquals("{\"ok\":false,\"error\":\"bad_pkg\"}", call("freeze", ""));
    assertEquals("{\"ok\":false,\"error\":\"not_installed\"}", call("restrict", "com.nope.app"));
    assertEquals("{\"ok\":false,\"error\":\"bad_pkg\"}", call("kill", "x;rm -rf /|0"));
    assertTrue(call("setop", "com.example.maps|CAMERA|maybe").contains("bad_arg"));
  }

  @Test public void restrictAndAppOps() throws Exception {
    call("restrict", "com.example.maps");
    assertEquals("ignore", new JSONObject(call("appops", "com.example.maps")).getJSONObject("ops").getString("RUN_ANY_IN_BACKGROUND"));
    assertEquals("[\"com.example.maps\"]", new JSONObject(call("appopssummary", "")).getJSONArray("restricted").toString());
    call("setop", "com.example.maps|CAMERA|deny");
    assertEquals("deny", new JSONObject(call("appops", "com.example.maps")).getJSONObject("ops").getString("CAMERA"));
    call("unrestrict", "com.example.maps");
    assertEquals("[]", new JSONObject(call("appopssummary", "")).getJSONArray("restricted").toString());
  }

  @Test public void killStopsTheProcess() throws Exception {
    assertTrue(call("procs", "").contains("com.example.camera"));
    assertEquals("{\"ok\":true,\"pkg\":\"com.example.camera\"}", call("kill", "com.example.camera|10"));
    assertFalse(call("procs", "").contains("com.example.camera"));
  }

  @Test public void historyKeepsOnlyTheLimit() throws Exception {
    assertEquals("{\"ok\":true,\"limit\":10}", call("historylimit", "3"));
    for (int i = 0; i < 12; i++) call("kill", "com.example.notes");
    assertEquals(10, new JSONObject(call("history", "")).getJSONArray("items").length());
    call("historyclear", "");
    assertEquals(0, new JSONObject(call("history", "")).getJSONArray("items").length());
  }

  @Test public void usageAndPower() throws Exception {
    assertEquals("{\"pkg\":\"com.example.camera\",\"ms\":600000}", new JSONObject(call("usage", "")).getJSONArray("items").get(0).toString());
    assertEquals(80, new JSONObject(call("powernow", "")).getJSONObject("battery").getInt("level"));
    assertEquals(-2000, new JSONObject(call("powerstats", "")).getJSONObject("battery").getLong("mw"));
  }

  @Test public void legacyPreviewIsRemovedAtStart() throws Exception {
    for (int i = 0; i < 200 && !activity.getSharedPreferences("app", 0).getBoolean("legacy_packages_cleaned", false); i++) Thread.sleep(50);
    assertFalse(call("list", "").contains("com.henry.appmanager.next"));
  }

  @Test public void relayGrantNeedsASignature() throws Exception {
    assertEquals("{\"ok\":false,\"pkg\":\"com.nope\",\"granted\":false,\"err\":\"nosig\"}", call("relayset", "com.nope|1"));
    assertEquals("{\"ok\":true,\"pkg\":\"com.nope\",\"granted\":false}", call("relayset", "com.nope|0"));
  }
}
