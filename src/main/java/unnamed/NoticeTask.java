package unnamed;

import android.widget.Toast;

// kind 0：结果提示的后备 Toast；kind 1：定位通知的同步提示
public final class NoticeTask implements Runnable {
  public final WebBridge self; public final String text; public final int kind;
  public NoticeTask(WebBridge self, String text, int kind) { this.self = self; this.text = text; this.kind = kind; }
  @Override public void run() {
    Toast.makeText(self.webView.getContext().getApplicationContext(), text,
        kind == 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
  }
}
