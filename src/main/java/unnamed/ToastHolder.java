package unnamed;

import android.widget.Toast;

/** Holds a Toast shown during locate so that it can be cancelled later. */
public final class ToastHolder {
  public final Toast toast;
  public ToastHolder(Toast toast) { this.toast = toast; }
}
