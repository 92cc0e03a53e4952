package unnamed;

import android.app.NotificationManager;
import android.webkit.WebView;

import com.henry.appmanager.KeepAliveService;

// 6：撤掉定位通知；7：让页面重新 load(true)；8：保活服务刷新状态
public final class DelayedTask implements Runnable {
  public final Object target; public final int kind;
  public DelayedTask(Object target, int kind) { this.target = target; this.kind = kind; }
  @Override public void run() {
    switch (kind) {
      case 6: ((NotificationManager) target).cancel(1002); return;
      case 7:
        WebBridge.refreshPending = false;
        ((WebView) target).evaluateJavascript("(typeof load === 'function') && load(true)", null);
        return;
      default: ((KeepAliveService) target).refresh();
    }
  }
}
