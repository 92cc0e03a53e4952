package unnamed;

// 12：无线调试端口搜索超时——停止搜索，未找到时只报告一次错误
public final class DispatchRunnable implements Runnable {
  public final WirelessDebugFinder finder; public final int kind;
  public DispatchRunnable(WirelessDebugFinder finder, int kind) { this.finder = finder; this.kind = kind; }
  @Override public void run() {
    finder.stopDiscovery();
    if (!finder.resolved) { finder.resolved = true; finder.callback.onError("timeout"); }
  }
}
