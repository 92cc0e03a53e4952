package unnamed;

import android.webkit.WebView;

// 主线程上把结果交给页面：kind 1 传 JSON 对象，kind 0 传已加引号的 JSON 字符串
public final class BridgeRunnable implements Runnable {
  public final WebBridge self; public final int callbackId; public final String json; public final int kind;
  public BridgeRunnable(WebBridge self, int callbackId, String json, int kind) {
    this.self = self; this.callbackId = callbackId; this.json = json; this.kind = kind;
  }
  @Override public void run() {
    WebView v = self.webView;
    if (v == null) return;
    String arg = kind == 0 ? "JSON.parse(" + json + ")" : json;
    v.evaluateJavascript("window.onBridge && onBridge(" + callbackId + "," + arg + ")", null);
  }
}
