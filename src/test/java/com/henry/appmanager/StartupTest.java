package com.henry.appmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.WebLinkClient;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppRun {
  @Test public void appStartsWithBridgeAndPage() throws Exception {
    assertNotNull(bridge);
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(new String(activity.getAssets().open("index.html").readAllBytes()).contains("function load("));
    assertTrue(shadowOf(web).getWebViewClient() instanceof WebLinkClient);
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    assertTrue(activity.pageLoaded);
  }

  @Test public void nightModeAndRiskJobs() throws Exception {
    assertEquals("{\"ok\":false}", call("riskok", ""));
    assertEquals("{\"ok\":true}", call("riskagree", ""));
    assertEquals("{\"ok\":true}", call("riskok", ""));
    assertEquals("{\"ok\":true,\"dark\":true}", call("setnight", "1"));
    assertEquals(1, bridge.sysnight());
    assertEquals("{\"ok\":true,\"dark\":false}", call("setnight", "0"));
    assertEquals(0, bridge.sysnight());
  }
}
