/*
 * Forwards the system back gesture or key, delivered through OnBackInvokedCallback, to the
 * activity's handleBack.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.henry.appmanager.MainActivity;

// 系统返回键 → 交给 MainActivity 处理
public final class BackPressCallback implements OnBackInvokedCallback {
  public final MainActivity activity;
  public BackPressCallback(MainActivity activity) { this.activity = activity; }
  @Override public void onBackInvoked() { activity.handleBack(); }
}
