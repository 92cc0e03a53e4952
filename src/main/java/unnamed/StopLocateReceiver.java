package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 定位通知上的「停止」按钮
public final class StopLocateReceiver extends BroadcastReceiver {
  public final int kind;
  public StopLocateReceiver(int kind) { this.kind = kind; }
  @Override public void onReceive(Context c, Intent i) { WebBridge.stopRequested = true; }
}
