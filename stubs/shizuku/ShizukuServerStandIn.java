/*
 * Stand-in for the Shizuku server (a host this machine lacks). Like the server, it hands its
 * IShizukuService binder to the app (BinderRegistry.onBinderReceived, where the app keeps it),
 * answers permission requests through the IShizukuApplication the app attaches (as a user would,
 * allowing or refusing as started), and runs newProcess commands with sh, the device-command
 * stand-ins of stubs/device/bin first on PATH.
 */
package stubs.shizuku;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.concurrent.TimeUnit;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;

import unnamed.BinderRegistry;

public final class ShizukuServerStandIn {
  final IShizukuService.Stub stub;
  volatile boolean granted;
  final boolean userAllows;
  IShizukuApplication app;

  /** Starts the stand-in and sends its binder to the app with the given package name. */
  public static ShizukuServerStandIn start(String packageName, boolean userAllows) {
    ShizukuServerStandIn s = new ShizukuServerStandIn(userAllows);
    BinderRegistry.onBinderReceived(s.stub, packageName);
    return s;
  }

  ShizukuServerStandIn(boolean userAllows) {
    this.userAllows = userAllows;
    final ShizukuServerStandIn self = this;
    stub = new IShizukuService.Stub() {
      @Override public int getVersion() { return 13; }
      @Override public int getUid() { return 2000; }
      @Override public int checkPermission(String p) { return 0; }
      @Override public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) { return self.run(cmd); }
      @Override public String getSELinuxContext() { return "u:r:shell:s0"; }
      @Override public String getSystemProperty(String k, String d) { return d; }
      @Override public void setSystemProperty(String k, String v) {}
      @Override public int addUserService(moe.shizuku.server.IShizukuServiceConnection c, Bundle b) { return -1; }
      @Override public int removeUserService(moe.shizuku.server.IShizukuServiceConnection c, Bundle b) { return -1; }
      @Override public void requestPermission(int code) { self.ask(code); }
      @Override public boolean checkSelfPermission() { return self.granted; }
      @Override public boolean shouldShowRequestPermissionRationale() { return false; }
      @Override public void attachApplication(IShizukuApplication a, Bundle b) { self.app = a; }
      @Override public void exit() {}
      @Override public void attachUserService(android.os.IBinder b, Bundle o) {}
      @Override public void dispatchPackageChanged(android.content.Intent i) {}
      @Override public boolean isHidden(int uid) { return false; }
      @Override public void dispatchPermissionConfirmationResult(int a, int b, int c, Bundle d) {}
      @Override public int getFlagsForUid(int a, int b) { return 0; }
      @Override public void updateFlagsForUid(int a, int b, int c) {}
    };
  }

  void ask(int code) {
    granted = userAllows;
    Bundle reply = new Bundle();
    reply.putBoolean("shizuku:request-permission-reply-allowed", userAllows);
    try { if (app != null) app.dispatchRequestPermissionResult(code, reply); } catch (Exception ignored) {}
  }

  IRemoteProcess run(String[] cmd) {
    try {
      File out = File.createTempFile("shizuku", ".out");
      out.deleteOnExit();
      ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
      String bin = new File("stubs/device/bin").getAbsolutePath();
      pb.environment().put("PATH", bin + ":" + System.getenv("PATH"));
      final Process p = pb.start();
      return new IRemoteProcess.Stub() {
        @Override public ParcelFileDescriptor getOutputStream() { return null; }
        @Override public ParcelFileDescriptor getInputStream() {
          try { p.waitFor(); return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY); }
          catch (Exception e) { return null; }
        }
        @Override public ParcelFileDescriptor getErrorStream() { return null; }
        @Override public int waitFor() throws android.os.RemoteException {
          try { return p.waitFor(); } catch (InterruptedException e) { return -1; }
        }
        @Override public int exitValue() { return p.exitValue(); }
        @Override public void destroy() { p.destroy(); }
        @Override public boolean alive() { return p.isAlive(); }
        @Override public boolean waitForTimeout(long t, String unit) {
          try { return p.waitFor(t, TimeUnit.valueOf(unit)); } catch (InterruptedException e) { return false; }
        }
      };
    } catch (Exception e) { throw new IllegalStateException(e); }
  }
}
