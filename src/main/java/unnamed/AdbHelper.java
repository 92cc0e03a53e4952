package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs shell commands on the channel chosen in prefs "app" "execChannel": adb and wifi speak the adb
 * protocol to adbd on 127.0.0.1 (port 5555 or the saved wireless port), shizuku goes through the
 * Shizuku binder, root through su.
 */
public final class AdbHelper {
  static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
      CLSE = 0x45534c43, WRTE = 0x45545257;
  public static volatile int port = 5555;
  public static volatile boolean connected;
  public static Context appContext;
  public final Context context;

  public AdbHelper(Context ctx) { context = ctx.getApplicationContext(); appContext = context; }

  public String exec(String cmd) { return exec(15000, cmd); }

  public String execWithTimeout(int timeoutMs, String cmd) { return exec(timeoutMs, cmd); }

  /** Output of the command, or "" when no channel could run it. */
  public String exec(int timeoutMs, String cmd) {
    try { return run(channel(context), timeoutMs, cmd); } catch (Throwable t) { return ""; }
  }

  static String channel(Context ctx) {
    return ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getString("execChannel", "adb");
  }

  static String run(String ch, int timeoutMs, String cmd) throws Exception {
    if ("root".equals(ch)) return RootShell.exec(timeoutMs, cmd);
    if ("shizuku".equals(ch)) return ShizukuShell.exec(timeoutMs, cmd);
    return adbShell(port, timeoutMs, cmd);
  }

  /** "ok" when the current channel runs a command, else why not. */
  public String status() {
    try {
      String out = run(channel(context), 4000, "echo ok");
      return "ok".equals(out.trim()) ? "ok" : "no_output";
    } catch (Throwable t) { return "error: " + t.getMessage(); }
  }

  public boolean isConnected() { return "ok".equals(status()); }

  /** Processes from ps whose name contains filter, as JSON text. */
  public String processes(String filter) throws Exception {
    String out = run(channel(context), 8000, "ps -A -o PID,RSS,NAME");
    JSONArray items = new JSONArray();
    for (String line : out.split("\n")) {
      String[] f = line.trim().split("\\s+");
      if (f.length < 3 || !f[0].matches("\\d+")) continue;
      if (!filter.isEmpty() && !f[2].contains(filter)) continue;
      items.put(new JSONObject().put("pid", Integer.parseInt(f[0])).put("rss", Long.parseLong(f[1])).put("name", f[2]));
    }
    return new JSONObject().put("ok", true).put("items", items).toString();
  }

  public static boolean connectWireless(Context ctx) {
    int p = ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getInt("wifi_port", 0);
    return p > 0 && connect(ctx, p);
  }

  public static boolean connectLocal(Context ctx) {
    return connect(ctx, Integer.getInteger("mineapp.adb.port", 5555));
  }

  static boolean connect(Context ctx, int p) {
    port = p;
    appContext = ctx.getApplicationContext();
    try { connected = "ok".equals(adbShell(p, 4000, "echo ok").trim()); } catch (Throwable t) { connected = false; }
    return connected;
  }

  /** Attaches to the Shizuku binder once it has been received; asks for permission when asked to. */
  public static boolean bindShizuku(Context ctx, boolean ask) {
    if (!ShizukuShell.waitForBinder(ask ? 2000L : 300L)) return false;
    return ShizukuShell.hasPermission();
  }

  public static boolean isWifiEnabled(Context ctx) {
    WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    return wm != null && wm.isWifiEnabled();
  }

  static String run(ProcessBuilder pb, int timeoutMs) throws Exception {
    Process p = pb.redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Thread reader = new Thread(() -> { try { p.getInputStream().transferTo(out); } catch (Exception ignored) {} });
    reader.start();
    if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) { p.destroyForcibly(); throw new IllegalStateException("timeout"); }
    reader.join(1000);
    return out.toString("UTF-8");
  }

  // ---- adb wire protocol ----

  static String adbShell(int p, int timeoutMs, String cmd) throws Exception {
    try (Socket s = new Socket()) {
      s.connect(new InetSocketAddress("127.0.0.1", p), Math.min(timeoutMs, 2000));
      s.setSoTimeout(timeoutMs);
      DataInputStream in = new DataInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      send(out, CNXN, 0x01000000, 4096, "host::\0".getBytes("UTF-8"));
      boolean sentSig = false;
      while (true) {
        int[] h = new int[6];
        byte[] data = read(in, h);
        if (h[0] == CNXN) break;
        if (h[0] != AUTH) throw new IllegalStateException("unexpected reply");
        if (!sentSig) { send(out, AUTH, 2, 0, sign(data)); sentSig = true; }
        else send(out, AUTH, 3, 0, publicKey());
      }
      if (appContext != null) {
        appContext.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("adb_pair_ok", true).apply();
      }
      send(out, OPEN, 1, 0, ("shell:" + cmd + "\0").getBytes("UTF-8"));
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      while (true) {
        int[] h = new int[6];
        byte[] data = read(in, h);
        if (h[0] == WRTE) { result.write(data); send(out, OKAY, 1, h[1], new byte[0]); }
        else if (h[0] == CLSE) break;
      }
      return result.toString("UTF-8");
    }
  }

  static void send(OutputStream out, int cmd, int a0, int a1, byte[] data) throws Exception {
    ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
    int sum = 0;
    for (byte x : data) sum += x & 0xff;
    b.putInt(cmd).putInt(a0).putInt(a1).putInt(data.length).putInt(sum).putInt(~cmd).put(data);
    out.write(b.array());
    out.flush();
  }

  static byte[] read(DataInputStream in, int[] h) throws Exception {
    byte[] head = new byte[24];
    in.readFully(head);
    ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < 6; i++) h[i] = b.getInt();
    byte[] data = new byte[h[3]];
    in.readFully(data);
    return data;
  }

  static File keyFile() { return new File(appContext.getFilesDir(), "pair/adb_key.der"); }

  static PrivateKey privateKey() throws Exception {
    File f = keyFile();
    if (!f.exists()) {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(2048);
      KeyPair kp = g.generateKeyPair();
      f.getParentFile().mkdirs();
      try (FileOutputStream o = new FileOutputStream(f)) { o.write(kp.getPrivate().getEncoded()); }
    }
    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(f.toPath())));
  }

  static byte[] sign(byte[] token) throws Exception {
    Signature s = Signature.getInstance("SHA1withRSA");
    s.initSign(privateKey());
    s.update(token);
    return s.sign();
  }

  static byte[] publicKey() throws Exception {
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) privateKey();
    byte[] pub = KeyFactory.getInstance("RSA")
        .generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent())).getEncoded();
    return (java.util.Base64.getEncoder().encodeToString(pub) + " mineapp@device\0").getBytes("UTF-8");
  }
}
