package unnamed;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;

// 保存 Shizuku 服务端交来的 binder，并接收授权结果
public final class BinderRegistry {
  public static final Object lock = new Object();
  public static final ArrayList<ListenerRecord> permissionListeners = new ArrayList<>();
  public static volatile IShizukuService binder;

  public static final IShizukuApplication.Stub application = new IShizukuApplication.Stub() {
    @Override public void bindApplication(Bundle data) {}
    @Override public void showPermissionConfirmation(int uid, int pid, String pkg, int code) {}
    @Override public void dispatchRequestPermissionResult(int requestCode, Bundle data) {
      boolean ok = data != null && data.getBoolean("shizuku:request-permission-reply-allowed", false);
      synchronized (lock) { for (ListenerRecord r : permissionListeners) r.listener.onResult(requestCode, ok); }
    }
  };

  /** Called with the binder the Shizuku server sends to this app. */
  public static void onBinderReceived(IBinder b, String packageName) {
    IShizukuService s = IShizukuService.Stub.asInterface(b);
    binder = s;
    try {
      Bundle args = new Bundle();
      args.putString("shizuku:attach-package-name", packageName);
      s.attachApplication(application, args);
    } catch (Throwable ignored) {}
  }
}
