package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.henry.appmanager.MineAppAccessibilityService;

import org.json.JSONObject;

// 开机恢复：开启后重启时恢复无线调试端口与无障碍服务
public final class BootRecovery extends BroadcastReceiver {
  public static JSONObject state(Context ctx, AdbHelper shell) {
    JSONObject o = new JSONObject();
    try {
      SharedPreferences sp = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
      o.put("ok", true);
      o.put("on", sp.getBoolean("boot_recover", false));
      o.put("port", sp.getInt("wifi_port", 0));
      o.put("shell", shell != null && "ok".equals(shell.status()));
    } catch (Throwable ignored) {}
    return o;
  }

  /** recoveradb: adb_enabled back on, then the saved channel reconnected; true when connected. */
  public static boolean recoverAdb(Context ctx, AdbHelper sh) {
    sh.exec("settings put global adb_enabled 1");
    return "wifi".equals(AdbHelper.channel(ctx)) ? AdbHelper.connectWireless(ctx) : AdbHelper.connectLocal(ctx);
  }

  @Override public void onReceive(Context context, Intent intent) {
    Context ctx = context.getApplicationContext();
    if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
        || !ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("boot_recover", false)) return;
    PendingResult pending = goAsync();
    new Thread(() -> {
      try {
        AdbHelper sh = new AdbHelper(ctx);
        recoverAdb(ctx, sh);
        if (MineAppAccessibilityService.isKeepEnabled(ctx) && !MineAppAccessibilityService.isEnabled(ctx)) {
          WebBridge.writeA11yService(ctx, sh);
        }
      } finally { pending.finish(); }
    }, "boot-recover").start();
  }
}
