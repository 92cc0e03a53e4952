package com.henry.appmanager;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import unnamed.ActionRunnable;

// 无障碍服务：读取当前窗口的节点树（uiautomator 格式）并注入手势
public class MineAppAccessibilityService extends AccessibilityService {
  public static volatile MineAppAccessibilityService instance;

  @Override protected void onServiceConnected() { super.onServiceConnected(); instance = this; }
  @Override public void onDestroy() { instance = null; super.onDestroy(); }
  @Override public void onAccessibilityEvent(AccessibilityEvent e) {}
  @Override public void onInterrupt() {}

  public static boolean isReady() { return instance != null; }
  public static boolean isRunning() { return instance != null; }

  public static boolean isEnabled(Context ctx) {
    if (ctx == null) return false;
    String list = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    return list != null && list.contains(ctx.getPackageName() + "/" + MineAppAccessibilityService.class.getName());
  }

  public static boolean isKeepEnabled(Context ctx) {
    return ctx != null && ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("a11y_keep", false);
  }

  public static boolean isWanted(Context ctx) { return isKeepEnabled(ctx); }

  public static boolean isSystemDisabled(Context ctx) { return !isEnabled(ctx); }

  public static void requestEnable(Context ctx) {
    if (ctx != null) ActionRunnable.open(ctx, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
  }

  public static String dumpActiveWindow() {
    MineAppAccessibilityService s = instance;
    AccessibilityNodeInfo root = s == null ? null : s.getRootInActiveWindow();
    if (root == null) return null;
    StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">");
    dump(root, 0, sb);
    return sb.append("</hierarchy>").toString();
  }

  static void dump(AccessibilityNodeInfo n, int index, StringBuilder sb) {
    Rect r = new Rect();
    n.getBoundsInScreen(r);
    sb.append("<node index=\"").append(index).append("\" text=\"").append(esc(n.getText()))
        .append("\" class=\"").append(esc(n.getClassName())).append("\" package=\"").append(esc(n.getPackageName()))
        .append("\" content-desc=\"").append(esc(n.getContentDescription())).append("\" clickable=\"")
        .append(n.isClickable()).append("\" bounds=\"[").append(r.left).append(',').append(r.top).append("][")
        .append(r.right).append(',').append(r.bottom).append("]\">");
    for (int i = 0; i < n.getChildCount(); i++) {
      AccessibilityNodeInfo c = n.getChild(i);
      if (c != null) dump(c, i, sb);
    }
    sb.append("</node>");
  }

  static String esc(CharSequence s) {
    return s == null ? "" : s.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }

  public static boolean dispatchSwipe(int x1, int y1, int x2, int y2, int ms) {
    MineAppAccessibilityService s = instance;
    if (s == null) return false;
    Path p = new Path();
    p.moveTo(x1, y1);
    p.lineTo(x2, y2);
    GestureDescription g = new GestureDescription.Builder()
        .addStroke(new GestureDescription.StrokeDescription(p, 0, Math.max(1, ms))).build();
    return s.dispatchGesture(g, null, null);
  }
}
