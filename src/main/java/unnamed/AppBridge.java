package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

// 操作历史（prefs "ophistory"）与转发授权（prefs "relay"）
public final class AppBridge {
  public static int setHistoryLimit(Context ctx, int limit) {
    int v = Math.max(10, Math.min(limit, 1000));
    ctx.getSharedPreferences("ophistory", Context.MODE_PRIVATE).edit().putInt("limit", v).apply();
    return v;
  }

  /** Appends one operation to the history, keeping only the newest `limit` entries. */
  public static synchronized void addHistory(Context ctx, String op, String pkg, boolean ok) {
    try {
      SharedPreferences sp = ctx.getSharedPreferences("ophistory", Context.MODE_PRIVATE);
      JSONArray items = new JSONArray(sp.getString("items", "[]"));
      items.put(new JSONObject().put("t", System.currentTimeMillis()).put("op", op).put("pkg", pkg).put("ok", ok));
      int limit = sp.getInt("limit", 200);
      JSONArray kept = new JSONArray();
      for (int i = Math.max(0, items.length() - limit); i < items.length(); i++) kept.put(items.get(i));
      sp.edit().putString("items", kept.toString()).apply();
    } catch (Throwable ignored) {}
  }

  /** Packages that have asked for relay, as pkg -> first-seen time (prefs "relay" "known"). */
  public static JSONObject knownPackages(Context ctx) {
    return obj(ctx, "known");
  }

  public static JSONObject grantedSignatures(Context ctx) {
    return obj(ctx, "granted");
  }

  static JSONObject obj(Context ctx, String key) {
    try { return new JSONObject(ctx.getSharedPreferences("relay", Context.MODE_PRIVATE).getString(key, "{}")); }
    catch (Throwable t) { return new JSONObject(); }
  }

  /** Granted only while the package still carries the signature it was granted with. */
  public static boolean isGranted(Context ctx, String pkg) {
    String want = grantedSignatures(ctx).optString(pkg, "");
    return !want.isEmpty() && want.equals(signatureOf(ctx, pkg));
  }

  public static void revoke(Context ctx, String pkg) {
    JSONObject g = grantedSignatures(ctx);
    if (g.remove(pkg) != null) {
      ctx.getSharedPreferences("relay", Context.MODE_PRIVATE).edit().putString("granted", g.toString()).apply();
    }
  }

  /** SHA-256 of the package's first signing certificate, or null when it is not installed. */
  public static String signatureOf(Context ctx, String pkg) {
    try {
      PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
      if (pi.signatures == null || pi.signatures.length == 0) return null;
      byte[] d = MessageDigest.getInstance("SHA-256").digest(pi.signatures[0].toByteArray());
      StringBuilder sb = new StringBuilder();
      for (byte b : d) sb.append(String.format("%02x", b & 0xff));
      return sb.toString();
    } catch (Throwable t) { return null; }
  }
}
