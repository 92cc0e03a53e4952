package unnamed;

import android.os.ParcelFileDescriptor;

import java.io.InputStream;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuService;

// Shizuku 通道：经 IShizukuService.newProcess 执行命令
public final class ShizukuShell {
  public static volatile boolean enabled;
  public static PermissionResultListener permissionListener;

  public static boolean isBinderAlive() {
    IShizukuService s = BinderRegistry.binder;
    return s != null && s.asBinder().isBinderAlive();
  }

  public static boolean waitForBinder(long ms) {
    long end = System.currentTimeMillis() + ms;
    while (!isBinderAlive() && System.currentTimeMillis() < end) {
      try { Thread.sleep(50L); } catch (InterruptedException e) { return false; }
    }
    return isBinderAlive();
  }

  public static boolean hasPermission() {
    try { return isBinderAlive() && BinderRegistry.binder.checkSelfPermission(); } catch (Throwable t) { return false; }
  }

  public static boolean isUsable() {
    try { return hasPermission() && "ok".equals(exec(3000, "echo ok").trim()); } catch (Throwable t) { return false; }
  }

  public static String exec(int timeoutMs, String cmd) throws Exception {
    if (!hasPermission()) throw new IllegalStateException("shizuku_unavailable");
    IRemoteProcess p = BinderRegistry.binder.newProcess(new String[]{"sh", "-c", cmd}, null, null);
    p.waitForTimeout(timeoutMs, "MILLISECONDS");
    try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(p.getInputStream())) {
      return new String(in.readAllBytes(), "UTF-8");
    } finally { p.destroy(); }
  }
}
