package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

// 开机恢复：开启后重启时恢复无线调试端口与无障碍服务
public final class BootRecovery {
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
}
