package unnamed;

import android.content.SharedPreferences;

// 卸载旧的预览版包；shell 可用时才执行，完成后记下不再重复
public final class CleanupTask implements Runnable {
  public final WebBridge self; public final String[] pkgs; public final SharedPreferences prefs; public final int kind;
  public CleanupTask(WebBridge self, String[] pkgs, SharedPreferences prefs, int kind) {
    this.self = self; this.pkgs = pkgs; this.prefs = prefs; this.kind = kind;
  }
  @Override public void run() {
    if (!"ok".equals(self.shell.status())) return;
    for (String p : pkgs) {
      if (self.shell.exec(5000, "pm path " + p).contains("package:")) {
        self.shell.exec(20000, "pm uninstall " + p);
        AppBridge.addHistory(self.webView.getContext(), "uninstall", p, true);
      }
    }
    prefs.edit().putBoolean("legacy_packages_cleaned", true).apply();
  }
}
