package unnamed;

import java.io.File;

// root 通道：经 su 执行命令
public final class RootShell {
  public static volatile boolean shellBroken;
  public static volatile boolean shellUsable;

  /** The first su binary found; "su" when none is found. mineapp.su.dirs adds directories to look in. */
  public static String findSuPath() {
    String extra = System.getProperty("mineapp.su.dirs", "");
    String[] dirs = (extra + ":/system/bin:/system/xbin:/sbin:/su/bin:/debug_ramdisk").split(":");
    for (String d : dirs) {
      if (d.isEmpty()) continue;
      File f = new File(d, "su");
      if (f.isFile() && f.canExecute()) return f.getAbsolutePath();
    }
    return "su";
  }

  public static String exec(int timeoutMs, String cmd) throws Exception {
    String su = findSuPath();
    if ("su".equals(su)) throw new IllegalStateException("no_su");
    return AdbHelper.run(new ProcessBuilder(su, "-c", cmd), timeoutMs);
  }
}
