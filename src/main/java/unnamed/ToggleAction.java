package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

// 0 AOT 保持；1 开机恢复；2 性能保持；3 分享日志（中/英）；4 最近任务中隐藏
public final class ToggleAction implements ResultSupplier {
  public final WebBridge self; public final boolean on; public final int kind;
  public ToggleAction(WebBridge self, boolean on, int kind) { this.self = self; this.on = on; this.kind = kind; }

  @Override public String get() throws Exception {
    Context ctx = self.webView.getContext();
    SharedPreferences sp = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
    switch (kind) {
      case 0: sp.edit().putBoolean("aot_keep", on).apply(); return state(on);
      case 1: sp.edit().putBoolean("boot_recover", on).apply(); return BootRecovery.state(ctx, self.shell).toString();
      case 2: {
        String out = self.shell.exec("cmd power set-fixed-performance-mode-enabled " + on);
        return new JSONObject().put("ok", true).put("on", on).put("out", out.trim()).toString();
      }
      case 3: {
        File log = new File(ctx.getExternalFilesDir(null), "loc.log");
        String body = log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, on ? "MineApp 日志" : "MineApp log").putExtra(Intent.EXTRA_TEXT, body);
        ActionRunnable.open(ctx, Intent.createChooser(send, on ? "分享日志" : "Share log"));
        return new JSONObject().put("ok", true).put("bytes", body.length()).toString();
      }
      default:
        sp.edit().putBoolean("hide_recents", on).apply();
        for (ActivityManager.AppTask t : ctx.getSystemService(ActivityManager.class).getAppTasks()) t.setExcludeFromRecents(on);
        return state(on);
    }
  }

  static String state(boolean on) { return "{\"ok\":true,\"on\":" + on + "}"; }
}
