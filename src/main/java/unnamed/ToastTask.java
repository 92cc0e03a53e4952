package unnamed;

import android.widget.Toast;

// kind 0：定位进行中的提示；kind 1：定位结果
public final class ToastTask implements Runnable {
  public final WebBridge self; public final String text; public final long at; public final int kind;
  public ToastTask(WebBridge self, String text, long at, int kind) { this.self = self; this.text = text; this.at = at; this.kind = kind; }
  @Override public void run() {
    ToastHolder t = WebBridge.makeToast(self, text, kind == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
    if (kind == 0) self.tickToast = t; else self.fallbackToast = t;
    t.toast.show();
    if (self.pendingToastTask == this) self.pendingToastTask = null;
  }
}
