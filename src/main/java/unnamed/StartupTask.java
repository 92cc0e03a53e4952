/*
 * A Runnable whose kind picks one of two jobs. Case 0 waits, then uses the activity's shell to
 * list this app's accessibility service in secure settings, but only if the service is wanted, not
 * running, disabled by the system, the shell reports "ok" and no service list is set. Any other
 * value asks the page script to run load(true) when such a function exists.
 */
package unnamed;

import android.webkit.WebView;

import com.henry.appmanager.MainActivity;
import com.henry.appmanager.MineAppAccessibilityService;

// 启动后台任务：kind=0 检查并静默恢复本应用的无障碍服务；其他值让页面重新执行 load(true)
public final class StartupTask implements Runnable {
  public final int kind; public final MainActivity activity;
  public StartupTask(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
  @Override public void run() {
    switch (kind) {
      case 0: {   // 无障碍服务在系统层被关掉时，用 shell 重新写回设置
    try {
      // The 2.5 s sleep blocks whichever thread runs this task.
      Thread.sleep(2500);
      if (!MineAppAccessibilityService.isWanted(activity)) return;
      if (MineAppAccessibilityService.isRunning()) return;
      if (!MineAppAccessibilityService.isSystemDisabled(activity)) return;
      if (activity.shell == null || !"ok".equals(activity.shell.status())) return;      // shell 不可用 → 不动
      String cur = activity.shell.exec(3000, "settings get secure enabled_accessibility_services");
      // Empty output and the literal "null" both mean no list is set; any other content returns,
      // so a list naming other services is not replaced.
      cur = cur == null ? "" : cur.trim(); if (!cur.isEmpty() && !"null".equals(cur)) return; // 已有其他无障碍在开：不覆盖
      String pkg = activity.getPackageName();
      // 先放开受限设置，失败也继续
      try { activity.shell.exec(3000, "cmd appops set " + pkg + " ACCESS_RESTRICTED_SETTINGS allow"); }
      catch (Throwable x) {}
      String comp = pkg + "/" + MineAppAccessibilityService.class.getName();
      // The component written here becomes the whole list; accessibility_enabled 1 then turns on
      // the master switch. Any early return or Throwable ends the task without a retry.
      activity.shell.exec(5000, "settings put secure enabled_accessibility_services " + comp);
      activity.shell.exec(5000, "settings put secure accessibility_enabled 1");
    } catch (Throwable ignored) {}
        return;
      }

      default:
        WebView view = activity.webView;
        if (view != null) view.evaluateJavascript("(typeof load === 'function') && load(true)", null);
        return;
    }
  }
}
