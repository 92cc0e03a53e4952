package unnamed;

import com.henry.appmanager.MainActivity;

// 页面载完后：needSplash 为真时让页面显示风险提示，否则直接 load(true)
public final class UiTask implements Runnable {
  public final MainActivity activity; public final boolean needSplash; public final int kind;
  public UiTask(MainActivity activity, boolean needSplash, int kind) { this.activity = activity; this.needSplash = needSplash; this.kind = kind; }
  @Override public void run() {
    if (activity.webView == null) return;
    activity.webView.evaluateJavascript("window.showSplash && showSplash(" + needSplash + ")", null);
    if (!needSplash) new StartupTask(activity, kind).run();
  }
}
