package unnamed;

import android.util.Log;

public final class BridgeLog {
  public static void warn(String msg, Throwable t, String tag) { Log.w(tag, msg + t, t); }
}
