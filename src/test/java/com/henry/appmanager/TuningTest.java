package com.henry.appmanager;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TuningTest extends AppRun {
  int enabledAliases(String expect) {
    PackageManager pm = activity.getPackageManager();
    int n = 0;
    for (String key : unnamed.WebBridge.iconKeys) {
      for (String mode : new String[]{"mine", "manager"}) {
        String alias = unnamed.WebBridge.aliasName(mode, key);
        if (pm.getComponentEnabledSetting(new ComponentName(activity, "com.henry.appmanager." + alias))
            == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) { n++; assertEquals(expect, alias); }
      }
    }
    return n;
  }

  @Test public void nameAndIconEnableOneAlias() throws Exception {
    assertEquals("{\"ok\":true,\"alias\":\"AliasMineClY\"}", call("icon", "cl_y"));
    assertEquals(1, enabledAliases("AliasMineClY"));
    assertEquals("{\"ok\":true,\"alias\":\"AliasMgrClY\"}", call("name", "zh"));
    assertEquals(1, enabledAliases("AliasMgrClY"));
    assertEquals("{\"ok\":false}", call("icon", "tri_r"));
    assertEquals("{\"ok\":false,\"error\":\"empty\"}", call("name", ""));
  }

  @Test public void settingsTunes() throws Exception {
    assertEquals("{\"ok\":true,\"value\":\"0.5\"}", call("tune", "0.5"));
    assertTrue(call("tune", "abc").contains("bad_value"));
    assertEquals("{\"ok\":true,\"on\":true}", call("millet", "1"));
    assertEquals("{\"ok\":true,\"on\":false}", call("safetysync", "0"));
    assertFalse(new JSONObject(call("safetystatus", "")).getBoolean("verifier"));
    assertEquals("{\"ok\":true,\"design\":2}", call("design", "2"));
    assertTrue(call("design", "7").contains("bad_value"));
  }

  @Test public void aotCompiles() throws Exception {
    assertTrue(new JSONObject(call("aot", "com.example.maps")).getBoolean("ok"));
    assertTrue(call("aot", "").contains("bad_pkg"));
    assertTrue(new JSONObject(call("aotsync", "")).getBoolean("ok"));
    assertTrue(new JSONObject(call("aotstate", "")).getLong("last") > 0);
    assertEquals("{\"ok\":true,\"on\":true}", call("aotkeep", "1"));
    assertTrue(new JSONObject(call("aotstate", "")).getBoolean("keep"));
  }

  @Test public void safetyReadsThePackage() throws Exception {
    JSONObject info = new JSONObject(call("safetyinfo", "com.example.camera"));
    assertEquals("3.1", info.getString("version"));
    assertEquals("com.android.vending", info.getString("installer"));
    assertEquals("[\"android.permission.CAMERA\"]", new JSONObject(call("safetycheck", "com.example.camera")).getJSONArray("granted").toString());
    assertTrue(call("safetyinfo", "com.nope.x").contains("not_installed"));
    assertTrue(call("safetybrowse", "javascript:x").contains("bad_url"));
    assertTrue(call("opensetting", "evil").contains("bad_setting"));
  }
}
