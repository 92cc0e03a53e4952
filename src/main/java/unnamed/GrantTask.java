package unnamed;

import com.henry.appmanager.MineAppAccessibilityService;

// 经 shell 打开本应用的无障碍服务并回报结果
public final class GrantTask implements Runnable {
  public final WebBridge self; public final int callbackId; public final int kind;
  public GrantTask(WebBridge self, int callbackId, int kind) { this.self = self; this.callbackId = callbackId; this.kind = kind; }
  @Override public void run() {
    boolean ready = self.healAccessibility(true);
    String listed = self.shell.execWithTimeout(5000, "settings get secure enabled_accessibility_services");
    boolean written = listed.contains(MineAppAccessibilityService.class.getName());
    self.postResult(callbackId, "{\"ok\":" + (ready || written) + ",\"ready\":" + ready + ",\"written\":" + written + "}");
  }
}
