package unnamed;

import android.webkit.WebView;

import com.henry.appmanager.MineAppAccessibilityService;

// 常驻线程：保活开启且服务未就绪时，定期经 shell 自愈无障碍服务
public final class ActionTask implements Runnable {
  public final WebBridge self; public final WebView webView; public final int kind;
  public ActionTask(WebBridge self, WebView webView, int kind) { this.self = self; this.webView = webView; this.kind = kind; }
  @Override public void run() {
    while (WebBridge.webViewRef != null && WebBridge.webViewRef.get() == webView) {
      if (!MineAppAccessibilityService.isReady() && MineAppAccessibilityService.isKeepEnabled(webView.getContext())) {
        self.healAccessibility(false);
      }
      try { Thread.sleep(5000L); } catch (InterruptedException e) { return; }
    }
  }
}
