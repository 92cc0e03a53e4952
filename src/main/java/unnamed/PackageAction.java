package unnamed;

import org.json.JSONObject;

// 冻结/解冻/限制后台/取消限制
public final class PackageAction implements ResultSupplier {
  public final WebBridge self; public final String pkg; public final String verb;
  public PackageAction(WebBridge self, String pkg, String verb) { this.self = self; this.pkg = pkg; this.verb = verb; }

  static boolean valid(String p) { return p != null && p.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"); }

  /** A pm / am / appops command succeeded when its output names no error or exception. */
  static boolean succeeded(String out) { return !out.contains("rror") && !out.contains("xception"); }

  @Override public String get() throws Exception {
    String p = pkg == null ? "" : pkg.trim();
    if (!valid(p)) return "{\"ok\":false,\"error\":\"bad_pkg\"}";
    if (!self.shell.exec("pm path " + p).contains("package:")) return "{\"ok\":false,\"error\":\"not_installed\"}";
    String cmd;
    switch (verb) {
      case "freeze": cmd = "pm disable-user --user 0 " + p; break;
      case "unfreeze": cmd = "pm enable --user 0 " + p; break;
      case "restrict": cmd = "cmd appops set " + p + " RUN_ANY_IN_BACKGROUND ignore"; break;
      default: cmd = "cmd appops set " + p + " RUN_ANY_IN_BACKGROUND allow";
    }
    String out = self.shell.exec(cmd).trim();
    boolean ok = succeeded(out);
    AppBridge.addHistory(self.webView.getContext(), verb, p, ok);
    return new JSONObject().put("ok", ok).put("pkg", p).put("verb", verb).put("out", out).toString();
  }
}
