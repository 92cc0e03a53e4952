package com.henry.appmanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.net.Socket;
import java.util.Comparator;
import java.nio.file.Files;

import org.junit.Before;
import org.robolectric.Robolectric;

import unnamed.WebBridge;

/** Starts the app as Android does and calls bridge jobs the way the page does, returning the JSON posted back. */
public abstract class AppRun {
  static final File DEVICE = new File("/tmp/mineapp-device");
  protected MainActivity activity;
  protected WebBridge bridge;
  protected WebView web;
  int next = 1;

  @Before public void startApp() throws Exception {
    if (DEVICE.exists()) Files.walk(DEVICE.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = activity.webView;
    bridge = (WebBridge) shadowOf(web).getJavascriptInterface("Bridge");
  }

  /** Calls a job by name with its argument and waits for the callback the bridge posts to the page. */
  public String call(String job, String arg) throws Exception {
    int id = next++;
    WebBridge.class.getMethod(job, int.class, String.class).invoke(bridge, id, arg);
    return await(id, job);
  }

  public String await(int id, String job) throws Exception {
    String mark = "onBridge(" + id + ",";
    long end = System.currentTimeMillis() + 90000;
    while (System.currentTimeMillis() < end) {
      while (true) {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        if (js != null && js.contains(mark)) return js.substring(js.indexOf(mark) + mark.length(), js.length() - 1);
        if (shadowOf(Looper.getMainLooper()).isIdle()) break;
        shadowOf(Looper.getMainLooper()).runOneTask();
      }
      Thread.sleep(5);
    }
    throw new AssertionError("no callback for " + job);
  }

  /** Starts a stand-in from stubs/ and waits until its port answers. */
  public static Process stub(int port, String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    for (int i = 0; i < 100; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) { return p; } catch (Exception e) { Thread.sleep(50); }
    }
    p.destroy();
    throw new AssertionError("stand-in did not start: " + String.join(" ", cmd));
  }
}
