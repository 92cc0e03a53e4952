package com.henry.appmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import unnamed.DelayedTask;

// 前台保活服务：常驻通知，每分钟刷新一次状态；forceRefresh 时立即刷新
public class KeepAliveService extends Service {
  public static Handler handler;
  public static DelayedTask refreshTask;
  public static volatile boolean forceRefresh;
  public static volatile long lastRefreshAt;

  @Override public void onCreate() {
    super.onCreate();
    NotificationManager nm = getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel("keepalive", "保活", NotificationManager.IMPORTANCE_LOW));
    startForeground(1001, build("MineApp"));
    handler = new Handler(Looper.getMainLooper());
    refreshTask = new DelayedTask(this, 8);
    handler.post(refreshTask);
  }

  public Notification build(String text) {
    return new Notification.Builder(this, "keepalive").setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle("MineApp").setContentText(text).setOngoing(true).build();
  }

  /** Refreshes the notification with memory figures, then schedules the next run. */
  public void refresh() {
    android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
    getSystemService(android.app.ActivityManager.class).getMemoryInfo(mi);
    getSystemService(NotificationManager.class).notify(1001, build("可用内存 " + (mi.availMem >> 20) + " MB"));
    forceRefresh = false;
    lastRefreshAt = System.currentTimeMillis();
    handler.removeCallbacks(refreshTask);
    handler.postDelayed(refreshTask, 60000L);
  }

  @Override public void onDestroy() {
    if (handler != null) handler.removeCallbacks(refreshTask);
    handler = null; refreshTask = null;
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent i) { return null; }
}
