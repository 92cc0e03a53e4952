package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

// 0 回到本应用；1 触摸监听；2 Shizuku 授权结果；3 无障碍保活自愈；4 应用信息；5 无障碍设置；6 Wi-Fi 设置；7 退出
public final class ActionRunnable implements Runnable {
  public final WebBridge self; public final int kind;
  public ActionRunnable(WebBridge self, int kind) { this.self = self; this.kind = kind; }
  @Override public void run() {
    Context ctx = self.webView.getContext();
    switch (kind) {
      case 0: {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (i != null) open(ctx, i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        return;
      }
      case 1:
        while (self.touchListening && !self.humanTouched && !WebBridge.stopRequested
            && (self.locateDeadline <= 0 || System.currentTimeMillis() < self.locateDeadline)) {
          try { Thread.sleep(200L); } catch (InterruptedException e) { break; }
        }
        self.touchListening = false;
        return;
      case 2:
        self.applyExecChannel();
        WebBridge.refreshPending = true;
        WebBridge.refreshWebView();
        return;
      case 3: self.healAccessibility(true); return;
      case 4: open(ctx, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()))); return;
      case 5: open(ctx, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); return;
      case 6: open(ctx, new Intent(Settings.ACTION_WIFI_SETTINGS)); return;
      default:
        if (ctx instanceof Activity) ((Activity) ctx).finishAndRemoveTask();
    }
  }

  public static void open(Context ctx, Intent i) {
    try { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Throwable ignored) {}
  }
}
