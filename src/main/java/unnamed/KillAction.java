package unnamed;

import org.json.JSONObject;

// 延时后强行停止应用
public final class KillAction implements ResultSupplier {
  public final WebBridge self; public final String pkg; public final long delay;
  public KillAction(WebBridge self, String pkg, long delay) { this.self = self; this.pkg = pkg; this.delay = delay; }
  @Override public String get() throws Exception {
    String p = pkg == null ? "" : pkg.trim();
    if (!PackageAction.valid(p)) return "{\"ok\":false,\"error\":\"bad_pkg\"}";
    if (delay > 0) Thread.sleep(delay);
    String out = self.shell.exec("am force-stop " + p);
    boolean ok = PackageAction.succeeded(out);
    AppBridge.addHistory(self.webView.getContext(), "kill", p, ok);
    return new JSONObject().put("ok", ok).put("pkg", p).toString();
  }
}
