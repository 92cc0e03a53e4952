package com.henry.appmanager;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppRun {
  @Test public void updateFindsAndInstallsTheNewerVersion() throws Exception {
    Process server = stub(8765, "python3", "stubs/update/server.py", "8765");
    try {
      JSONObject u = new JSONObject(call("update", ""));
      assertEquals("9.9.0", u.getString("ver"));
      assertTrue(u.getBoolean("newer"));
      assertEquals("{\"ok\":true,\"out\":\"Success\"}", call("installupdate", ""));
      JSONObject p = new JSONObject(new JSONObject("{\"v\":" + call("installprogress", "").replace("JSON.parse(", "").replaceAll("\\)$", "") + "}").getString("v"));
      assertEquals("done", p.getString("phase"));
      assertEquals(100, p.getInt("pct"));
    } finally { server.destroy(); }
  }

  @Test public void wrongShaIsRefused() throws Exception {
    Process server = stub(8765, "python3", "stubs/update/server.py", "8765", "--bad-sha");
    try {
      assertEquals("{\"ok\":false,\"error\":\"sha256_mismatch\"}", call("installupdate", ""));
    } finally { server.destroy(); }
  }

  @Test public void serverDownAnswersError() throws Exception {
    assertFalse(new JSONObject(call("update", "")).getBoolean("ok"));
  }
}
