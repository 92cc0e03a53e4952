package unnamed;

import android.app.UiModeManager;
import android.content.Context;

// 主线程切换应用的日/夜模式并记住选择
public final class NightModeTask implements Runnable {
  public final WebBridge self; public final boolean dark; public final int callbackId;
  public NightModeTask(WebBridge self, boolean dark, int callbackId) { this.self = self; this.dark = dark; this.callbackId = callbackId; }
  @Override public void run() {
    Context ctx = self.webView.getContext();
    ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("night", dark).apply();
    try {
      ctx.getSystemService(UiModeManager.class).setApplicationNightMode(
          dark ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
    } catch (Throwable ignored) {}
    self.postResult(callbackId, "{\"ok\":true,\"dark\":" + dark + "}");
  }
}
