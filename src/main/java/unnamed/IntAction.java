package unnamed;

import android.content.Context;

// 0 界面风格；1 无线调试端口
public final class IntAction implements ResultSupplier {
  public final WebBridge self; public final int value; public final int kind;
  public IntAction(WebBridge self, int value, int kind) { this.self = self; this.value = value; this.kind = kind; }
  @Override public String get() {
    Context ctx = self.webView.getContext();
    if (kind == 0) {
      if (value < 0 || value > 2) return "{\"ok\":false,\"error\":\"bad_value\"}";
      ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("design", value).apply();
      return "{\"ok\":true,\"design\":" + value + "}";
    }
    if (value < 1 || value > 65535) return "{\"ok\":false,\"error\":\"bad_port\"}";
    ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("wifi_port", value).commit();
    boolean connected = "wifi".equals(self.getExecChannel()) && AdbHelper.connectWireless(ctx);
    return "{\"ok\":true,\"port\":" + value + ",\"connected\":" + connected + "}";
  }
}
