package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.henry.appmanager.KeepAliveService;

import org.json.JSONArray;
import org.json.JSONObject;

// 无参数的桥接任务，kind 见各 case
public final class SimpleAction implements ResultSupplier {
  public final WebBridge self; public final int kind;
  public SimpleAction(WebBridge self, int kind) { this.self = self; this.kind = kind; }

  @Override public String get() throws Exception {
    Context ctx = self.webView.getContext();
    SharedPreferences sp = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
    AdbHelper sh = self.shell;
    JSONObject o = new JSONObject().put("ok", true);
    switch (kind) {
      case 0: // aotstate
        return o.put("keep", sp.getBoolean("aot_keep", false)).put("last", sp.getLong("aot_at", 0L)).toString();
      case 1: { // aotsync: 全部应用按 speed-profile 重新编译
        String out = sh.exec(600000, "cmd package compile -m speed-profile -a");
        boolean ok = out.contains("Success");
        if (ok) sp.edit().putLong("aot_at", System.currentTimeMillis()).apply();
        return o.put("ok", ok).put("out", out.trim()).toString();
      }
      case 2: // battSettings
        ActionRunnable.open(ctx, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        return o.toString();
      case 3: // shizukuask
        if (!ShizukuShell.isBinderAlive()) return "{\"ok\":false,\"error\":\"shizuku_not_running\"}";
        if (ShizukuShell.hasPermission()) return o.put("granted", true).toString();
        WebBridge.requestShizukuPermission(self);
        return o.put("granted", false).put("asked", true).toString();
      case 4: { // recoveradb
        boolean ok = BootRecovery.recoverAdb(ctx, sh);
        return o.put("ok", ok).put("connected", ok).toString();
      }
      case 5: // rebootdev
        if (!"ok".equals(sh.status())) return "{\"ok\":false,\"error\":\"no_shell\"}";
        sh.exec("svc power reboot");
        return o.toString();
      case 6: // notice: 通知是否允许
        return o.put("enabled", ctx.getSystemService(NotificationManager.class).areNotificationsEnabled()).toString();
      case 7: return update(ctx, o);
      case 8: { // usage: dumpsys usagestats 的 package=… totalTime=…
        JSONArray items = new JSONArray();
        for (String line : sh.exec("dumpsys usagestats").split("\n")) {
          String pkg = field(line, "package"), t = field(line, "totalTime");
          if (pkg != null && t != null) items.put(new JSONObject().put("pkg", pkg).put("ms", Long.parseLong(t)));
        }
        return o.put("items", items).toString();
      }
      case 9: { // safetystatus
        String v = sh.exec("settings get global package_verifier_enable").trim();
        String u = sh.exec("settings get global verifier_verify_adb_installs").trim();
        return o.put("verifier", !"0".equals(v)).put("adbVerify", !"0".equals(u)).toString();
      }
      case 10: case 11: { // powernow / powerstats: dumpsys battery
        JSONObject b = new JSONObject();
        for (String line : sh.exec("dumpsys battery").split("\n")) {
          int c = line.indexOf(':');
          if (c > 0 && line.substring(c + 1).trim().matches("-?\\d+")) {
            b.put(line.substring(0, c).trim(), Long.parseLong(line.substring(c + 1).trim()));
          }
        }
        if (b.length() == 0) return "{\"ok\":false,\"error\":\"no_battery\"}";
        if (kind == 11 && b.has("voltage") && b.has("current now")) {
          b.put("mw", b.getLong("voltage") * b.getLong("current now") / 1000000L);
        }
        return o.put("battery", b).toString();
      }
      case 12: { // appopssummary: 后台受限的应用
        JSONArray items = new JSONArray();
        for (String line : sh.exec("cmd appops query-op RUN_ANY_IN_BACKGROUND ignore").split("\n")) {
          if (PackageAction.valid(line.trim())) items.put(line.trim());
        }
        return o.put("restricted", items).toString();
      }
      case 13: { // list: 第三方应用及冻结状态
        java.util.Set<String> disabled = new java.util.HashSet<>(java.util.Arrays.asList(sh.exec("pm list packages -d").trim().split("\\s+")));
        JSONArray items = new JSONArray();
        for (String line : sh.exec("pm list packages -3").split("\n")) {
          if (!line.startsWith("package:")) continue;
          String pkg = line.substring(8).trim();
          items.put(new JSONObject().put("pkg", pkg).put("frozen", disabled.contains("package:" + pkg)));
        }
        if (items.length() == 0 && !"ok".equals(sh.status())) return "{\"ok\":false,\"error\":\"no_shell\"}";
        return o.put("items", items).toString();
      }
      default: // keepalive
        ctx.startForegroundService(new Intent(ctx, KeepAliveService.class));
        return o.toString();
    }
  }

  static String field(String line, String key) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + key + "=([^\\s]+)").matcher(line);
    return m.find() ? m.group(1) : null;
  }

  static String update(Context ctx, JSONObject o) throws Exception {
    JSONObject info = null;
    String err = "no_update";
    try { info = WebBridge.fetchLatestMineApkInfo(); } catch (Throwable t) { err = String.valueOf(t.getMessage()); }
    if (info == null) {
      try { info = WebBridge.fetchLatestGithubApk(); } catch (Throwable t) { err = String.valueOf(t.getMessage()); }
    }
    if (info == null) return new JSONObject().put("ok", false).put("error", err).toString();
    String cur = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
    return info.put("ok", true).put("current", cur)
        .put("newer", WebBridge.compareVersions(info.getString("ver"), cur) > 0).toString();
  }
}
