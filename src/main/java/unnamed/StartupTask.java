/*
 * A Runnable whose incPos picks one of two jobs. Case 0 waits, then uses the activity's shell to
 * list this app's accessibility service in secure settings, but only if the service is wanted, not
 * running, disabled by the system, the shell reports "ok" and no service list is set. Any other
 * value asks the page script to run load(true) when such a function exists.
 */
package unnamed;

import android.webkit.WebView;

import com.henry.appmanager.MainActivity;
import com.henry.appmanager.MineAppAccessibilityService;

// 启动后台任务：incPos=0 检查并静默恢复本应用的无障碍服务；其他值让页面重新执行 load(true)
public final class StartupTask implements Runnable {
  public final int incPos; public final MainActivity activity;
  public StartupTask(MainActivity activity, int m) { incPos = m; this.activity = activity; }
  @Override public void run() {
    switch (incPos) {
      case 0: {   // 无障碍服务在系统层被关掉时，用 shell 重新写回设置
    MainActivity av = activity;
    try {
      // The 2.5 s sleep blocks whichever thread runs this task.
      Thread.sleep(2500);
      if (!MineAppAccessibilityService.isWanted(av)) return;
      if (MineAppAccessibilityService.isRunning()) return;
      if (!MineAppAccessibilityService.isSystemDisabled(av)) return;
      if (av.shell == null || !"ok".equals(av.shell.status())) return;      // shell 不可用 → 不动
      String cur = av.shell.exec(3000, "settings get secure enabled_accessibility_services");
      // Empty output and the literal "null" both mean no list is set; any other content returns,
      // so a list naming other services is not replaced.
      cur = cur == null ? "" : cur.trim(); if (!cur.isEmpty() && !"null".equals(cur)) return; // 已有其他无障碍在开：不覆盖
      String pkg = av.getPackageName();
      // 先放开受限设置，失败也继续
      try { av.shell.exec(3000, "cmd appops set " + pkg + " ACCESS_RESTRICTED_SETTINGS allow"); }
      catch (Throwable x) {}
      String comp = pkg + "/" + MineAppAccessibilityService.class.getName();
      // The component written here becomes the whole list; accessibility_enabled 1 then turns on
      // the master switch. Any early return or Throwable ends the task without a retry.
      av.shell.exec(5000, "settings put secure enabled_accessibility_services " + comp);
      av.shell.exec(5000, "settings put secure accessibility_enabled 1");
    } catch (Throwable ignored) {}
        return;
      }

      default:
        WebView r = activity.webView;
        if (r != null) r.evaluateJavascript("(typeof load === 'function') && load(true)", null);
        return;
    }
  }
}
