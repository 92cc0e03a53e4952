package unnamed;

import com.henry.appmanager.MineAppAccessibilityService;

import org.json.JSONObject;

// 扩展状态：各通道与服务是否可用、安装进度
public final class ExStatusAction implements ResultSupplier {
  @Override public String get() throws Exception {
    return new JSONObject().put("ok", true).put("a11y", MineAppAccessibilityService.isRunning())
        .put("shizuku", ShizukuShell.isBinderAlive()).put("root", RootShell.shellUsable)
        .put("adb", AdbHelper.connected).put("install", WebBridge.installPhase).toString();
  }
}
