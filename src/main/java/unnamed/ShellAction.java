package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONObject;

// 带一个字符串参数的桥接任务，kind 见各 case
public final class ShellAction implements ResultSupplier {
  public final WebBridge self; public final String arg; public final int kind;
  public ShellAction(WebBridge self, String arg, int kind) { this.self = self; this.arg = arg == null ? "" : arg.trim(); this.kind = kind; }

  static String err(String e) { return "{\"ok\":false,\"error\":\"" + e + "\"}"; }

  @Override public String get() throws Exception {
    Context ctx = self.webView.getContext();
    SharedPreferences sp = ctx.getSharedPreferences("app", Context.MODE_PRIVATE);
    AdbHelper sh = self.shell;
    JSONObject o = new JSONObject().put("ok", true);
    switch (kind) {
      case 0: return install(ctx);
      case 1: return locate(ctx);
      case 2: return buildIndex(ctx);
      case 3: // opensetting: android.settings.* 页面
        if (!arg.startsWith("android.settings.")) return err("bad_setting");
        ActionRunnable.open(ctx, new Intent(arg));
        return o.toString();
      case 4: { // shortcut: 把应用固定到桌面
        Intent launch = PackageAction.valid(arg) ? ctx.getPackageManager().getLaunchIntentForPackage(arg) : null;
        if (launch == null) return err("bad_pkg");
        ShortcutManager sm = ctx.getSystemService(ShortcutManager.class);
        boolean ok = sm.requestPinShortcut(new ShortcutInfo.Builder(ctx, arg).setShortLabel(arg).setIntent(launch).build(), null);
        return o.put("ok", ok).toString();
      }
      case 5: sp.edit().putBoolean("shortcut_keep", "1".equals(arg)).apply(); return o.put("on", "1".equals(arg)).toString();
      case 6: { // tune: 动画缩放
        if (!arg.matches("\\d+(\\.\\d+)?") || Double.parseDouble(arg) > 10) return err("bad_value");
        for (String k : new String[]{"window_animation_scale", "transition_animation_scale", "animator_duration_scale"}) {
          sh.exec("settings put global " + k + " " + arg);
        }
        return o.put("value", sh.exec("settings get global animator_duration_scale").trim()).toString();
      }
      case 7: case 14: { // millet: 后台冻结开关 / safetysync: 安装校验开关
        if (!"0".equals(arg) && !"1".equals(arg)) return err("bad_value");
        String key = kind == 7 ? "millet_enable" : "package_verifier_enable";
        sh.exec("settings put global " + key + " " + arg);
        return o.put("on", "1".equals(sh.exec("settings get global " + key).trim())).toString();
      }
      case 8: { // aot: 单个应用 speed 编译
        if (!PackageAction.valid(arg)) return err("bad_pkg");
        String out = sh.exec(300000, "cmd package compile -m speed -f " + arg);
        return o.put("ok", out.contains("Success")).put("pkg", arg).put("out", out.trim()).toString();
      }
      case 9: if (arg.isEmpty()) return err("empty"); return WebBridge.switchAlias(self, arg, null);
      case 10: if (arg.isEmpty()) return err("empty"); return WebBridge.switchAlias(self, null, arg);
      case 11: { // safetyinfo: 版本与安装来源
        if (!PackageAction.valid(arg)) return err("bad_pkg");
        String d = sh.exec("dumpsys package " + arg);
        if (!d.contains("Package [" + arg + "]")) return err("not_installed");
        return o.put("pkg", arg).put("version", SimpleAction.field(d, "versionName"))
            .put("installer", SimpleAction.field(d, "installerPackageName")).toString();
      }
      case 12: case 16: { // safetyexinfo / appops: cmd appops get
        if (!PackageAction.valid(arg)) return err("bad_pkg");
        JSONObject ops = new JSONObject();
        for (String line : sh.exec("cmd appops get " + arg).split("\n")) {
          int c = line.indexOf(": ");
          if (c > 0 && line.substring(0, c).matches("[A-Z_]+")) ops.put(line.substring(0, c), line.substring(c + 2).split(";")[0].trim());
        }
        return o.put("pkg", arg).put("ops", ops).toString();
      }
      case 13: { // safetycheck: 已授予的敏感权限
        if (!PackageAction.valid(arg)) return err("bad_pkg");
        JSONArray granted = new JSONArray();
        for (String line : sh.exec("dumpsys package " + arg).split("\n")) {
          String t = line.trim();
          if (t.contains("granted=true") && t.startsWith("android.permission.")) granted.put(t.substring(0, t.indexOf(':')));
        }
        return o.put("pkg", arg).put("granted", granted).toString();
      }
      case 15: // safetybrowse: 外部浏览器打开说明页
        if (!arg.startsWith("https://")) return err("bad_url");
        ActionRunnable.open(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(arg)));
        return o.toString();
      case 17: { // setop: pkg|OP|mode
        String[] p = arg.split("\\|");
        if (p.length != 3 || !PackageAction.valid(p[0]) || !p[1].matches("[A-Z_]+")
            || !p[2].matches("allow|ignore|deny|default|foreground")) return err("bad_arg");
        String out = sh.exec("cmd appops set " + p[0] + " " + p[1] + " " + p[2]).trim();
        boolean ok = out.isEmpty();
        AppBridge.addHistory(ctx, "setop " + p[1] + " " + p[2], p[0], ok);
        return o.put("ok", ok).put("out", out).toString();
      }
      default: { // safetyfeedback: 记到本地反馈文件
        if (arg.isEmpty()) return err("empty");
        try (FileWriter w = new FileWriter(new File(ctx.getFilesDir(), "feedback.txt"), true)) { w.write(arg + "\n"); }
        return o.toString();
      }
    }
  }

  /** installupdate: arg is the apk URL, or empty for the latest one; downloads with its sha256, then pm install. */
  String install(Context ctx) throws Exception {
    String url = arg, sha = "";
    try {
      if (!url.startsWith("http")) {
        JSONObject info = WebBridge.fetchLatestMineApkInfo();
        if (info == null) return err("no_update");
        url = info.getString("apk"); sha = info.optString("sha256", "");
      }
      WebBridge.installPhase = "download"; WebBridge.installPercent = 0; WebBridge.installBytes = 0;
      File dir = ctx.getExternalCacheDir() != null ? ctx.getExternalCacheDir() : ctx.getCacheDir();
      File apk = new File(dir, "update.apk");
      WebBridge.downloadApk(url, sha, apk);
      WebBridge.installPhase = "install";
      String out = self.shell.exec(120000, "pm install -r " + apk.getAbsolutePath());
      boolean ok = out.contains("Success");
      WebBridge.installPhase = ok ? "done" : "error";
      if (ok) WebBridge.installPercent = 100;
      return new JSONObject().put("ok", ok).put("out", out.trim()).toString();
    } catch (Throwable t) {
      WebBridge.installPhase = "error";
      return new JSONObject().put("ok", false).put("error", String.valueOf(t.getMessage())).toString();
    }
  }

  String locate(Context ctx) throws Exception {
    if (arg.isEmpty()) return err("empty");
    self.humanTouched = false;
    WebBridge.setLocateDeadline(self, System.currentTimeMillis() + 90000L);
    WebBridge.startLocateNotice(self, "正在查找 " + arg);
    WebBridge.startToast(self, "正在查找 " + arg);
    JSONObject index = new JSONObject(ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getString("locIndex", "{}"));
    JSONArray entry = index.optJSONArray(arg);
    int[] pos = null;
    int[] page = {0};
    if (entry != null) {
      page[0] = entry.getInt(0);
      String folder = entry.optString(1, "");
      if (WebBridge.slideToPage(self, page[0])) {
        String xml = self.dumpHierarchy(false);
        if (!folder.isEmpty()) {
          int[] f = WebBridge.findCenterByDesc(xml, folder);
          if (f != null) { self.tap(f[0], f[1]); xml = WebBridge.waitForDump(self, 1); if (xml == null) xml = self.dumpHierarchy(false); }
        }
        pos = WebBridge.locateByDesc(xml, arg);
        if (pos == null) pos = WebBridge.findCenterByPrefix(xml, arg);
      }
      if (pos == null) WebBridge.recordMiss(self, arg); else WebBridge.clearMiss(self, arg);
    }
    if (pos == null && !WebBridge.isStopped(self)) pos = WebBridge.scanPages(self, arg, page);
    if (WebBridge.stopRequested) return new JSONObject().put("ok", false).put("stopped", true).toString();
    if (pos == null) {
      WebBridge.endLocateNotice(self, "没找到 " + arg);
      self.endTickToast("没找到 " + arg);
      return new JSONObject().put("ok", true).put("found", false).toString();
    }
    self.tap(pos[0], pos[1]);
    WebBridge.endLocateNotice(self, arg + " 在第 " + page[0] + " 页");
    self.endTickToast(arg + " 在第 " + page[0] + " 页");
    return new JSONObject().put("ok", true).put("found", true).put("page", page[0]).put("x", pos[0]).put("y", pos[1]).toString();
  }

  String buildIndex(Context ctx) throws Exception {
    WebBridge.stopRequested = false; WebBridge.manualAbort = false; self.humanTouched = false;
    JSONObject root = WebBridge.buildRootIndex(self);
    if (root != null) return root.toString();
    self.indexMode = true;
    try {
      JSONObject index = new JSONObject();
      self.pressHome();
      java.util.HashSet<String> seen = new java.util.HashSet<>();
      int page = 1;
      for (; page <= 10; page++) {
        String xml = WebBridge.dumpHome(self, false);
        if (xml.isEmpty() || !seen.add(WebBridge.labelSet(xml))) break;
        WebBridge.collectDescIndex(self, index, xml, page, "");
        for (Object[] node : WebBridge.collectClickableNodes(xml)) {
          if (self.shouldAbort()) return err("stopped");
          self.tap(node[0], node[1]);
          String inner = WebBridge.waitForDump(self, 1);
          if (inner == null) inner = self.dumpHierarchy(false);
          WebBridge.collectDescIndex(self, index, inner, page, (String) node[2]);
          self.pressBack();
        }
        self.swipeOnePage(true);
      }
      ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("locIndex", index.toString())
          .putLong("locIndexAt", System.currentTimeMillis()).apply();
      return new JSONObject().put("ok", index.length() > 0).put("done", true).put("count", index.length())
          .put("pages", page - 1).toString();
    } finally { self.indexMode = false; }
  }
}
