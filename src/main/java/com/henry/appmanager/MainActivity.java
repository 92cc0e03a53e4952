package com.henry.appmanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;
import android.window.OnBackInvokedDispatcher;

import unnamed.AdbHelper;
import unnamed.BackPressCallback;
import unnamed.StartupTask;
import unnamed.WebBridge;
import unnamed.WebLinkClient;

// 主界面：一个 WebView，页面通过 JS 接口 Bridge 调用 WebBridge
public class MainActivity extends Activity {
  public WebView webView;
  public AdbHelper shell;
  public volatile boolean pageLoaded;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    shell = new AdbHelper(getApplicationContext());
    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new WebBridge(shell, webView), "Bridge");
    webView.setWebViewClient(new WebLinkClient(this));
    setContentView(webView);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, new BackPressCallback(this));
    }
    webView.loadUrl("file:///android_asset/index.html");
    new Thread(new StartupTask(this, 0), "a11y-startup").start();
  }

  public void handleBack() {
    if (webView != null && webView.canGoBack()) webView.goBack(); else finish();
  }

  public void onPageLoaded() { pageLoaded = true; }

  /** The splash stays until the user has accepted the risk notice. */
  public static boolean needsSplash(MainActivity a) {
    return !a.getSharedPreferences("app", MODE_PRIVATE).getBoolean("risk_ok", false);
  }

  public static boolean isNightMode(Context ctx) {
    if (ctx == null) return false;
    android.content.SharedPreferences sp = ctx.getSharedPreferences("app", MODE_PRIVATE);
    if (sp.contains("night")) return sp.getBoolean("night", false);
    return (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
  }
}
