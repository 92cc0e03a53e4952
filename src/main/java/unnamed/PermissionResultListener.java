package unnamed;

import android.os.Handler;

// Shizuku 授权结果到达后，在给定 Handler 上执行回调
public final class PermissionResultListener {
  public final Runnable action; public final Handler handler;
  public volatile boolean granted;
  public PermissionResultListener(Runnable action, Handler handler) { this.action = action; this.handler = handler; }
  public void onResult(int requestCode, boolean granted) { this.granted = granted; handler.post(action); }
}
