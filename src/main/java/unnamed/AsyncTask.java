package unnamed;

import org.json.JSONObject;

// 在 WebBridge 的某个线程池上执行任务，结果回传页面；kind 2 为定位，开始前清除停止标志
public final class AsyncTask implements Runnable {
  public final WebBridge self; public final ResultSupplier job; public final int callbackId; public final int kind;
  public AsyncTask(WebBridge self, ResultSupplier job, int callbackId, int kind) {
    this.self = self; this.job = job; this.callbackId = callbackId; this.kind = kind;
  }
  @Override public void run() {
    if (kind == 2) { WebBridge.stopRequested = false; WebBridge.manualAbort = false; }
    String out;
    try { out = job.get(); } catch (Throwable t) {
      out = "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(t.getMessage() != null ? t.getMessage() : t)) + "}";
    }
    self.postResult(callbackId, out == null ? "{\"ok\":false}" : out);
  }
}
