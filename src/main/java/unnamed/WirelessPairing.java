package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

// 搜索本机无线调试端口，找到后保存并连接 wifi 通道
public final class WirelessPairing {
  public static WirelessDebugFinder start(final Context ctx) {
    final Context app = ctx.getApplicationContext();
    final WirelessDebugFinder[] holder = new WirelessDebugFinder[1];
    holder[0] = new WirelessDebugFinder(app, new PairingCallback() {
      @Override public void onPortFound(final int port) {
        holder[0].stopDiscovery();
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("wifi_port", port).commit();
        new Thread(() -> {
          boolean ok = AdbHelper.connectWireless(app);
          tell(app, ok ? "无线调试已连接 端口 " + port : "无线调试连接失败 端口 " + port);
        }, "wifi-connect").start();
      }
      @Override public void onError(String message) { tell(app, "无线调试: " + message); }
    });
    holder[0].startDiscovery(15000L);
    return holder[0];
  }

  static void tell(Context ctx, String text) {
    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, text, Toast.LENGTH_LONG).show());
  }
}
