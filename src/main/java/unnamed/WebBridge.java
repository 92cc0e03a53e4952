/*
 * Connects a WebView page to the device. Each @JavascriptInterface method takes a numeric callback
 * id and an argument string, hands the work to one of several single-thread executors or to the
 * main handler, and answers through postResult. Beside that it drives the home screen to find
 * apps: it dumps the window through the accessibility service or uiautomator, parses node tags
 * with regular expressions, then taps, swipes and presses keys, preferring accessibility gestures
 * over shell input. Static fields carry screen size, install progress and stop flags between
 * threads. Long loops poll shouldStopLocate or shouldAbort so that a stop, timeout, touch or app
 * switch ends them.
 */
package unnamed;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.henry.appmanager.KeepAliveService;
import com.henry.appmanager.MainActivity;
import com.henry.appmanager.MineAppAccessibilityService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import moe.shizuku.server.IShizukuService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is per WebView except the static fields, which every instance and every static helper
 * share. The static helpers take the bridge as a self argument instead of using this, so they can
 * be called from outside with any instance.
 */
public final class WebBridge {
    /**
     * Screen size in pixels. It stays zero until dumpHierarchy fills it from the display metrics.
     * While it is zero, inScreen and collectClickableNodes skip their on-screen checks.
     */
    public static int screenHeight;
    /**
     * Set by logBackOnce, so only the first fallback from accessibility input to shell input is
     * written to the log for the life of the process.
     */
    public static boolean backInjected;
    /**
     * Latched true by probeInputInjection after a shell keyevent reports exit code 0. Nothing here
     * clears it, so later probes answer at once without running a command.
     */
    public static volatile boolean inputReady;
    /**
     * Weak handle to the WebView of the most recently constructed bridge. It lets the static
     * refreshWebView reach a view without keeping that view alive.
     */
    public static volatile WeakReference<WebView> webViewRef;
    /**
     * Gate for refreshWebView: while it is false that call returns without posting anything.
     */
    public static volatile boolean refreshPending;
    /**
     * Both flags are read by shouldAbort; stopRequested is also read first by shouldStopLocate,
     * which then ends the notice and the toast.
     */
    public static volatile boolean stopRequested;
    public static volatile boolean manualAbort;
    /**
     * Download progress is written by downloadApk on its worker thread and read by installprogress
     * for the page; volatile makes each write visible to the reader. installTotal is the
     * Content-Length, which is -1 when the server sends none, and then installPercent is left
     * unchanged.
     */
    public static volatile String installPhase = "idle";
    public static volatile int installPercent;
    public static volatile long installBytes;
    public static volatile long installTotal;
    public static int screenWidth;
    /**
     * Allowed icon keys, each shaped shape_colour. switchAlias keeps one launcher alias per pair
     * of name mode and key, so these 6 keys give 12 alias names across the 2 modes.
     */
    public static final String[] iconKeys = {"sq_g", "sq_y", "sq_k", "cl_g", "cl_y", "cl_k"};
    /**
     * Absolute wall-clock millis after which shouldStopLocate ends a locate; zero or less means
     * there is no deadline.
     */
    public volatile long locateDeadline;
    /**
     * startTouchWatch resets humanTouched. shouldStopLocate acts on it only while touchListening
     * is true, but shouldAbort and the uiautomator retries in dumpHierarchy read it on its own.
     */
    public volatile boolean humanTouched;
    public volatile boolean touchListening;
    /**
     * In this class it appears only in the log line written by startTouchWatch.
     */
    public volatile boolean indexMode;
    /**
     * Time of the last shell attempt by healAccessibility, used to throttle unforced attempts to
     * one per 3000 ms.
     */
    public volatile long lastA11yFixAt;
    /**
     * Home app package cached by getLauncherPackage. Once set it is never refreshed, so a later
     * change of default launcher is not seen by this bridge.
     */
    public String desktopPackage;
    /**
     * pendingToastTask is the last ToastTask posted to mainHandler, kept so it can be removed
     * before a new one is posted. cancelOverlay cancels tickToast's toast and clears both fields.
     */
    public ToastHolder tickToast;
    public Runnable pendingToastTask;
    /**
     * Set by endTickToast once the end message is queued and cleared by cancelOverlay;
     * isResultShown exposes it.
     */
    public volatile boolean resultShown;
    /**
     * Set by startLocateNotice and passed to setWhen, so the chronometer in the ongoing
     * notification counts from the start of the locate.
     */
    public long startTime;
    public ToastHolder fallbackToast;
    /**
     * Main-looper handler. postResult and every UI post go through it, so calls back into the page
     * run on the thread the WebView requires.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Separate single-thread executors. Jobs on one executor run one at a time, in order, while
     * locate, index/aot, shell and notice jobs run alongside each other. runAsync uses
     * taskExecutor and runAsyncK uses noticeExecutor.
     */
    public final ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService aotExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService locateExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService noticeExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService shellExecutor = Executors.newSingleThreadExecutor();
    /**
     * Command runner for every shell string in this class; callers treat exec output as text that
     * may be null.
     */
    public final AdbHelper shell;
    public final WebView webView;

    /**
     * Broadcast action sent by the stop button on the locate notification. The constructor
     * registers StopLocateReceiver for it, as not exported on API 33 and up, and the sending
     * intent is limited to this package.
     */
    private static final String ACTION_STOP_LOCATE = "com.henry.appmanager.STOP_LOCATE";

    private static final String SP_APP = "app";

    /**
     * Preference key of the locate index: a JSON object mapping a label or package name to a
     * [page, folder] array.
     */
    private static final String KEY_INDEX = "locIndex";

    /**
     * File that uiautomator writes its dump to and that cat reads back; shouldStopLocate deletes
     * it whenever a locate ends.
     */
    private static final String TMP_XML_LOCAL = "/sdcard/mineapp_loc.xml";

    /**
     * Matches one opening node tag with all its attributes. Every parser here works on these tag
     * strings rather than on a parsed XML tree, so nesting is ignored.
     */
    private static final Pattern PAT_NODE = Pattern.compile("<node\\b[^>]*>");

    /**
     * Splits bounds "[left,top][right,bottom]" into four digit groups. A negative coordinate does
     * not match, and callers that need a match then skip the node.
     */
    private static final Pattern PAT_BOUNDS = Pattern.compile("\\[(\\d+),(\\d+)\\]\\[(\\d+),(\\d+)\\]");

    /**
     * First run of digits in a page-dot label, used to guess the current page.
     */
    private static final Pattern PAT_DIGITS = Pattern.compile("(\\d+)");

    /**
     * Wires the bridge to its shell and WebView and starts background work. On first run it stores
     * an exec channel: shizuku when its binder answers within 600 ms; otherwise root when the root
     * helper is not marked broken and finds a su path other than the bare name; otherwise adb. Any
     * error during the pick is swallowed, so the key may stay unset, and getExecChannel then
     * answers adb.
     */
    public WebBridge(AdbHelper shell, WebView webView) {
        this.shell = shell;
        this.webView = webView;
        // Overwrites the static weak reference, so refreshWebView follows the newest bridge.
        webViewRef = new WeakReference<>(webView);
        try {
            SharedPreferences sp = webView.getContext().getSharedPreferences(SP_APP, Context.MODE_PRIVATE);
            if (!sp.contains("execChannel")) {
                String pick = "adb";
                boolean shizukuAlive = ShizukuShell.isBinderAlive() || ShizukuShell.waitForBinder(600L);
                if (shizukuAlive) {
                    pick = "shizuku";
                } else if (!RootShell.shellBroken && !"su".equals(RootShell.findSuPath())) {
                    pick = "root";
                }
                sp.edit().putString("execChannel", pick).apply();
                Log.i("Bridge", "\u9996\u6b21\u5b89\u88c5\u81ea\u52a8\u9009\u62e9\u901a\u9053: " + pick);
            }
        } catch (Throwable ignored) {}

        // Runs after the pick, so the ShizukuShell and RootShell flags and the adb connection
        // follow the stored channel.
        applyExecChannel();

        // ActionTask code 1 runs on its own thread named a11y-heal, so the constructor returns
        // without waiting for it.
        new Thread(new ActionTask(this, webView, 1), "a11y-heal").start();

        final String[] LEGACY_PREVIEW_PKGS = {
            "com.henry.appmanager.next",
            "com.henry.appmanager.mig1",
            "com.henry.appmanager.mig2",
        };
        SharedPreferences appSp = this.webView.getContext().getSharedPreferences(SP_APP, Context.MODE_PRIVATE);
        // The cleanup thread starts only while the legacy_packages_cleaned flag is false;
        // CleanupTask receives the package list and the same preferences object.
        if (!appSp.getBoolean("legacy_packages_cleaned", false)) {
            new Thread(new CleanupTask(this, LEGACY_PREVIEW_PKGS, appSp, 2), "legacy-package-cleanup").start();
        }

        // Registers on the application context, so the receiver is not tied to the WebView's
        // activity. Errors are ignored, which leaves the stop button without a receiver if
        // registration fails.
        try {
            IntentFilter stopFilter = new IntentFilter(ACTION_STOP_LOCATE);
            StopLocateReceiver stopRecv = new StopLocateReceiver(0);
            Context app = webView.getContext().getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(stopRecv, stopFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(stopRecv, stopFilter);
            }
        } catch (Throwable ignored) {}
    }

    /** Adds the TextView labels of a folder dump to the index; returns how many were new. */
    public static int collectDescIndex(WebBridge self, JSONObject index, String xml, int page, String folder) {
        // A node must have a non-empty content-desc, a class ending in TextView and, when bounds
        // are present, a centre on screen. A node without bounds is still indexed.
        Matcher nm = PAT_NODE.matcher(xml);
        int added = 0;
        while (nm.find()) {
            String node = nm.group();
            String desc = attrValue(node, "content-desc");
            if (desc == null || desc.isEmpty()) continue;
            String cls = attrValue(node, "class");
            if (cls == null || !cls.endsWith("TextView")) continue;
            String bs = attrValue(node, "bounds");
            if (bs != null) {
                Matcher bm = PAT_BOUNDS.matcher(bs);
                if (!bm.find() || !inScreen(Integer.parseInt(bm.group(1)), Integer.parseInt(bm.group(2)),
                        Integer.parseInt(bm.group(3)), Integer.parseInt(bm.group(4)))) {
                    continue;
                }
            }
            // The key is the description up to its first comma or colon, ASCII or full-width:
            // "Mail, 3 unread" gives "Mail". A separator at position 0 leaves the whole string as
            // the key.
            int cut = -1;
            for (int i = 0; i < desc.length(); i++) {
                char c = desc.charAt(i);
                if (c == '\uff0c' || c == ',' || c == '\uff1a' || c == ':') {
                    cut = i;
                    break;
                }
            }
            if (cut > 0) {
                desc = desc.substring(0, cut);
            }
            // The first writer wins: a label already in the index keeps its earlier page and
            // folder. A null folder is stored as an empty string, and only new keys raise the
            // returned count.
            if (!desc.isEmpty() && !index.has(desc)) {
                try {
                    JSONArray entry = new JSONArray();
                    entry.put(page);
                    entry.put(folder == null ? "" : folder);
                    index.put(desc, entry);
                    added++;
                } catch (Throwable ignored) {}
            }
        }
        return added;
    }

    /** True when some node has no usable label or two nodes share one. */
    public static boolean hasAmbiguousLabels(ArrayList<Object[]> nodes) {
        // A list of zero or one node is never ambiguous. Otherwise it returns true at the first
        // node that is blank, is "null", starts with folder: in any case, or repeats an earlier
        // label; repeats are compared untrimmed and case-sensitive.
        if (nodes.size() > 1) {
            HashSet<String> seen = new HashSet<>();
            for (Object[] node : nodes) {
                String desc = (String) node[2];
                if (desc != null && !desc.trim().isEmpty()) {
                    String lower = desc.trim().toLowerCase();
                    if (!lower.startsWith("folder:") && !lower.equals("null") && seen.add(desc)) {
                        continue;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Waits for a folder to open after a tap and returns its dump, or null. With the accessibility
     * service it polls up to 6 times, first after 220 ms and then every 150 ms. It skips a dump
     * shorter than 800 chars, one without a hierarchy tag, or one whose clickable count reaches
     * minClickable. A remaining dump is returned when its first package is the launcher or cannot
     * be read. Without the service it sleeps 450 ms and uses dumpHierarchy.
     */
    public static String waitForDump(WebBridge self, int minClickable) {
        boolean fast = MineAppAccessibilityService.isReady();
        if (fast) {
            for (int r = 0; r < 6; r++) {
                try { Thread.sleep(r == 0 ? 220L : 150L); } catch (InterruptedException ignored) {}
                String xml = MineAppAccessibilityService.dumpActiveWindow();
                if (xml == null || xml.length() < 800 || !xml.contains("<hierarchy")
                        || collectClickableNodes(xml).size() >= minClickable) {
                    continue;
                }
                // The first package attribute in the dump decides which app is treated as on top.
                Matcher pm = Pattern.compile("<node\\b[^>]*package=\"([^\"]+)\"").matcher(xml);
                String pkg = pm.find() ? pm.group(1) : null;
                String desk = self.getLauncherPackage();
                if (pkg == null || desk == null || pkg.equals(desk)) {
                    return xml;
                }
                self.log("\u70b9\u5f00\u7684\u662f\u5e94\u7528 " + pkg
                        + "\uff0c\u4e0d\u662f\u6587\u4ef6\u5939\uff0c\u8df3\u8fc7");
                // A different package means something other than the launcher opened. It presses
                // back and waits for enough clickable nodes to reappear before giving up with
                // null.
                self.pressBack();
                waitForNodes(minClickable);
                break;
            }
            return null;
        }
        try { Thread.sleep(450L); } catch (InterruptedException ignored) {}
        return self.dumpHierarchy(false);
    }

    /**
     * Builds the toast on the application context and wraps it in a ToastHolder; the toast is not
     * shown here.
     */
    public static ToastHolder makeToast(WebBridge self, String text, int duration) {
        Toast toast = Toast.makeText(self.webView.getContext().getApplicationContext(), text, duration);
        return new ToastHolder(toast);
    }

    /**
     * Registers the permission listener once per process, under BinderRegistry.lock, and then
     * passes 1441 to the service's requestPermission. With no binder received yet it throws
     * IllegalStateException; a RemoteException is rethrown unchecked.
     */
    public static void requestShizukuPermission(WebBridge self) {
        Handler handler = self.mainHandler;
        ActionRunnable onResult = new ActionRunnable(self, 2);
        if (ShizukuShell.permissionListener == null) {
            PermissionResultListener listener = ShizukuShell.permissionListener =
                    new PermissionResultListener(onResult, handler);
            synchronized (BinderRegistry.lock) {
                BinderRegistry.permissionListeners.add(new ListenerRecord(listener));
            }
        }
        try {
            IShizukuService service = BinderRegistry.binder;
            if (service == null) {
                throw new IllegalStateException("binder haven't been received");
            }
            service.requestPermission(1441);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads up to 30 releases from the GitHub releases API, with the body capped at 2 MiB. It
     * picks the highest non-draft release whose tag starts with v or V, using compareVersions, so
     * "v1.10" beats "v1.9". That release needs an asset whose lower-cased name ends in .apk and
     * contains "multi". The result holds found, ver, tag, the apk URL, size, page URL and name. It
     * is null when no release or matching asset exists.
     */
    public static JSONObject fetchLatestGithubApk() throws IOException, JSONException {
        String body = httpGet(2 * 1024 * 1024,
                "https://api.github.com/repos/example-dev/MineApp/releases?per_page=30",
                "application/vnd.github+json");
        JSONArray releases = new JSONArray(body);
        JSONObject best = null;
        String bestVer = "";
        for (int i = 0; i < releases.length(); i++) {
            JSONObject rel = releases.optJSONObject(i);
            if (rel == null || rel.optBoolean("draft")) continue;
            String tag = rel.optString("tag_name", "");
            // The leading v is cut off. A tag without it gives an empty version, and that release
            // is skipped.
            String ver = tag != null && (tag.startsWith("v") || tag.startsWith("V"))
                    ? tag.substring(1) : "";
            if (ver.isEmpty()) continue;
            // Only a strictly greater version replaces best, so on a tie the earlier release in
            // the list is kept.
            if (best == null || compareVersions(ver, bestVer) > 0) {
                best = rel;
                bestVer = ver;
            }
        }
        if (best == null) return null;
        JSONArray assets = best.optJSONArray("assets");
        if (assets == null) return null;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.optJSONObject(i);
            if (asset == null) continue;
            String name = asset.optString("name", "").toLowerCase();
            if (!name.endsWith(".apk") || !name.contains("multi")) continue;
            String apk = "";
            long apkSize = 0L;
            // The inner scan finds the same first matching asset and reads its download URL and
            // size; a missing URL gives null.
            for (int j = 0; j < assets.length(); j++) {
                JSONObject item = assets.optJSONObject(j);
                if (item == null) continue;
                String lower = item.optString("name", "").toLowerCase(Locale.US);
                if (lower.endsWith(".apk") && lower.contains("multi")) {
                    apk = item.optString("browser_download_url", "");
                    apkSize = item.optLong("size", 0L);
                    break;
                }
            }
            if (apk.isEmpty()) return null;
            JSONObject info = new JSONObject();
            info.put("found", true);
            info.put("ver", bestVer);
            info.put("tag", best.optString("tag_name", ""));
            info.put("apk", apk);
            info.put("size", apkSize);
            info.put("url", best.optString("html_url", "https://updates.example/"));
            info.put("name", best.optString("name", "MineApp " + bestVer));
            return info;
        }
        return null;
    }

    /**
     * Reads a JSON manifest of at most 128 KiB from the update server. The version comes from
     * multi.version and falls back to the top-level version. The apk URL is taken only from the
     * multi object and must start with the update server's address and end in .apk; otherwise the
     * result is null. The sha256 is lower-cased to match the lower-case hex that downloadApk
     * computes.
     */
    public static JSONObject fetchLatestMineApkInfo() throws IOException, JSONException {
        String body = httpGet(128 * 1024, "https://updates.example/latest.json", "application/json");
        JSONObject root = new JSONObject(body);
        JSONObject multi = root.optJSONObject("multi");
        String ver = multi != null ? multi.optString("version", root.optString("version", "")).trim()
                                  : root.optString("version", "").trim();
        String apk = multi != null ? multi.optString("apk", "").trim() : "";
        if (ver.isEmpty() || !apk.startsWith("https://updates.example/")
                || !apk.toLowerCase(Locale.US).endsWith(".apk")) {
            return null;
        }
        JSONObject info = new JSONObject();
        info.put("found", true);
        info.put("ver", ver);
        info.put("tag", "v" + ver);
        info.put("apk", apk);
        info.put("size", multi != null ? multi.optLong("size", 0L) : 0L);
        info.put("sha256", multi != null ? multi.optString("sha256", "").trim().toLowerCase(Locale.US) : "");
        info.put("url", root.optString("page", "https://updates.example/"));
        info.put("name", "MineApp " + ver);
        return info;
    }

    /** Enables the launcher alias matching the name/icon choice and disables all others. */
    public static String switchAlias(WebBridge self, String namePref, String iconKey) {
        String lang = "en";
        try {
            Context context = self.webView.getContext();
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            SharedPreferences sp = context.getSharedPreferences(SP_APP, Context.MODE_PRIVATE);
            // The stored choices are the starting point; a missing or unknown stored icon key
            // falls back to the first key, sq_g.
            String nameMode = sp.getString("name_mode", "mine");
            String icon = sp.getString("icon_key", "sq_g");
            boolean known = false;
            if (icon != null) {
                for (int i = 0; i < iconKeys.length; i++) {
                    if (iconKeys[i].equals(icon)) {
                        known = true;
                        break;
                    }
                }
            }
            if (!known) {
                icon = iconKeys[0];
            }
            String savedPref = sp.getString("name_pref", "");
            String pref = "auto";
            // namePref decides the name mode. "zh" gives manager; "en" and "auto" give mine;
            // "manager" gives manager and stores pref zh; any other value gives mine and stores
            // pref en. The pref is saved at once, before the alias switch can fail.
            if (namePref != null) {
                boolean manager = "zh".equals(namePref);
                if ("auto".equals(namePref)) {
                    manager = false;
                } else if (!"zh".equals(namePref) && !"en".equals(namePref)) {
                    if ("manager".equals(namePref)) {
                        lang = "zh";
                    }
                    manager = "zh".equals(lang);
                    pref = lang;
                } else {
                    pref = namePref;
                }
                nameMode = manager ? "manager" : "mine";
                sp.edit().putString("name_pref", pref).apply();
            } else if ("auto".equals(savedPref)) {
                nameMode = "mine";
            }
            // An iconKey outside iconKeys rejects the whole call with ok false, after any name
            // pref was already saved.
            if (iconKey != null) {
                boolean found = false;
                for (int i = 0; i < iconKeys.length; i++) {
                    if (iconKeys[i].equals(iconKey)) {
                        icon = iconKey;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return "{\"ok\":false}";
                }
            }
            String alias = aliasName(nameMode, icon);
            ComponentName target = new ComponentName(packageName, "com.henry.appmanager." + alias);
            // The target alias is enabled before the others are disabled, so one enabled entry
            // exists while the rest are turned off. DONT_KILL_APP keeps this process running
            // through the change.
            if (pm.getComponentEnabledSetting(target) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                pm.setComponentEnabledSetting(target, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
            // All 12 alias names are built, mine first and then manager, so that every name except
            // the target can be disabled. A component's setting is written only when it differs
            // from the wanted state.
            String[] all = new String[iconKeys.length * 2];
            int n = 0;
            for (int i = 0; i < iconKeys.length; i++) {
                all[n++] = aliasName("mine", iconKeys[i]);
            }
            for (int i = 0; i < iconKeys.length; i++) {
                all[n++] = aliasName("manager", iconKeys[i]);
            }
            for (int i = 0; i < all.length; i++) {
                if (!all[i].equals(alias)) {
                    ComponentName other = new ComponentName(packageName, "com.henry.appmanager." + all[i]);
                    if (pm.getComponentEnabledSetting(other) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                        pm.setComponentEnabledSetting(other, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                }
            }
            // The preferences are saved only after the component changes succeed, so a failure
            // leaves the old name_mode and icon_key in place.
            sp.edit().putString("name_mode", nameMode).putString("icon_key", icon).apply();
            return "{\"ok\":true,\"alias\":\"" + alias + "\"}";
        } catch (Exception e) {
            Log.w("Bridge", "alias \u5207\u6362\u5931\u8d25: " + e);
            return "{\"ok\":false}";
        }
    }

    /**
     * Builds the component suffix from mode and key: ("manager", "cl_y") gives AliasMgrClY, and
     * ("mine", "sq_g") gives AliasMineSqG. A key without an underscore is read as shape sq and
     * colour g, and an empty shape part throws at charAt(0).
     */
    public static String aliasName(String nameMode, String iconKey) {
        String tag = "manager".equals(nameMode) ? "Mgr" : "Mine";
        int us = iconKey.indexOf('_');
        String shape = us < 0 ? "sq" : iconKey.substring(0, us);
        String color = us < 0 ? "g" : iconKey.substring(us + 1);
        return "Alias" + tag
                + Character.toUpperCase(shape.charAt(0)) + shape.substring(1)
                + color.toUpperCase();
    }

    /**
     * Returns "" for an index out of range or a null cell, so row parsing in rootIndex never sees
     * null or an index error.
     */
    public static String safeGet(String[] arr, int i) {
        if (i < 0 || i >= arr.length || arr[i] == null) return "";
        return arr[i];
    }

    /**
     * Compares dot-separated versions part by part, padding the shorter one with zeros and reading
     * only the leading digits of each part. "1.10" against "1.9" gives 1 because 10 > 9, "1.2"
     * equals "1.2.0", and "2.0-beta" reads its last part as 0. Null counts as an empty string,
     * which reads as 0.
     */
    public static int compareVersions(String left, String right) {
        String[] a = (left == null ? "" : left).split("\\.");
        String[] b = (right == null ? "" : right).split("\\.");
        int count = Math.max(a.length, b.length);
        for (int i = 0; i < count; i++) {
            int av = leadingInt(i < a.length ? a[i] : "");
            int bv = leadingInt(i < b.length ? b[i] : "");
            if (av != bv) return av > bv ? 1 : -1;
        }
        return 0;
    }

    /**
     * Case-insensitive lookup of a column name, returning -1 when it is absent; k must not be
     * null.
     */
    public static int indexOfIgnoreCase(String[] arr, String k) {
        for (int i = 0; i < arr.length; i++) if (k.equalsIgnoreCase(arr[i])) return i;
        return -1;
    }

    /**
     * Collects the centres of the nodes accepted by isClickableLocatable, in dump order, as
     * integer midpoints: bounds [100,200][300,401] give (200,300). Unlike collectClickableNodes,
     * it keeps centres outside the screen.
     */
    public static ArrayList<int[]> findCenters(String xml) {
        ArrayList<int[]> centers = new ArrayList<>();
        Matcher nm = PAT_NODE.matcher(xml);
        while (nm.find()) {
            String node = nm.group();
            String d = attrValue(node, "content-desc");
            if (d == null || d.isEmpty()) continue;
            if (!isClickableLocatable(node, d)) continue;
            String bs = attrValue(node, "bounds");
            if (bs == null) continue;
            Matcher bm = PAT_BOUNDS.matcher(bs);
            if (!bm.find()) continue;
            int[] c = new int[2];
            int left = Integer.parseInt(bm.group(1));
            int top = Integer.parseInt(bm.group(2));
            int right = Integer.parseInt(bm.group(3));
            int bottom = Integer.parseInt(bm.group(4));
            c[0] = (left + right) / 2;
            c[1] = (top + bottom) / 2;
            centers.add(c);
        }
        return centers;
    }

    /**
     * Returns one Object[] per accepted node: {Integer cx, Integer cy, desc, class, text}, where
     * the last two may be null; hasAmbiguousLabels reads index 2. Centres outside the known screen
     * are dropped: with a width of 1080, a node spanning x 1100..1300 (centre 1200) is left out.
     */
    public static ArrayList<Object[]> collectClickableNodes(String xml) {
        ArrayList<Object[]> list = new ArrayList<>();
        Matcher nm = PAT_NODE.matcher(xml);
        while (nm.find()) {
            String node = nm.group();
            String d = attrValue(node, "content-desc");
            if (d == null || d.isEmpty()) continue;
            if (!isClickableLocatable(node, d)) continue;
            String bs = attrValue(node, "bounds");
            if (bs == null) continue;
            Matcher bm = PAT_BOUNDS.matcher(bs);
            if (!bm.find()) continue;
            int left = Integer.parseInt(bm.group(1));
            int top = Integer.parseInt(bm.group(2));
            int right = Integer.parseInt(bm.group(3));
            int bottom = Integer.parseInt(bm.group(4));
            int cx = (left + right) / 2;
            int cy = (top + bottom) / 2;
            if (screenWidth > 0 && (cx < 0 || cx >= screenWidth
                    || cy < 0 || cy >= screenHeight)) continue;
            list.add(new Object[]{cx, cy,
                                  d, attrValue(node, "class"), attrValue(node, "text")});
        }
        return list;
    }

    /**
     * Returns the centre of the first on-screen node whose content-desc equals target exactly,
     * skipping RelativeLayout nodes; a node with no class attribute is still accepted. Returns
     * null when none matches.
     */
    public static int[] findCenterByDesc(String xml, String target) {
        Matcher nm = PAT_NODE.matcher(xml);
        while (nm.find()) {
            String node = nm.group();
            String d = attrValue(node, "content-desc");
            if (d == null || d.isEmpty()) continue;
            if (!d.equals(target)) continue;
            String cls = attrValue(node, "class");
            if (cls != null && cls.endsWith("RelativeLayout")) continue;
            String bs = attrValue(node, "bounds");
            if (bs == null) continue;
            Matcher bm = PAT_BOUNDS.matcher(bs);
            if (!bm.find()) continue;
            int left = Integer.parseInt(bm.group(1));
            int top = Integer.parseInt(bm.group(2));
            int right = Integer.parseInt(bm.group(3));
            int bottom = Integer.parseInt(bm.group(4));
            if (!inScreen(left, top, right, bottom)) continue;
            return new int[]{(left + right) / 2, (top + bottom) / 2};
        }
        return null;
    }

    /**
     * Streams the APK into target and updates the static progress fields as it goes. It hashes
     * with SHA-256 only when the expected hash has 64 chars. Any existing target is deleted first,
     * and the finally block deletes the partial file on every failure path. So target exists
     * afterwards only after a full download with a matching hash where one was checked. Checked
     * exceptions leave unchanged through sneakyThrow.
     */
    public static void downloadApk(String urlString, String expectedSha, File target) {
        try {
            if (urlString == null || urlString.trim().isEmpty()) {
                throw new RuntimeException("empty_download_url");
            }
            if (target.exists()) target.delete();
            HttpURLConnection conn = null;
            InputStream in = null;
            FileOutputStream out = null;
            boolean ok = false;
            try {
                conn = (HttpURLConnection) new URL(localUrl(urlString.trim())).openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);
                conn.setRequestProperty("User-Agent", "MineApp");
                conn.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*");
                int statusCode = conn.getResponseCode();
                if (statusCode != 200) throw new RuntimeException("HTTP " + statusCode);

                // getContentLength gives -1 when the length is unknown; progress then reports
                // bytes only.
                installTotal = conn.getContentLength();
                in = conn.getInputStream();
                out = new FileOutputStream(target);
                MessageDigest digest = null;
                if (expectedSha != null && expectedSha.length() == 64) {
                    digest = MessageDigest.getInstance("SHA-256");
                }

                byte[] buffer = new byte[16384];
                long total = 0L;
                int read;
                boolean started = false;
                while ((read = in.read(buffer)) > 0) {
                    // installPhase turns to download only when the first bytes arrive; an empty
                    // body throws download_not_started instead.
                    if (!started) { installPhase = "download"; started = true; }
                    out.write(buffer, 0, read);
                    if (digest != null) digest.update(buffer, 0, read);
                    total += read;
                    installBytes = total;
                    if (installTotal > 0L) {
                        // Computed in long before the cast: 5,000,000 of 20,000,000 bytes gives
                        // 25.
                        installPercent = (int) (100L * total / installTotal);
                    }
                }
                if (!started) throw new RuntimeException("download_not_started");

                if (digest != null) {
                    byte[] sum = digest.digest();
                    StringBuilder sb = new StringBuilder(64);
                    // Builds lower-case hex with zero padding, so byte 0x0a becomes "0a". The
                    // comparison is case-sensitive, and fetchLatestMineApkInfo lower-cases its
                    // hash to match.
                    for (byte b : sum) {
                        int v = b & 0xFF;
                        if (v < 16) sb.append('0');
                        sb.append(Integer.toHexString(v));
                    }
                    if (!expectedSha.equals(sb.toString())) {
                        throw new RuntimeException("sha256_mismatch");
                    }
                }
                ok = true;
            } finally {
                if (!ok && target.exists()) target.delete();
                if (out != null) try { out.close(); } catch (Throwable ignored) {}
                if (in != null) try { in.close(); } catch (Throwable ignored) {}
                if (conn != null) conn.disconnect();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Matches a content-desc that starts with prefix and then continues with a comma, a colon
     * (ASCII or full-width) or a space. So prefix "Mail" finds "Mail, 2 new" but not "Mailbox" or
     * a bare "Mail". Nodes with no class, with a RelativeLayout class, or off screen are skipped.
     */
    public static int[] findCenterByPrefix(String xml, String prefix) {
        Matcher nm = PAT_NODE.matcher(xml);
        while (nm.find()) {
            String node = nm.group();
            String d = attrValue(node, "content-desc");
            if (d == null || d.isEmpty()) continue;
            if (!d.startsWith(prefix)) continue;
            String rest = d.substring(prefix.length());
            if (rest.isEmpty() || "\uff0c,\uff1a: ".indexOf(rest.charAt(0)) < 0) continue;
            String cls = attrValue(node, "class");
            if (cls == null || cls.endsWith("RelativeLayout")) continue;
            String bs = attrValue(node, "bounds");
            if (bs == null) continue;
            Matcher bm = PAT_BOUNDS.matcher(bs);
            if (!bm.find()) continue;
            int left = Integer.parseInt(bm.group(1));
            int top = Integer.parseInt(bm.group(2));
            int right = Integer.parseInt(bm.group(3));
            int bottom = Integer.parseInt(bm.group(4));
            if (!inScreen(left, top, right, bottom)) continue;
            return new int[]{(left + right) / 2, (top + bottom) / 2};
        }
        return null;
    }

    public static void writeLog(WebBridge self, String msg) {
        self.log(msg);
    }

    /** Checks once whether shell input injection works; null when it cannot be told. */
    public static Boolean probeInputInjection(WebBridge self) {
        if (inputReady) {
            return Boolean.TRUE;
        }
        try {
            // Sends key code 0 with stderr merged and the exit code echoed, so one output string
            // carries both the error text and RC. Permission text means FALSE, RC=0 means TRUE and
            // is latched, and anything else, including an exception, returns null.
            String out = self.shell.exec("sh -c 'input keyevent 0 2>&1; echo RC=$?'");
            if (out != null && !out.trim().isEmpty()) {
                if (out.contains("SecurityException") || out.contains("INJECT_EVENTS")
                        || out.contains("Permission Denial")) {
                    return Boolean.FALSE;
                }
                if (out.contains("RC=0")) {
                    inputReady = true;
                    return Boolean.TRUE;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * The deadline is absolute millis; 0 turns the timeout off in shouldStopLocate.
     */
    public static void setLocateDeadline(WebBridge self, long deadline) {
        self.locateDeadline = deadline;
    }

    /**
     * Accepts a clickable node with a non-empty desc whose text is not the same as that desc. It
     * must then be a RelativeLayout, have a desc starting with folder: in any case, or have a desc
     * containing either of two fixed substrings. A desc that only repeats the node's text is
     * rejected before the class is looked at.
     */
    public static boolean isClickableLocatable(String node, String d) {
        if (d.isEmpty()) return false;
        if (!"true".equals(attrValue(node, "clickable"))) return false;
        String text = attrValue(node, "text");
        if (text != null && !text.isEmpty() && text.equals(d)) return false;
        String cls = attrValue(node, "class");
        if (cls != null && cls.endsWith("RelativeLayout")) return true;
        if (d.toLowerCase().startsWith("folder:")) return true;
        return d.contains("\u6587\u4ef6\u5939") || d.contains("\u4e2a\u5e94\u7528");
    }

    public static void startLocateNotice(WebBridge self, String text) {
        // The start time is set before the post, so the chronometer in the notification starts
        // from zero.
        self.startTime = System.currentTimeMillis();
        self.postLocateNotice(text, true);
    }

    public static void startToast(WebBridge self, String message) {
        // Cancels any queued or shown toast first. The new ToastTask, in mode 0, is kept in
        // pendingToastTask so cancelOverlay or endTickToast can remove it later.
        self.cancelOverlay();
        long now = System.currentTimeMillis();
        ToastTask r = new ToastTask(self, message, now, 0);
        self.pendingToastTask = r;
        self.mainHandler.post(r);
    }

    public static void startTouchWatch(WebBridge self) {
        // Starts at most one watcher while touchListening stays true. humanTouched is reset before
        // the thread starts, so a touch from an earlier run does not stop the new one.
        if (!self.touchListening) {
            self.touchListening = true;
            self.humanTouched = false;
            self.log("\u89e6\u6478\u76d1\u542c\u5df2\u542f\u52a8 idxMode=" + self.indexMode);
            new Thread(new ActionRunnable(self, 1)).start();
        }
    }

    public static void endLocateNotice(WebBridge self, String endText) {
        self.cancelLocateNotice(endText);
    }

    public static String attrValue(String node, String attr) {
        // Returns the value of the first attr="..." found in the tag, or null; the value cannot
        // contain a double quote. The pattern is compiled again on every call.
        Matcher mm = Pattern.compile(attr + "=\"([^\"]*)\"").matcher(node);
        return mm.find() ? mm.group(1) : null;
    }

    public static boolean isStopped(WebBridge self) {
        return self.shouldStopLocate();
    }

    /** Taps the saved page-dot position for the given page (1-based). */
    public static boolean tapLocDot(WebBridge self, int page) {
        try {
            String dots = self.webView.getContext().getSharedPreferences(SP_APP, Context.MODE_PRIVATE)
                    .getString("locDots", "");
            if (dots.isEmpty()) {
                return false;
            }
            // locDots holds "x,y" pairs joined by ';', one pair per page: with
            // "100,2300;160,2300", page 2 taps (160,2300). A pair without a comma throws and
            // returns false. A non-numeric coordinate makes tap do nothing, and the method still
            // returns true after 350 ms.
            String[] items = dots.split(";");
            if (page < 1 || page > items.length) {
                return false;
            }
            String[] xy = items[page - 1].split(",");
            self.tap(xy[0], xy[1]);
            try { Thread.sleep(350L); } catch (InterruptedException ignored) {}
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static String dumpHome(WebBridge self, boolean needPager) {
        return self.dumpHierarchy(needPager);
    }

    public static void refreshWebView() {
        // Posts DelayedTask code 7 to the view only when a refresh is pending and the weakly held
        // view still exists; the flag is not cleared here.
        if (!refreshPending) {
            return;
        }
        View view = webViewRef == null ? null : webViewRef.get();
        if (view == null) {
            return;
        }
        view.post(new DelayedTask(view, 7));
    }

    public static boolean slideToPage(WebBridge self, int target) {
        return self.slideToPageFallback(target);
    }

    public static int parseIntSafe(String s) {
        // Trims and parses, giving 0 for text that is not a number; a null argument still throws
        // NullPointerException.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    public static int[] readPages(String xml) {
        return parsePages(xml);
    }

    public static int leadingInt(String s) {
        // Reads digits until the first non-digit: "12rc3" gives 12, and "" or "rc" gives 0. Long
        // digit runs overflow int silently.
        int value = 0;
        for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
            value = value * 10 + (s.charAt(i) - '0');
        }
        return value;
    }

    /**
     * Moves the launcher to page target (1-based) using pageInfo from parsePages. When a dot
     * exists for the target it taps that dot, checks with a new dump, and falls back to
     * slideToPageFallback on a wrong page. Otherwise it swipes the page difference, capped at 8,
     * and then makes up to two corrective passes. It returns false for a target outside 1..total
     * (1..3 when the total is unknown), on a user abort, or when the last dump still shows another
     * page.
     */
    public static boolean jumpPage(WebBridge self, int[] pageInfo, int target) {
        int total = pageInfo[1];
        if (target < 1 || target > (total <= 0 ? 3 : total)) return false;
        // Dots sit as x,y pairs after the two header slots, so page 3 uses pageInfo[6] and
        // pageInfo[7].
        int base = (target - 1) * 2;
        int xIdx = base + 2;
        int yIdx = base + 3;
        if (yIdx < pageInfo.length) {
            // page indicator dots are known: tap the target dot directly
            self.tap(pageInfo[xIdx], pageInfo[yIdx]);
            try { Thread.sleep(400L); } catch (InterruptedException ignored) {}
            int[] verifyInfo = parsePages(self.dumpHierarchy(true));
            self.log("\u5706\u70b9\u8df3\u9875: \u76ee\u6807 " + target
                    + " \u5b9e\u9645 " + (verifyInfo.length > 0 ? verifyInfo[0] : -1));
            // Only a positive page that differs from the target triggers the fallback; an unknown
            // page (-1) after the tap counts as success.
            int actual = verifyInfo[0];
            if (actual > 0 && actual != target) {
                self.log("\u5706\u70b9\u8df3\u9875\u5931\u8d25\uff1a\u76ee\u6807\u7b2c " + target
                        + " \u9875\uff0c\u5b9e\u9645\u7b2c " + verifyInfo[0] + " \u9875\uff0c\u6539\u7528\u6ed1\u52a8");
                return self.slideToPageFallback(target);
            }
            return true;
        }
        int cur = pageInfo[0];
        // With no known current page it presses home, waits 400 ms, and counts from page 1.
        if (cur <= 0) {
            self.log("\u9875\u53f7\u89e3\u6790\u5931\u8d25\uff0c\u5148\u56de\u9ed8\u8ba4\u9875\u518d\u8df3");
            self.pressHome();
            try { Thread.sleep(400L); } catch (InterruptedException ignored) {}
            cur = 1;
        }
        int delta = target - cur;
        if (delta == 0) return true;
        // Swipes run along y=1200, from x 950 to 200 to go forward and the reverse to go back.
        // Going from page 2 to page 5 takes three forward swipes, each followed by 320 ms.
        int sx = delta > 0 ? 950 : 200;
        int dx = delta > 0 ? 200 : 950;
        int steps = Math.min(Math.abs(delta), 8);
        for (int s = 0; s < steps; s++) {
            if (self.shouldAbort()) {
                self.log("\u8df3\u9875\u88ab\u6253\u65ad\uff08\u7528\u6237\u64cd\u4f5c\uff09\uff0c\u505c\u6b62\u6ed1\u52a8");
                return false;
            }
            self.swipe(sx, dx);
            try { Thread.sleep(320L); } catch (InterruptedException ignored) {}
        }
        if (self.shouldAbort()) return false;
        int[] verifyInfo = parsePages(self.dumpHierarchy(true));
        // Corrections also count an unknown page as success, so only a parsed page number that
        // differs from the target keeps them going.
        if (verifyInfo[0] > 0 && verifyInfo[0] != target) {
            self.log("\u8df3\u9875\u504f\u5dee\uff1a\u76ee\u6807\u7b2c " + target
                    + " \u9875\uff0c\u5b9e\u9645\u7b2c " + verifyInfo[0]
                    + " \u9875\uff0c\u5f00\u59cb\u9010\u9875\u4fee\u6b63");
            for (int attempt = 0; attempt < 2; attempt++) {
                int now = verifyInfo[0];
                if (now <= 0 || now == target) break;
                int d2 = target - now;
                int sx2 = d2 > 0 ? 950 : 200;
                int dx2 = d2 > 0 ? 200 : 950;
                int n2 = Math.min(Math.abs(d2), 8);
                for (int i = 0; i < n2; i++) {
                    if (self.shouldAbort()) {
                        self.log("\u9010\u9875\u4fee\u6b63\u88ab\u6253\u65ad\uff08\u7528\u6237\u64cd\u4f5c\uff09");
                        return false;
                    }
                    self.swipe(sx2, dx2);
                    try { Thread.sleep(320L); } catch (InterruptedException ignored) {}
                }
                if (self.shouldAbort()) return false;
                verifyInfo = parsePages(self.dumpHierarchy(true));
            }
            if (verifyInfo[0] > 0 && verifyInfo[0] != target) {
                self.log("\u8df3\u9875\u6700\u7ec8\u5931\u8d25\uff1a\u76ee\u6807\u7b2c " + target
                        + " \u9875\uff0c\u505c\u5728\u7b2c " + verifyInfo[0] + " \u9875");
                return false;
            }
        }
        return true;
    }

    public static boolean inScreen(int l, int t, int r, int b) {
        // Tests the centre, not the whole box, so a node half off screen still counts when its
        // middle is on screen. With no screen size known yet, every box passes.
        if (screenWidth <= 0 || screenHeight <= 0) return true;
        int cx = (l + r) / 2;
        int cy = (t + b) / 2;
        return cx >= 0 && cx < screenWidth && cy >= 0 && cy < screenHeight;
    }

    public static WebView webViewOf(WebBridge self) {
        return self.webView;
    }

    /** Sorted, '|'-joined labels of small clickable nodes; used as a page signature. */
    public static String labelSet(String xml) {
        if (xml == null || xml.isEmpty()) return "";
        TreeSet<String> set = new TreeSet<>();
        Matcher nm = PAT_NODE.matcher(xml);
        while (nm.find()) {
            String node = nm.group();
            if (!"true".equals(attrValue(node, "clickable"))) continue;
            String d = attrValue(node, "content-desc");
            if (d == null || d.isEmpty()) continue;
            String bs = attrValue(node, "bounds");
            if (bs == null) continue;
            Matcher bm = PAT_BOUNDS.matcher(bs);
            if (!bm.find()) continue;
            int width = Integer.parseInt(bm.group(3)) - Integer.parseInt(bm.group(1));
            int height = Integer.parseInt(bm.group(4)) - Integer.parseInt(bm.group(2));
            // Nodes wider or taller than 400 px are left out, keeping only small targets. The
            // TreeSet sorts the labels, so two dumps of the same page give equal strings whatever
            // their node order.
            if (width > 400 || height > 400) continue;
            set.add(d);
        }
        StringBuilder sb = new StringBuilder();
        for (String s : set) {
            if (sb.length() > 0) sb.append('|');
            sb.append(s);
        }
        return sb.toString();
    }

    public static int[] locateByDesc(String xml, String desc) {
        return findCenterByDesc(xml, desc);
    }

    public static int parseIntOr(int dfl, String s) {
        // Returns dfl unless s trims and parses; any error, including a null s, keeps the default.
        // parseIntOr(-1, " 42 ") gives 42, and parseIntOr(-1, "x") gives -1.
        try { dfl = Integer.parseInt(s.trim()); } catch (Exception ignored) {}
        return dfl;
    }

    public static void clearMiss(WebBridge self, String desc) {
        // Resets the miss counter that recordMiss keeps under locMiss_ plus the label, so the next
        // miss counts from 1 again.
        try {
            self.webView.getContext().getSharedPreferences(SP_APP, Context.MODE_PRIVATE)
                    .edit().remove("locMiss_" + desc).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the launcher page indicator from a dump.
     * Returns {current, total, dotX1, dotY1, dotX2, dotY2, ...}; -1 where unknown.
     */
    public static int[] parsePages(String xml) {
        Matcher m = PAT_NODE.matcher(xml);
        ArrayList<int[]> centers = new ArrayList<>();
        ArrayList<String> descs = new ArrayList<>();
        int totalPages = -1;
        int labeledCur = -1;
        while (m.find()) {
            String node = m.group();
            String d = attrValue(node, "content-desc");
            if (d == null || d.isEmpty()) continue;
            // A label holding both the current page and the total, matched by the first pattern,
            // sets both and never becomes a dot. A later such label overwrites an earlier one.
            if (d.contains("\u9875\u5171")) {
                Matcher mm = Pattern.compile("\u7b2c\\s*(\\d+)\\s*\u9875\u5171\\s*(\\d+)\\s*\u9875").matcher(d);
                if (mm.find()) {
                    labeledCur = Integer.parseInt(mm.group(1));
                    totalPages = Integer.parseInt(mm.group(2));
                }
                continue;
            }
            // Until a current page is known, other forms are tried in order: a prefixed N/M form
            // ending in one of two unit characters, "page N of M" or "page N/M" in any case, a
            // bare "N of M", and a bare "N/M" only when 1 ≤ N ≤ M ≤ 20.
            if (labeledCur < 0) {
                String dt = d.trim();
                int[] pr;
                Matcher cp = Pattern.compile("\u7b2c\\s*(\\d+)\\s*[/\uff0f]\\s*(\\d+)\\s*[\u9875\u5c4f]").matcher(dt);
                if (cp.find()) {
                    pr = new int[]{Integer.parseInt(cp.group(1)), Integer.parseInt(cp.group(2))};
                } else {
                    Matcher pp = Pattern.compile("(?i)page\\s*(\\d+)\\s*(?:of|[/\uff0f])\\s*(\\d+)").matcher(dt);
                    if (pp.find()) {
                        pr = new int[]{Integer.parseInt(pp.group(1)), Integer.parseInt(pp.group(2))};
                    } else {
                        Matcher np = Pattern.compile("^(\\d+)\\s+of\\s+(\\d+)$").matcher(dt);
                        if (np.find()) {
                            pr = new int[]{Integer.parseInt(np.group(1)), Integer.parseInt(np.group(2))};
                        } else {
                            Matcher slashO = Pattern.compile("^(\\d+)\\s*[/\uff0f]\\s*(\\d+)$").matcher(dt);
                            pr = null;
                            if (slashO.find()) {
                                int cand = Integer.parseInt(slashO.group(1));
                                int tot = Integer.parseInt(slashO.group(2));
                                if (cand >= 1 && cand <= tot && tot <= 20) {
                                    pr = new int[]{cand, tot};
                                }
                            }
                        }
                    }
                }
                if (pr != null) {
                    if (!d.trim().matches("^\\d+\\s*[/\uff0f]\\s*\\d+$")) {
                        labeledCur = pr[0];
                        totalPages = pr[1];
                        continue;
                    }
                    // a bare "n/m" only counts as a pager in the lower part of the screen
                    String ob = attrValue(node, "bounds");
                    if (ob != null) {
                        Matcher obm = PAT_BOUNDS.matcher(ob);
                        if (obm.find()) {
                            int oy = Integer.parseInt(obm.group(2));
                            // The centre must lie below y=1800. A "2/5" spanning y 2200..2260
                            // (centre 2230) counts; one at y 300 fails here and is then dropped by
                            // the dot test below.
                            if ((Integer.parseInt(obm.group(4)) + oy) / 2 > 1800) {
                                labeledCur = pr[0];
                                totalPages = pr[1];
                                continue;
                            }
                        }
                    }
                }
            }
            // Only a description that is a single page-dot label becomes a dot: either the
            // fixed-prefix numbered form with its unit, or "page N". Dots are kept in dump order.
            if (!d.matches("\u7b2c\\s*\\d+\\s*\u5c4f") && !d.matches("(?i)page\\s*\\d+")) continue;
            String bs = attrValue(node, "bounds");
            if (bs == null) continue;
            Matcher bm = PAT_BOUNDS.matcher(bs);
            if (!bm.find()) continue;
            int[] pt = new int[2];
            int left = Integer.parseInt(bm.group(1));
            int top = Integer.parseInt(bm.group(2));
            int right = Integer.parseInt(bm.group(3));
            int bottom = Integer.parseInt(bm.group(4));
            pt[0] = (left + right) / 2;
            pt[1] = (top + bottom) / 2;
            centers.add(pt);
            descs.add(d);
        }
        // Without a labelled total, two or more dots set the total to their count, and the current
        // page is read from the digits of the first dot label. Dots "page 1", "page 2", "page 3"
        // give total 3 and current 1.
        if (totalPages < 0 && centers.size() > 1) {
            totalPages = centers.size();
            if (labeledCur < 0) {
                for (int i = 0; i < descs.size(); i++) {
                    Matcher dm = PAT_DIGITS.matcher(descs.get(i));
                    if (dm.find()) {
                        labeledCur = Integer.parseInt(dm.group(1));
                        break;
                    }
                }
            }
        }
        // The array always has the two header slots, so callers may read [0] and [1] without
        // checking its length.
        int[] result = new int[centers.size() * 2 + 2];
        result[0] = labeledCur;
        result[1] = totalPages;
        for (int i = 0; i < centers.size(); i++) {
            result[2 + i * 2] = centers.get(i)[0];
            result[2 + i * 2 + 1] = centers.get(i)[1];
        }
        return result;
    }

    public static void longPressAt(WebBridge self, int cx, int cy) {
        // Dispatches a stationary 1500 ms gesture through the accessibility service. If that is
        // refused, a shell swipe drifting 4 px in x is held for the same 1500 ms.
        if (!MineAppAccessibilityService.dispatchSwipe(cx, cy, cx, cy, 1500)) {
            self.logBackOnce("longpress");
            String cmd = "input swipe " + cx + " " + cy + " " + (cx + 4) + " " + cy + " 1500";
            self.shell.exec(cmd);
        }
    }

    /**
     * Sends a GET to the URL, possibly rerouted by localUrl, with 10 s timeouts and no caching,
     * and decodes the body as UTF-8. A status other than 200 throws RuntimeException, and so does
     * a body larger than maxBytes. The size is checked as each chunk arrives, so a 130 KiB body
     * with a 128 KiB limit fails after the first chunks were already read.
     */
    public static String httpGet(int maxBytes, String urlString, String accept) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(localUrl(urlString)).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", accept);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("User-Agent", "MineApp");
            int statusCode = conn.getResponseCode();
            if (statusCode != 200) {
                throw new RuntimeException("HTTP " + statusCode);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream(16 * 1024);
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = in.read(buffer)) > 0) {
                total += read;
                if (total > maxBytes) throw new RuntimeException("response_too_large");
                out.write(buffer, 0, read);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Builds the locate index straight from the launcher database (root only). */
    @JavascriptInterface
    private JSONObject rootIndex() {
        // Runs only when the stored channel is root.
        if (!"root".equals(getExecChannel())) {
            return null;
        }
        String localCopy = null;
        try {
            Context context = webView.getContext();
            String prefix;
            // If the shell already runs as uid 0, commands are sent bare. Otherwise the su check
            // must pass, and the copy command is wrapped in su -c "..." with the closing quote
            // added after chmod.
            if ("0".equals(shell.execWithTimeout(4000, "id -u").trim())) {
                prefix = "";
            } else {
                if (!"0".equals(shell.execWithTimeout(4000, "su -c id").trim())) {
                    return null;
                }
                prefix = "su -c \"";
            }
            // The package before the slash in the brief resolve output for the HOME intent names
            // the launcher's data directory; the database is read from its databases/launcher.db.
            String home = shell.execWithTimeout(8000,
                    "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME | tail -1")
                    .trim();
            int slash = home.indexOf('/');
            if (slash <= 0) {
                return null;
            }
            String dbPath = "/data/data/" + home.substring(0, slash) + "/databases/launcher.db";
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                return null;
            }
            dir.mkdirs();
            localCopy = dir.getAbsolutePath() + "/ldb.sqlite";
            // The database is copied into the app's external files dir and made readable by
            // everyone, so this process can open it. Once the path is set, the finally block
            // deletes the copy on every path.
            shell.execWithTimeout(20000, prefix + "cp " + dbPath + " " + localCopy + " && chmod 666 " + localCopy
                    + (prefix.isEmpty() ? "" : "\""));
            SqliteTableReader reader = new SqliteTableReader(new File(localCopy));
            // The favorites columns must include intent, container and screen. When title is
            // missing, safeGet yields empty strings for it.
            String[] columns = reader.findFavoritesColumns();
            if (columns == null) {
                return null;
            }
            int intentCol = indexOfIgnoreCase(columns, "intent");
            int titleCol = indexOfIgnoreCase(columns, "title");
            int containerCol = indexOfIgnoreCase(columns, "container");
            int screenCol = indexOfIgnoreCase(columns, "screen");
            int cellXCol = indexOfIgnoreCase(columns, "cellX");
            int cellYCol = indexOfIgnoreCase(columns, "cellY");
            if (intentCol < 0 || containerCol < 0 || screenCol < 0) {
                return null;
            }
            ArrayList<String[]> rows = reader.readFavorites();
            if (rows == null || rows.isEmpty()) {
                return null;
            }
            // Rows are keyed by their first cell, the id. Every container value is collected, so a
            // row counts as a folder when some row names its id as container.
            HashMap<String, String[]> byId = new HashMap<>();
            HashSet<String> containers = new HashSet<>();
            for (int i = 0; i < rows.size(); i++) {
                String[] row = rows.get(i);
                String id = row[0];
                if (id != null) {
                    byId.put(id, row);
                }
                containers.add(safeGet(row, containerCol));
            }
            // untitled folders get "#n" names by their position on each screen
            HashMap<String, String> folderNames = new HashMap<>();
            HashMap<String, List<String[]>> byScreen = new HashMap<>();
            for (int i = 0; i < rows.size(); i++) {
                String[] row = rows.get(i);
                if (safeGet(row, titleCol).isEmpty() && containers.contains(row[0])) {
                    String screen = safeGet(row, screenCol);
                    List<String[]> group = byScreen.get(screen);
                    if (group == null) {
                        group = new ArrayList<>();
                        byScreen.put(screen, group);
                    }
                    group.add(row);
                }
            }
            for (List<String[]> group : byScreen.values()) {
                // Within each screen, untitled folders are ordered by a CellComparator built from
                // the cellY and cellX columns and named #0, #1 and so on.
                Collections.sort(group, new CellComparator(cellYCol, cellXCol));
                for (int i = 0; i < group.size(); i++) {
                    folderNames.put(group.get(i)[0], "#" + i);
                }
            }
            JSONObject index = new JSONObject();
            for (int i = 0; i < rows.size(); i++) {
                String[] row = rows.get(i);
                int page = 1;
                String intent = safeGet(row, intentCol);
                // The component is the part of the intent after component= up to the next ';':
                // "...;component=com.a/.Main;end" gives "com.a/.Main". Rows without a
                // package/class slash are skipped.
                int at = intent.indexOf("component=");
                if (at < 0) continue;
                String component = intent.substring(at + 10);
                int semi = component.indexOf(';');
                if (semi > 0) {
                    component = component.substring(0, semi);
                }
                if (component.indexOf('/') <= 0) continue;
                String label = safeGet(row, titleCol);
                // An untitled app row is keyed by its package name, and the first row for a label
                // wins.
                if (label.isEmpty()) {
                    label = component.substring(0, component.indexOf('/'));
                }
                if (index.has(label)) continue;
                int container;
                int screen;
                try {
                    container = Integer.parseInt(safeGet(row, containerCol).trim());
                    screen = Integer.parseInt(safeGet(row, screenCol).trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                String folder;
                // Container -100 gives page screen+1, so screen 0 is page 1, with no folder.
                // Container -101 gives page 1 with no folder. Any other positive value is a folder
                // id: the parent row supplies the page unless its own container is -101, and
                // supplies its title or its #n name. Non-positive values, and ids with no row, are
                // skipped.
                if (container == -100) {
                    page = 1 + screen;
                    folder = "";
                } else if (container != -101) {
                    if (container <= 0) continue;
                    String[] parent = byId.get(Integer.toString(container));
                    if (parent == null) continue;
                    if (parseIntSafe(safeGet(parent, containerCol)) != -101) {
                        page = 1 + parseIntSafe(safeGet(parent, screenCol));
                    }
                    folder = safeGet(parent, titleCol);
                    if (folder.isEmpty()) {
                        folder = folderNames.containsKey(parent[0]) ? folderNames.get(parent[0]) : "";
                    }
                } else {
                    folder = "";
                }
                JSONArray entry = new JSONArray();
                entry.put(page);
                entry.put(folder);
                index.put(label, entry);
                // Each entry is also stored under its package name unless that key is taken, so
                // lookups work by label or by package; both keys share the same JSONArray.
                String pkg = component.substring(0, component.indexOf('/'));
                if (!index.has(pkg)) {
                    index.put(pkg, entry);
                }
            }
            if (index.length() == 0) {
                return null;
            }
            // The new index replaces the stored one as a whole, together with page 1 and a
            // timestamp; count and added both report its full size.
            context.getSharedPreferences(SP_APP, Context.MODE_PRIVATE).edit()
                    .putString(KEY_INDEX, index.toString()).putInt("locIndexPage", 1)
                    .putLong("locIndexAt", System.currentTimeMillis()).apply();
            JSONObject result = new JSONObject();
            result.put("ok", true);
            result.put("done", true);
            result.put("root", true);
            result.put("count", index.length());
            result.put("added", index.length());
            return result;
        } catch (Throwable t) {
            Log.w("Bridge", "rootIndex \u5931\u8d25: " + t);
            return null;
        } finally {
            if (localCopy != null) {
                new File(localCopy).delete();
            }
        }
    }

    public static void recordMiss(WebBridge self, String desc) {
        // Counts misses per label in preferences. The first two misses only raise the count; the
        // third clears the counter and removes the label from the index. clearMiss resets the
        // count.
        try {
            SharedPreferences sp = self.webView.getContext()
                    .getSharedPreferences(SP_APP, Context.MODE_PRIVATE);
            String k = "locMiss_" + desc;
            int c = sp.getInt(k, 0) + 1;
            if (c >= 3) {
                sp.edit().remove(k).apply();
                self.removeIndexEntry(desc);
                self.log("\u7d22\u5f15\u8fde\u7eed 3 \u6b21\u672a\u547d\u4e2d\uff0c\u5220\u9664\u6761\u76ee: " + desc);
            } else {
                sp.edit().putInt(k, c).apply();
                self.log("\u7d22\u5f15\u672a\u547d\u4e2d\u7b2c " + c + " \u6b21\uff08\u4e0d\u5220\uff09: " + desc);
            }
        } catch (Throwable ignored) {}
    }

    /** Walks the launcher pages (and folders on them) looking for desc; stores the page in pageOut[0]. */
    public static int[] scanPages(WebBridge self, String desc, int[] pageOut) {
        // Starts from home after 500 ms and treats the screen at that point as page 1.
        self.pressHome();
        try { Thread.sleep(500L); } catch (InterruptedException ignored) {}
        HashSet<String> seen = new HashSet<>();
        int page = 1;
        int[] found;
        while (true) {
            if (page > 10 || self.shouldStopLocate()) return null;
            String xml = self.dumpHierarchy(false);
            // Returns null on an empty dump or when a page signature repeats, which is how a swipe
            // that no longer reaches a new page ends the walk. At most 10 pages are visited.
            if (xml.isEmpty() || !seen.add(labelSet(xml))) return null;

            // Tries an exact match on the page itself first, then a prefix match.
            found = findCenterByDesc(xml, desc);
            if (found == null) found = findCenterByPrefix(xml, desc);
            if (found != null) break;

            // Otherwise up to 12 folder-like nodes are opened one at a time. Each is tapped,
            // dumped after 450 ms and searched, then closed with back and a 280 ms wait. A hit
            // inside returns the coordinates within the opened folder, with the folder's page in
            // pageOut[0].
            ArrayList<int[]> cards = findCenters(xml);
            for (int i = 0; i < cards.size() && i < 12; i++) {
                if (self.shouldStopLocate()) return null;
                self.tap(cards.get(i)[0], cards.get(i)[1]);
                try { Thread.sleep(450L); } catch (InterruptedException ignored) {}
                String xml2 = self.dumpHierarchy(false);
                if (xml2.isEmpty()) return null;
                int[] inner = findCenterByDesc(xml2, desc);
                if (inner == null) inner = findCenterByPrefix(xml2, desc);
                if (inner != null) {
                    pageOut[0] = page;
                    self.log("\u6ed1\u52a8\u626b\u63cf\u547d\u4e2d: " + desc + " \u2192 \u7b2c " + page
                            + " \u9875\uff08\u6587\u4ef6\u5939\u5185\uff09");
                    return inner;
                }
                self.pressBack();
                try { Thread.sleep(280L); } catch (InterruptedException ignored) {}
            }
            // No swipe follows page 10, because the next check ends the loop with null.
            if (page < 10) self.swipeOnePage(true);
            page++;
        }
        pageOut[0] = page;
        self.log("\u6ed1\u52a8\u626b\u63cf\u547d\u4e2d: " + desc + " \u2192 \u7b2c " + page + " \u9875");
        return found;
    }

    public static boolean isResultShown(WebBridge self) {
        return self.resultShown;
    }

    public static void clearOverlay(WebBridge self) {
        self.cancelOverlay();
    }

    public static JSONObject buildRootIndex(WebBridge self) {
        return self.rootIndex();
    }

    public static AdbHelper shellOf(WebBridge self) {
        return self.shell;
    }

    /** Counts launcher pages by swiping to one end, then back across, comparing page signatures. */
    public static int probePages(WebBridge self) {
        self.pressHome();
        try { Thread.sleep(700L); } catch (InterruptedException ignored) {}
        // An empty signature for home means no usable dump, and 0 is returned; abort and any later
        // empty dump also return 0.
        String last = labelSet(self.dumpHierarchy(false));
        if (last.isEmpty()) {
            self.log("\u6ed1\u52a8\u63a2\u6d4b\uff1a\u684c\u9762 dump \u4e3a\u7a7a\uff0c\u653e\u5f03");
            return 0;
        }
        int i = 0;
        // The first phase swipes backward, up to 10 times, until the signature stops changing,
        // which marks the end reached. If a swipe leaves the launcher, it swipes forward once and
        // stops there.
        while (i < 10) {
            if (self.shouldAbort()) return 0;
            self.swipeOnePage(false);
            String cur = labelSet(self.dumpHierarchy(false));
            if (cur.isEmpty()) return 0;
            if (cur.equals(last)) break;
            if (self.isLauncherForeground()) {
                i++;
                last = cur;
                continue;
            }
            self.log("\u6ed1\u52a8\u63a2\u6d4b\uff1a\u53f3\u4fa7\u79bb\u5f00\u684c\u9762\uff0c\u9000\u56de");
            self.swipeOnePage(true);
            try { Thread.sleep(400L); } catch (InterruptedException ignored) {}
            break;
        }
        // The second phase swipes forward from that end and counts each new signature as a page,
        // stopping on a repeat, an empty dump or 10 steps. With three pages, the forward swipes
        // give pages 2 and 3, the next swipe repeats, and lastPage is 3.
        HashSet<String> seen = new HashSet<>();
        seen.add(last);
        int lastPage = 1;
        int j = 0;
        while (j < 10) {
            if (self.shouldAbort()) return 0;
            self.swipeOnePage(true);
            String cur = labelSet(self.dumpHierarchy(false));
            if (cur.isEmpty() || !seen.add(cur)) break;
            if (self.isLauncherForeground()) {
                lastPage++;
                j++;
                continue;
            }
            self.log("\u6ed1\u52a8\u63a2\u6d4b\uff1a\u5de6\u4fa7\u79bb\u5f00\u684c\u9762\uff0c\u505c\u6b62");
            self.swipeOnePage(false);
            try { Thread.sleep(400L); } catch (InterruptedException ignored) {}
            break;
        }
        // Swipes back lastPage-1 times to return to the end where the count started.
        for (int k = 1; k < lastPage; k++) {
            if (self.shouldAbort()) return 0;
            self.swipeOnePage(false);
        }
        self.log("\u6ed1\u52a8\u63a2\u6d4b\uff1a\u5171 " + lastPage + " \u9875");
        return lastPage;
    }

    public static void waitForNodes(int minClickable) {
        // Without the accessibility service it simply waits 300 ms. With it, it polls up to 6
        // times at 120 ms intervals, about 720 ms at most, and returns once a dump shows
        // minClickable clickable nodes.
        if (!MineAppAccessibilityService.isReady()) {
            try { Thread.sleep(300L); } catch (InterruptedException ignored) {}
            return;
        }
        for (int r = 0; r < 6; r++) {
            try { Thread.sleep(120L); } catch (InterruptedException ignored) {}
            String xml = MineAppAccessibilityService.dumpActiveWindow();
            if (xml != null && collectClickableNodes(xml).size() >= minClickable) {
                return;
            }
        }
    }

    public static void backToApp(WebBridge self) {
        // Brings MainActivity forward with am start through the shell, and only if that call
        // throws uses the package's launch intent with NEW_TASK and REORDER_TO_FRONT.
        // ActionRunnable code 0 is then posted four times, at 800, 2000, 3500 and 5000 ms.
        try {
            Context ctx = self.webView.getContext();
            try {
                self.shell.exec("am start -n " + ctx.getPackageName() + "/com.henry.appmanager.MainActivity");
            } catch (Throwable a) {
                Intent intent = ctx.getPackageManager()
                        .getLaunchIntentForPackage(ctx.getPackageName());
                if (intent == null) return;
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ctx.startActivity(intent);
            }
            int[] delays = {800, 2000, 3500, 5000};
            for (int delay : delays) {
                self.mainHandler.postDelayed(new ActionRunnable(self, 0), delay);
            }
        } catch (Throwable t) {
            self.log("backToApp \u5931\u8d25: " + t);
        }
    }

    public final void log(String msg) {
        // Appends a time-stamped line to loc.log in the app's external files dir, opening and
        // closing the file on each call, and ignores every error. A new SimpleDateFormat per call
        // avoids sharing that non-thread-safe class between the worker threads that log.
        try {
            File f = new File(webView.getContext().getExternalFilesDir(null), "loc.log");
            Writer fw = new FileWriter(f, true);
            fw.write(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + "  " + msg + "\n");
            fw.close();
        } catch (Throwable ignored) {}
    }

    public final void runAsync(int callbackId, ResultSupplier job) {
        // Queues job on taskExecutor, wrapped in AsyncTask mode 0 with the callback id, so the
        // jobs queued here run strictly one after another.
        taskExecutor.execute(new AsyncTask(this, job, callbackId, 0));
    }

    public final void runAsyncK(int callbackId, ResultSupplier job) {
        // Same as runAsync, but on noticeExecutor with AsyncTask mode 1, so these jobs do not wait
        // behind the general queue.
        noticeExecutor.execute(new AsyncTask(this, job, callbackId, 1));
    }

    public final void pressBack() {
        // Tries the accessibility global back action. It falls back to shell key code 4 only when
        // the service is missing, throws or refuses.
        boolean sent = false;
        AccessibilityService svc = MineAppAccessibilityService.instance;
        if (svc != null) {
            try {
                sent = svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            } catch (Throwable ignored) {}
        }
        if (sent) return;
        logBackOnce("back");
        shell.exec("input keyevent 4");
    }

    public final void pressHome() {
        // Same pattern as pressBack, with the global home action and shell key code 3.
        boolean sent = false;
        AccessibilityService svc = MineAppAccessibilityService.instance;
        if (svc != null) {
            try {
                sent = svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
            } catch (Throwable ignored) {}
        }
        if (sent) return;
        logBackOnce("home");
        shell.exec("input keyevent 3");
    }

    public final void swipe(int x1, int x2) {
        // A horizontal 260 ms swipe at a fixed y of 1200, not scaled to the screen, sent as a
        // gesture when the service accepts it and otherwise through the shell.
        if (MineAppAccessibilityService.dispatchSwipe(x1, 1200, x2, 1200, 260)) return;
        logBackOnce("swipe");
        String cmd = "input swipe " + x1 + " 1200 " + x2 + " 1200 260";
        shell.exec(cmd);
    }

    public final void tap(Object x, Object y) {
        // Takes numbers or strings: parseIntOr turns both into ints, and a negative or unparsable
        // coordinate silently skips the tap. The tap is a 60 ms zero-length gesture; the shell
        // fallback uses input tap.
        int cx = parseIntOr(-1, String.valueOf(x));
        int cy = parseIntOr(-1, String.valueOf(y));
        if (cx < 0 || cy < 0) return;
        if (MineAppAccessibilityService.dispatchSwipe(cx, cy, cx, cy, 60)) return;
        logBackOnce("tap");
        String cmd = "input tap " + cx + " " + cy;
        shell.exec(cmd);
    }

    public final void removeIndexEntry(String desc) {
        // Rewrites the stored index without desc. Only that exact key is removed, so a
        // package-name key for the same app stays.
        try {
            SharedPreferences sp = webView.getContext()
                    .getSharedPreferences(SP_APP, Context.MODE_PRIVATE);
            JSONObject index = new JSONObject(sp.getString(KEY_INDEX, "{}"));
            if (index.has(desc)) {
                index.remove(desc);
                sp.edit().putString(KEY_INDEX, index.toString()).apply();
            }
        } catch (Throwable ignored) {}
    }

    /** Dumps the current window, preferring the accessibility service and falling back to uiautomator. */
    public final String dumpHierarchy(boolean needPager) {
        // Fills the static screen size from the display metrics on the first call that finds it
        // unset.
        if (screenWidth <= 0 || screenHeight <= 0) {
            try {
                DisplayMetrics dm = webView.getContext().getResources().getDisplayMetrics();
                if (dm.widthPixels > 0) screenWidth = dm.widthPixels;
                if (dm.heightPixels > 0) screenHeight = dm.heightPixels;
            } catch (Throwable ignored) {}
        }
        // Accessibility path: up to 3 reads, 400 ms apart. A dump counts when it is longer than
        // 1000 chars and has a hierarchy tag; with needPager, parsePages must also find a positive
        // total. If only pager-less dumps came back, the last one is returned instead of falling
        // through to uiautomator.
        if (MineAppAccessibilityService.isReady()) {
            String lastXml = null;
            for (int t = 0; t < 3; t++) {
                String xml = MineAppAccessibilityService.dumpActiveWindow();
                if (xml != null && xml.length() > 1000 && xml.contains("<hierarchy")) {
                    int[] pi = parsePages(xml);
                    boolean hasPage = pi.length > 1 && pi[1] > 0;
                    if (!needPager || hasPage) {
                        log("dumpHome \u65e0\u969c\u788d: \u957f\u5ea6=" + xml.length() + " \u6709\u9875\u7801=" + hasPage);
                        return xml;
                    }
                    lastXml = xml;
                }
                try { Thread.sleep(400L); } catch (InterruptedException ignored) {}
            }
            if (lastXml != null) {
                log("dumpHome \u65e0\u969c\u788d\uff1a\u684c\u9762\u65e0\u9875\u7801\uff0c\u4ea4\u7ed9\u6ed1\u52a8\u63a2\u6d4b \u957f\u5ea6="
                        + lastXml.length());
                return lastXml;
            }
            log("dumpHome \u65e0\u969c\u788d\u8bfb\u4e0d\u5230\u7a97\u53e3\uff0c\u9000\u56de uiautomator");
        }
        // uiautomator path: up to 3 rounds of dump and cat, 700 ms apart, and later rounds return
        // "" early on a stop or a touch. With needPager the text must contain the fixed page-total
        // string; otherwise only a length over 1000 is needed.
        for (int t = 0; t < 3; t++) {
            if (t > 0 && needPager && shouldStopLocate()) return "";
            if (t > 0 && humanTouched) return "";
            shell.exec("uiautomator dump --compressed " + TMP_XML_LOCAL);
            String xml = shell.exec("cat " + TMP_XML_LOCAL);
            int len = xml == null ? -1 : xml.length();
            boolean hasTotal = xml != null && xml.contains("\u9875\u5171");
            log("dumpHome \u7b2c" + (t + 1) + "\u6b21: \u957f\u5ea6=" + len + " \u6709\u9875\u5171=" + hasTotal
                    + " needPager=" + needPager);
            if (xml != null && xml.contains("<hierarchy")
                    && (needPager ? xml.contains("\u9875\u5171") : len > 1000)) {
                return xml;
            }
            // On the last round, when a pager is needed and the launcher is in front, it presses
            // home, waits 600 ms and tries one more dump.
            if (t == 2 && needPager && isLauncherForeground()) {
                log("\u9700\u8981\u9875\u53f7\u4f46\u62ff\u4e0d\u5230\uff0c\u53ef\u80fd\u8fd8\u5728\u6587\u4ef6\u5939\u91cc \u2192 \u6309 HOME \u9000\u56de\u684c\u9762\u518d\u8bd5");
                pressHome();
                try { Thread.sleep(600L); } catch (InterruptedException ignored) {}
                shell.exec("uiautomator dump --compressed " + TMP_XML_LOCAL);
                String after = shell.exec("cat " + TMP_XML_LOCAL);
                if (after != null && after.contains("\u9875\u5171")) {
                    log("HOME \u540e dump \u6210\u529f: \u957f\u5ea6=" + after.length());
                    return after;
                }
            }
            try { Thread.sleep(700L); } catch (InterruptedException ignored) {}
        }
        // Failure is an empty string, never null, so callers test isEmpty.
        return "";
    }

    public final void endTickToast(String end) {
        // Shows the end text in two ways: a high-importance silent notification, id 1003, that
        // cancels itself after 4.5 s, and a ToastTask in mode 1. Any pending toast task is removed
        // and resultShown is set first. If queuing the toast throws, NoticeTask mode 0 is posted
        // instead.
        log("endTickToast \u8fdb\u5165: " + end + " tickToast=" + (tickToast != null));
        try {
            Context ctx = webView.getContext();
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            String ch = "app_manager_locate_result";
            // createNotificationChannel does not change the importance of a channel that already
            // exists, so these settings apply only when the channel is first created.
            NotificationChannel chn = new NotificationChannel(ch, "\u5b9a\u4f4d\u7ed3\u679c",
                    NotificationManager.IMPORTANCE_HIGH);
            chn.setSound(null, null);
            chn.enableVibration(false);
            chn.setShowBadge(false);
            nm.createNotificationChannel(chn);

            Notification.Builder nb = new Notification.Builder(ctx, ch);
            nb.setSmallIcon(android.R.drawable.stat_notify_sync)
              .setContentTitle(end)
              .setAutoCancel(true)
              .setOnlyAlertOnce(true)
              .setShowWhen(false);
            nb.setTimeoutAfter(4500L);
            nm.notify(1003, nb.build());
        } catch (Throwable e) {
            log("notifyResult \u5931\u8d25: " + e);
        }

        try {
            Runnable pending = pendingToastTask;
            if (pending != null) {
                mainHandler.removeCallbacks(pending);
            }
            pendingToastTask = null;
            resultShown = true;
            final long showAt = System.currentTimeMillis();
            ToastTask r = new ToastTask(this, end, showAt, 1);
            pendingToastTask = r;
            mainHandler.post(r);
        } catch (Throwable t) {
            log("endTickToast \u5f02\u5e38: " + t);
            mainHandler.post(new NoticeTask(this, end, 0));
        }
    }

    public final String getExecChannel() {
        // Returns the stored channel only when it is root, shizuku or wifi; anything else,
        // including a read error, maps to adb.
        String v = "adb";
        try {
            v = webView.getContext().getSharedPreferences(SP_APP, Context.MODE_PRIVATE)
                    .getString("execChannel", "adb");
        } catch (Throwable ignored) {}
        return "root".equals(v) || "shizuku".equals(v) || "wifi".equals(v) ? v : "adb";
    }

    @JavascriptInterface
    public void a11ygrant(int callbackId, String arg) {
        // Ignores arg and does not call postResult itself; GrantTask receives the callback id.
        new Thread(new GrantTask(this, callbackId, 1), "a11y-grant").start();
    }

    @JavascriptInterface
    public void a11ykeep(int callbackId, String arg) {
        // Stores a11y_keep with commit, so the flag is written before the enable request. When
        // turning on with the service not ready, it asks for enabling and starts ActionRunnable
        // code 3 on its own thread. The reply only echoes the requested state.
        boolean on = "1".equals(arg);
        View view = this.webView;
        Context context = view == null ? null : view.getContext();
        if (context != null) {
            try {
                (context.getApplicationContext() != null ? context.getApplicationContext() : context)
                        .getSharedPreferences(SP_APP, Context.MODE_PRIVATE).edit()
                        .putBoolean("a11y_keep", on).commit();
            } catch (Throwable ignored) {}
        }
        if (on && !MineAppAccessibilityService.isReady()) {
            MineAppAccessibilityService.requestEnable(context);
            new Thread(new ActionRunnable(this, 3), "a11y-keep-on").start();
        }
        JSONObject out = new JSONObject();
        try {
            out.put("ok", true);
            out.put("on", on);
        } catch (Throwable ignored) {}
        postResult(callbackId, out.toString());
    }

    @JavascriptInterface
    public void a11ysettings(int callbackId, String arg) {
        mainHandler.post(new ActionRunnable(this, 5));
    }

    @JavascriptInterface
    public void a11ystate(int callbackId, String arg) {
        // Reports enabled, ready and keep; on any error it answers ok false with enabled and ready
        // false.
        JSONObject out = new JSONObject();
        try {
            Context context = webView.getContext();
            boolean enabled = MineAppAccessibilityService.isEnabled(context);
            boolean ready = MineAppAccessibilityService.isReady();
            boolean keep = MineAppAccessibilityService.isKeepEnabled(context);
            out.put("ok", true);
            out.put("enabled", enabled);
            out.put("ready", ready);
            out.put("keep", keep);
            Log.i("Bridge", "a11ystate enabled=" + enabled + " ready=" + ready + " keep=" + keep);
        } catch (Throwable t) {
            try {
                out.put("ok", false);
                out.put("enabled", false);
                out.put("ready", false);
            } catch (Exception ignored) {}
        }
        postResult(callbackId, out.toString());
    }

    @JavascriptInterface
    public void aot(int callbackId, String arg) {
        // buildindex, aot and aotsync all queue on aotExecutor with AsyncTask mode 4, so an index
        // build waits behind a running aot job and the reverse.
        ShellAction job = new ShellAction(this, arg, 8);
        aotExecutor.execute(new AsyncTask(this, job, callbackId, 4));
    }

    @JavascriptInterface
    public void aotkeep(int callbackId, String arg) {
        // Only the exact string "1" means on.
        boolean on = "1".equals(arg);
        runAsync(callbackId, new ToggleAction(this, on, 0));
    }

    @JavascriptInterface
    public void aotstate(int callbackId, String arg) {
        runAsync(callbackId, new SimpleAction(this, 0));
    }

    @JavascriptInterface
    public void aotsync(int callbackId, String arg) {
        SimpleAction job = new SimpleAction(this, 1);
        aotExecutor.execute(new AsyncTask(this, job, callbackId, 4));
    }

    @JavascriptInterface
    public void appinfo(int callbackId, String arg) {
        // Answers ok at once; the main-thread action runs afterwards, and its outcome is not
        // reported.
        mainHandler.post(new ActionRunnable(this, 4));
        postResult(callbackId, "{\"ok\":true}");
    }

    @JavascriptInterface
    public void appops(int callbackId, String arg) {
        ShellAction job = new ShellAction(this, arg, 16);
        // appops, appopssummary, powerstats and setop share shellExecutor with AsyncTask mode 3
        // and run in order on its single thread.
        shellExecutor.execute(new AsyncTask(this, job, callbackId, 3));
    }

    @JavascriptInterface
    public void appopssummary(int callbackId, String arg) {
        SimpleAction job = new SimpleAction(this, 12);
        shellExecutor.execute(new AsyncTask(this, job, callbackId, 3));
    }

    /** Re-enables the accessibility service through the shell channel; throttled unless forced. */
    public final boolean healAccessibility(boolean force) {
        // Nothing to do when the service is already ready. Without force, the keep setting must be
        // on, and a call within 3 s of the last attempt only reports the current state.
        if (MineAppAccessibilityService.isReady()) {
            return true;
        }
        View view = this.webView;
        Context context = view == null ? null : view.getContext();
        if (!force && !MineAppAccessibilityService.isKeepEnabled(context)) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (!force && now - this.lastA11yFixAt < 3000L) {
            return MineAppAccessibilityService.isReady();
        }
        // The time is stamped before the attempt, so a failed attempt also counts against the
        // throttle.
        this.lastA11yFixAt = now;
        try {
            writeA11yService(context, shell);
            // After writing the settings it polls every 80 ms for up to 2.5 s; an interrupt
            // restores the interrupt flag and stops the wait.
            long deadline = System.currentTimeMillis() + 2500L;
            while (System.currentTimeMillis() < deadline) {
                if (MineAppAccessibilityService.isReady()) {
                    Log.i("Bridge", "\u65e0\u969c\u788d\u5df2\u81ea\u52a8\u4fee\u590d");
                    return true;
                }
                try {
                    Thread.sleep(80L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } catch (Throwable t) {
            BridgeLog.warn("\u65e0\u969c\u788d\u81ea\u6108\u5931\u8d25: ", t, "Bridge");
        }
        return MineAppAccessibilityService.isReady();
    }

    /** Writes this app's service into the enabled list through the shell, beside the ones there, and turns accessibility on. */
    public static void writeA11yService(Context context, AdbHelper shell) {
        String packageName = context.getPackageName();
        String legacyEntry = packageName + "/" + MineAppAccessibilityService.class.getName();
        String entry = packageName + "/" + MineAppAccessibilityService.class.getName();
        try {
            // Asks appops to allow restricted settings for this package first; a failure there is
            // ignored, and the settings writes still go ahead.
            shell.execWithTimeout(3000, "cmd appops set " + packageName + " ACCESS_RESTRICTED_SETTINGS allow");
        } catch (Throwable ignored) {}
        String enabled = shell.execWithTimeout(5000, "settings get secure enabled_accessibility_services").trim();
        // settings get prints the word null for an unset key, which is treated as an empty list.
        if ("null".equals(enabled)) {
            enabled = "";
        }
        // The list holds colon-separated component names. A missing entry is appended: "a/.S"
        // becomes "a/.S:pkg/cls", and an empty list becomes just the entry. A second read then
        // logs whether the write held. When the entry is already present, the list is left alone.
        if (!enabled.contains(entry) && !enabled.contains(legacyEntry) || enabled.contains(entry)) {
            if (!enabled.contains(entry)) {
                String joined = enabled.isEmpty() ? entry : enabled + ":" + entry;
                shell.execWithTimeout(5000, "settings put secure enabled_accessibility_services '" + joined + "'");
                if (shell.execWithTimeout(5000, "settings get secure enabled_accessibility_services").trim()
                        .contains(entry)) {
                    Log.i("Bridge", "\u65e0\u969c\u788d\u5df2\u5199\u5165\u542f\u7528\u5217\u8868: " + entry);
                } else {
                    Log.w("Bridge",
                            "\u65e0\u969c\u788d\u5199\u5165\u672a\u751f\u6548\uff08\u53ef\u80fd\u6ca1\u6709\u53ef\u7528\u901a\u9053\uff09");
                }
            }
        } else {
            ArrayList<String> parts = new ArrayList<>();
            for (String part : enabled.split(":")) {
                String p = part.trim();
                if (!p.isEmpty() && !p.equals(legacyEntry)) {
                    parts.add(p);
                }
            }
            parts.add(entry);
            String joined = TextUtils.join(":", parts);
            shell.execWithTimeout(5000, "settings put secure enabled_accessibility_services '" + joined + "'");
        }
        // accessibility_enabled is set to 1 on every call, whatever happened to the list.
        shell.execWithTimeout(5000, "settings put secure accessibility_enabled 1");
    }

    @JavascriptInterface
    public void battSettings(int callbackId, String arg) {
        runAsync(callbackId, new SimpleAction(this, 2));
    }

    @JavascriptInterface
    public void bootrecover(int callbackId, String arg) {
        boolean on = "1".equals(arg);
        runAsync(callbackId, new ToggleAction(this, on, 1));
    }

    @JavascriptInterface
    public void bootrecoverstate(int callbackId, String arg) {
        // Runs on the JavaScript bridge thread rather than an executor, so the page's call blocks
        // until BootRecovery.state returns.
        postResult(callbackId, BootRecovery.state(webView.getContext(), shell).toString());
    }

    @JavascriptInterface
    public void buildindex(int callbackId, String query) {
        log("buildindex \u8c03\u7528");
        ShellAction job = new ShellAction(this, query, 2);
        aotExecutor.execute(new AsyncTask(this, job, callbackId, 4));
    }

    public final boolean shouldAbort() {
        // A quick stop test for swipe loops: a touch, a stop request or a manual abort. It does
        // none of the clean-up or foreground checks of shouldStopLocate.
        return humanTouched || stopRequested || manualAbort;
    }

    @JavascriptInterface
    public void chanstate(int callbackId, String arg) {
        JSONObject out = new JSONObject();
        try {
            out.put("ok", true);
            out.put("multi", true);
            out.put("chan", getExecChannel());
            Context context = webView.getContext();
            boolean exists = new File(context.getFilesDir(), "pair/adb_key.der").exists();
            // paired needs both the stored key file and adb_pair_ok. The flag defaults to true, so
            // an existing key alone counts as paired until the flag is set false.
            boolean pairOk = context.getSharedPreferences(SP_APP, Context.MODE_PRIVATE).getBoolean("adb_pair_ok", true);
            out.put("paired", exists && pairOk);
            out.put("connected", shell != null && shell.isConnected());
            out.put("wifiPort", context.getSharedPreferences(SP_APP, Context.MODE_PRIVATE).getInt("wifi_port", 0));
        } catch (Exception ignored) {}
        postResult(callbackId, out.toString());
    }

    @JavascriptInterface
    public void design(int callbackId, String arg) {
        // A missing or non-numeric arg becomes 0.
        int value = 0;
        try {
            value = Integer.parseInt(arg.trim());
        } catch (Throwable ignored) {}
        runAsync(callbackId, new IntAction(this, value, 0));
    }

    public final boolean isLauncherForeground() {
        // Looks for the launcher package in the first topResumedActivity line from dumpsys. A null
        // output or any exception answers true, so a failed check alone never ends a locate. With
        // no known launcher it compares against a fixed package name.
        boolean result = true;
        try {
            String top = shell.exec("dumpsys activity activities | grep -m1 topResumedActivity");
            if (top == null) return true;
            String desk = getLauncherPackage();
            if (desk != null) return top.contains(desk);
            result = top.contains("com.miui.home");
        } catch (Throwable ignored) {}
        return result;
    }

    @JavascriptInterface
    public void exitApp() {
        webView.post(new ActionRunnable(this, 7));
    }

    @JavascriptInterface
    public void exstatus(int callbackId, String query) {
        runAsyncK(callbackId, new ExStatusAction());
    }

    public final boolean slideToPageFallback(int target) {
        // Presses home, waits 500 ms, then swipes forward target-1 times, counting the home screen
        // as page 1: target 4 means three swipes. It does not check the page it lands on, and
        // returns true unless aborted or target < 1.
        if (target < 1) return false;
        pressHome();
        try { Thread.sleep(500L); } catch (InterruptedException ignored) {}
        for (int s = 1; s < target; s++) {
            if (shouldAbort()) {
                log("\u6ed1\u52a8\u8df3\u9875\u88ab\u6253\u65ad");
                return false;
            }
            swipeOnePage(true);
        }
        return true;
    }

    @JavascriptInterface
    public void freeze(int callbackId, String arg) {
        // PackageAction gets the raw arg and a verb; freeze, restrict, unfreeze and unrestrict
        // differ only in that verb.
        runAsync(callbackId, new PackageAction(this, arg, "freeze"));
    }

    public final String getLauncherPackage() {
        // Resolves the HOME intent through the shell and keeps the part before the slash of the
        // last output line: "com.x.home/.Launcher" gives "com.x.home". Only a success is cached,
        // so a failure returns null and the next call tries again.
        String cached = this.desktopPackage;
        if (cached != null) return cached;
        try {
            String r = shell.exec(
                "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME | tail -1");
            if (r != null) {
                r = r.trim();
                int slash = r.indexOf('/');
                if (slash > 0) {
                    desktopPackage = r.substring(0, slash);
                    log("\u684c\u9762\u5305\u540d = " + desktopPackage);
                    return desktopPackage;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    @JavascriptInterface
    public void hiderecents(int callbackId, String arg) {
        boolean on = "1".equals(arg);
        runAsync(callbackId, new ToggleAction(this, on, 4));
    }

    @JavascriptInterface
    public void hintinject(int callbackId, String arg) {
        String title = "\u5f00\u542f\u300cUSB \u8c03\u8bd5\uff08\u5b89\u5168\u8bbe\u7f6e\uff09\u300d";
        String text = "\u5141\u8bb8\u901a\u8fc7 USB \u8c03\u8bd5\u4fee\u6539\u6743\u9650\u6216\u6a21\u62df\u70b9\u51fb";
        String body = "\u5e94\u7528\u67e5\u627e\u8981\u9760\u6a21\u62df\u70b9\u51fb\u684c\u9762\u624d\u80fd\u904d\u5386\u3002\u8bf7\u5230\u300c\u5f00\u53d1\u8005\u9009\u9879\u300d\u6253\u5f00\u300cUSB \u8c03\u8bd5\uff08\u5b89\u5168\u8bbe\u7f6e\uff09\u300d\u2014\u2014 \u5b83\u4e0b\u9762\u5199\u7740\u300c\u5141\u8bb8\u901a\u8fc7 USB \u8c03\u8bd5\u4fee\u6539\u6743\u9650\u6216\u6a21\u62df\u70b9\u51fb\u300d\uff0c\u4e0d\u8981\u5f00\u6210\u4e0a\u9762\u90a3\u4e2a\u300cUSB \u8c03\u8bd5\u300d\u3002\u6253\u5f00\u540e\u91cd\u542f\u624b\u673a\uff08\u8fd9\u4e2a\u5f00\u5173\u5fc5\u987b\u91cd\u542f\u624d\u751f\u6548\uff09\uff0c\u518d\u56de\u6765\u70b9\u300c\u5f00\u59cb\u300d\u3002";
        // The page may override title, text and body with a JSON object; missing, empty or
        // malformed fields keep the built-in strings. The notification, id 1004, opens developer
        // options when tapped. No callback result is posted.
        try {
            JSONObject in = new JSONObject(arg == null ? "{}" : arg);
            String t = in.optString("title", "");
            if (t.length() > 0) {
                title = t;
            }
            String x = in.optString("text", "");
            if (x.length() > 0) {
                text = x;
            }
            String b = in.optString("body", "");
            if (b.length() > 0) {
                body = b;
            }
        } catch (Throwable ignored) {}
        try {
            Context context = webView.getContext();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel chn = new NotificationChannel("app_manager_inject_hint",
                    "\u8c03\u8bd5\u901a\u9053\u63d0\u793a", NotificationManager.IMPORTANCE_HIGH);
            chn.enableVibration(false);
            chn.setShowBadge(true);
            nm.createNotificationChannel(chn);
            Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder nb = new Notification.Builder(context, "app_manager_inject_hint");
            nb.setSmallIcon(android.R.drawable.stat_notify_error).setContentTitle(title).setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(body)).setGroup("app_manager_inject_hint")
                    .setContentIntent(pi).setAutoCancel(true).setOnlyAlertOnce(true).setShowWhen(false);
            nm.notify(1004, nb.build());
        } catch (Throwable t) {
            log("notifyInjectHint \u5931\u8d25: " + t);
        }
    }

    @JavascriptInterface
    public void history(int callbackId, String arg) {
        JSONObject out = new JSONObject();
        // Reads the op history list and limit from the ophistory preferences, with defaults of 200
        // and an empty list; malformed stored JSON gives ok false.
        try {
            Context context = webView.getContext();
            out.put("ok", true);
            out.put("limit",
                    context != null ? context.getSharedPreferences("ophistory", Context.MODE_PRIVATE).getInt("limit", 200) : 200);
            out.put("items",
                    new JSONArray(context != null
                    ? context.getSharedPreferences("ophistory", Context.MODE_PRIVATE).getString("items", "[]") : "[]"));
        } catch (Throwable t) {
            try {
                out.put("ok", false);
            } catch (Exception ignored) {}
        }
        postResult(callbackId, out.toString());
    }

    @JavascriptInterface
    public void historyclear(int callbackId, String arg) {
        try {
            Context context = webView.getContext();
            if (context != null) {
                context.getSharedPreferences("ophistory", Context.MODE_PRIVATE).edit().remove("items").apply();
            }
        } catch (Throwable ignored) {}
        postResult(callbackId, "{\"ok\":true}");
    }

    @JavascriptInterface
    public void historylimit(int callbackId, String arg) {
        View view = this.webView;
        Context context = view.getContext();
        // Starts from the stored limit and replaces it with the value returned by
        // AppBridge.setHistoryLimit for a numeric arg; a bad arg leaves the stored value in the
        // reply.
        int limit = 200;
        if (context != null) {
            limit = context.getSharedPreferences("ophistory", Context.MODE_PRIVATE).getInt("limit", 200);
        }
        try {
            limit = AppBridge.setHistoryLimit(view.getContext(), Integer.parseInt(arg == null ? "" : arg.trim()));
        } catch (Throwable ignored) {}
        postResult(callbackId, "{\"ok\":true,\"limit\":" + limit + "}");
    }

    /** Logs only the first time input falls back to shell injection. */
    public final void logBackOnce(String via) {
        if (backInjected) return;
        backInjected = true;
        log("\u8f93\u5165\u9000\u56de shell \u6ce8\u5165\uff08\u9996\u4e2a\uff09: " + via);
    }

    @JavascriptInterface
    public void icon(int callbackId, String key) {
        runAsync(callbackId, new ShellAction(this, key, 10));
    }

    @JavascriptInterface
    public void installprogress(int callbackId, String arg) {
        // Reads the four static progress fields without a lock, so they may come from slightly
        // different moments of a download. The JSON is quoted into a string literal and sent with
        // BridgeRunnable mode 0, while postResult uses mode 1 with raw JSON.
        try {
            JSONObject out = new JSONObject();
            out.put("phase", installPhase);
            out.put("pct", installPercent);
            out.put("bytes", installBytes);
            out.put("total", installTotal);
            String quoted = JSONObject.quote(out.toString());
            mainHandler.post(new BridgeRunnable(this, callbackId, quoted, 0));
        } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public void installupdate(int callbackId, String url) {
        runAsync(callbackId, new ShellAction(this, url, 0));
    }

    public final void postLocateNotice(String text, boolean timer) {
        // Posts NoticeTask mode 1, then an ongoing, silent notification, id 1002, showing the text
        // and, when timer is true, a chronometer from startTime. Its stop button broadcasts the
        // stop action to this package only. A failure is written to a log file on shared storage
        // instead of loc.log.
        View wv = webView;
        try {
            wv.getContext();
            mainHandler.post(new NoticeTask(this, text, 1));
        } catch (Throwable ignored) {}
        try {
            Context ctx = wv.getContext();
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            String ch = "app_manager_locate_v2";
            NotificationChannel chn = new NotificationChannel(ch, "\u5b9a\u4f4d\u63d0\u793a",
                    NotificationManager.IMPORTANCE_HIGH);
            chn.setShowBadge(false);
            chn.setSound(null, null);
            chn.enableVibration(false);
            nm.createNotificationChannel(chn);
            Notification.Builder nb = new Notification.Builder(ctx, ch);
            nb.setSmallIcon(android.R.drawable.stat_notify_sync)
              .setContentTitle(text)
              .setOngoing(true)
              .setOnlyAlertOnce(true)
              .setGroup(null)
              .setShowWhen(timer)
              .setWhen(startTime)
              .setUsesChronometer(timer);
            try {
                Intent si = new Intent(ACTION_STOP_LOCATE);
                si.setPackage(ctx.getPackageName());
                PendingIntent pi = PendingIntent.getBroadcast(ctx, 1, si,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                nb.addAction(android.R.drawable.ic_menu_close_clear_cancel, "\u505c\u6b62", pi);
            } catch (Throwable ignored) {}
            nm.notify(1002, nb.build());
        } catch (Throwable t) {
            try {
                Writer fw = new FileWriter("/sdcard/mineapp_notif.log", true);
                fw.write("notifyLocate \u5931\u8d25: " + t + "\n");
                fw.close();
            } catch (Throwable ignored) {}
        }
    }

    @JavascriptInterface
    public void keepalive(int callbackId, String arg) {
        runAsync(callbackId, new SimpleAction(this, 14));
    }

    @JavascriptInterface
    public void kill(int callbackId, String arg) {
        // arg is "package|delayMillis": "com.x|1500" passes a delay of 1500, while "com.x" or a
        // non-numeric delay passes 0.
        String pkg = "";
        String[] parts = (arg == null ? "" : arg).split("\\|");
        if (parts.length > 0) {
            pkg = parts[0];
        }
        long delay;
        if (parts.length > 1) {
            try {
                delay = Long.parseLong(parts[1].trim());
            } catch (Exception e) {
                delay = 0L;
            }
        } else {
            delay = 0L;
        }
        runAsync(callbackId, new KillAction(this, pkg, delay));
    }

    @JavascriptInterface
    public void list(int callbackId, String arg) {
        runAsync(callbackId, new SimpleAction(this, 13));
    }

    @JavascriptInterface
    public void locate(int callbackId, String query) {
        // Locate jobs have their own executor, so a long page scan does not hold up other
        // requests, and a second locate waits for the first.
        ShellAction job = new ShellAction(this, query, 1);
        locateExecutor.execute(new AsyncTask(this, job, callbackId, 2));
    }

    @JavascriptInterface
    public void millet(int callbackId, String v) {
        runAsync(callbackId, new ShellAction(this, v, 7));
    }

    @JavascriptInterface
    public void name(int callbackId, String v) {
        runAsync(callbackId, new ShellAction(this, v, 9));
    }

    @JavascriptInterface
    public void notice(int callbackId, String arg) {
        runAsyncK(callbackId, new SimpleAction(this, 6));
    }

    @JavascriptInterface
    public void opensetting(int callbackId, String arg) {
        runAsync(callbackId, new ShellAction(this, arg, 3));
    }

    @JavascriptInterface
    public void perf(int callbackId, String arg) {
        // perf_keep is saved before the toggle is queued, so the preference holds the request even
        // if the job fails.
        boolean on = "1".equals(arg);
        View view = this.webView;
        if (view != null && view.getContext() != null) {
            view.getContext().getSharedPreferences(SP_APP, Context.MODE_PRIVATE).edit()
                    .putBoolean("perf_keep", on).apply();
        }
        runAsync(callbackId, new ToggleAction(this, on, 2));
    }

    @JavascriptInterface
    public void powernow(int callbackId, String arg) {
        runAsyncK(callbackId, new SimpleAction(this, 10));
    }

    @JavascriptInterface
    public void powerstats(int callbackId, String arg) {
        SimpleAction job = new SimpleAction(this, 11);
        shellExecutor.execute(new AsyncTask(this, job, callbackId, 3));
    }

    @JavascriptInterface
    public void procs(int callbackId, String arg) {
        // Runs synchronously on the JavaScript bridge thread and passes the output of
        // shell.processes through as is.
        String out;
        try {
            out = shell.processes(arg == null ? "" : arg.trim());
        } catch (Throwable t) {
            out = "{\"ok\":false,\"msg\":\"" + t + "\"}";
        }
        postResult(callbackId, out);
    }

    @JavascriptInterface
    public void rebootdev(int callbackId, String arg) {
        runAsync(callbackId, new SimpleAction(this, 5));
    }

    @JavascriptInterface
    public void recoveradb(int callbackId, String arg) {
        runAsync(callbackId, new SimpleAction(this, 4));
    }

    @JavascriptInterface
    public void refreshstat(int callbackId, String arg) {
        // Asks the keep-alive service to refresh now. It sets forceRefresh, then removes and
        // reposts the task, so only one copy is queued. ok stays true when the service has no
        // handler yet; only an exception gives false.
        boolean ok;
        try {
            Handler handler = KeepAliveService.handler;
            DelayedTask task = KeepAliveService.refreshTask;
            ok = true;
            if (handler != null && task != null) {
                KeepAliveService.forceRefresh = true;
                handler.removeCallbacks(task);
                handler.post(task);
            }
        } catch (Throwable t) {
            ok = false;
        }
        postResult(callbackId, "{\"ok\":" + ok + "}");
    }

    @JavascriptInterface
    public void relaylist(int callbackId, String query) {
        // Merges the package names from known packages and granted signatures, sorted, into one
        // list with grant state and app label; the package name stands in when no label can be
        // read. The shell package and this app are revoked and left out every time the list is
        // built.
        JSONObject out = new JSONObject();
        try {
            Context ctx = webView.getContext();
            JSONObject known = AppBridge.knownPackages(ctx);
            JSONObject pkgSig = AppBridge.grantedSignatures(ctx);
            JSONArray arr = new JSONArray();
            HashSet<String> s = new HashSet<>();
            Iterator<String> it = pkgSig.keys();
            while (it.hasNext()) {
                s.add(it.next());
            }
            Iterator<String> it2 = known.keys();
            while (it2.hasNext()) {
                s.add(it2.next());
            }
            ArrayList<String> pkgs = new ArrayList<>(s);
            Collections.sort(pkgs);
            for (String pkg : pkgs) {
                if ("com.android.shell".equals(pkg) || pkg.equals(ctx.getPackageName())) {
                    AppBridge.revoke(ctx, pkg);
                    continue;
                }
                JSONObject o = new JSONObject();
                o.put("pkg", pkg);
                o.put("granted", AppBridge.isGranted(ctx, pkg));
                String label = pkg;
                try {
                    ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(pkg, 0);
                    CharSequence appLabel = ctx.getPackageManager().getApplicationLabel(ai);
                    if (appLabel != null) label = appLabel.toString();
                } catch (Throwable ignored) {}
                o.put("label", label);
                arr.put(o);
            }
            out.put("ok", true);
            out.put("items", arr);
        } catch (Throwable t) {
            try { out.put("ok", false); } catch (Exception ignored) {}
        }
        postResult(callbackId, out.toString());
    }

    @JavascriptInterface
    public void relayset(int callbackId, String query) {
        // arg is "package|1" to grant, or "package|0" or no bar to revoke; the last bar splits it.
        // A grant stores the package's signature in the relay preferences and fails with err nosig
        // when there is none. A revoke removes the signature, calls revoke and always reports ok.
        JSONObject out = new JSONObject();
        try {
            String q = query == null ? "" : query;
            int bar = q.lastIndexOf('|');
            String pkg = (bar < 0 ? q : q.substring(0, bar)).trim();
            boolean on = bar >= 0 && "1".equals(q.substring(bar + 1).trim());
            Context ctx = webView.getContext();
            boolean okSet = false;
            if (on) {
                String s = AppBridge.signatureOf(ctx, pkg);
                if (s != null) {
                    try {
                        JSONObject sg = AppBridge.grantedSignatures(ctx);
                        sg.put(pkg, s);
                        ctx.getSharedPreferences("relay", Context.MODE_PRIVATE).edit()
                            .putString("granted", sg.toString()).apply();
                        okSet = true;
                    } catch (Throwable ignored) {}
                }
            } else {
                try {
                    JSONObject sg = AppBridge.grantedSignatures(ctx);
                    sg.remove(pkg);
                    ctx.getSharedPreferences("relay", Context.MODE_PRIVATE).edit()
                            .putString("granted", sg.toString()).apply();
                } catch (Throwable ignored) {}
                AppBridge.revoke(ctx, pkg);
                okSet = true;
            }
            out.put("ok", okSet);
            out.put("pkg", pkg);
            out.put("granted", okSet && on);
            if (!okSet) out.put("err", "nosig");
        } catch (Throwable t) {
            try { out.put("ok", false); } catch (Exception ignored) {}
        }
        postResult(callbackId, out.toString());
    }

    @JavascriptInterface
    public void restrict(int callbackId, String arg) {
        runAsync(callbackId, new PackageAction(this, arg, "restrict"));
    }

    @JavascriptInterface
    public void riskagree(int callbackId, String arg) {
        try {
            // Written with apply; riskok reads the same in-memory preferences, so it sees the
            // value at once.
            webView.getContext().getSharedPreferences(SP_APP, Context.MODE_PRIVATE).edit()
                    .putBoolean("risk_ok", true).apply();
        } catch (Throwable ignored) {}
        postResult(callbackId, "{\"ok\":true}");
    }

    @JavascriptInterface
    public void riskok(int callbackId, String arg) {
        boolean ok = false;
        try {
            ok = webView.getContext().getSharedPreferences(SP_APP, Context.MODE_PRIVATE).getBoolean("risk_ok", false);
        } catch (Throwable ignored) {}
        postResult(callbackId, "{\"ok\":" + ok + "}");
    }

    public final void postResult(int callbackId, String json) {
        // Every page callback goes through here: BridgeRunnable mode 1 runs on the main thread
        // with the id and the raw JSON text.
        mainHandler.post(new BridgeRunnable(this, callbackId, json, 1));
    }

    @JavascriptInterface
    public void safetybrowse(int callbackId, String arg) {
        // The safety calls all queue on noticeExecutor through runAsyncK, each with its own
        // ShellAction or SimpleAction code.
        runAsyncK(callbackId, new ShellAction(this, arg, 15));
    }

    @JavascriptInterface
    public void safetycheck(int callbackId, String query) {
        runAsyncK(callbackId, new ShellAction(this, query, 13));
    }

    @JavascriptInterface
    public void safetyexinfo(int callbackId, String arg) {
        runAsyncK(callbackId, new ShellAction(this, arg, 12));
    }

    @JavascriptInterface
    public void safetyfeedback(int callbackId, String arg) {
        runAsyncK(callbackId, new ShellAction(this, arg, 18));
    }

    @JavascriptInterface
    public void safetyinfo(int callbackId, String arg) {
        runAsyncK(callbackId, new ShellAction(this, arg, 11));
    }

    @JavascriptInterface
    public void safetystatus(int callbackId, String arg) {
        runAsyncK(callbackId, new SimpleAction(this, 9));
    }

    @JavascriptInterface
    public void safetysync(int callbackId, String arg) {
        runAsyncK(callbackId, new ShellAction(this, arg, 14));
    }

    @JavascriptInterface
    public void setchan(int callbackId, String arg) {
        // Unknown values become adb. The choice is saved with commit and applyExecChannel rebinds
        // at once; the reply also says whether Shizuku permission is held.
        String chan = arg == null ? "" : arg.trim();
        JSONObject out = new JSONObject();
        try {
            if (!"root".equals(chan) && !"shizuku".equals(chan) && !"wifi".equals(chan)) {
                chan = "adb";
            }
            webView.getContext().getSharedPreferences(SP_APP, Context.MODE_PRIVATE).edit()
                    .putString("execChannel", chan).commit();
            applyExecChannel();
            out.put("ok", true);
            out.put("chan", chan);
            out.put("shizuku", ShizukuShell.hasPermission());
        } catch (Exception ignored) {}
        postResult(callbackId, out.toString());
    }

    @JavascriptInterface
    public void setnight(int callbackId, String arg) {
        boolean dark = "1".equals(arg) || "dark".equals(arg);
        mainHandler.post(new NightModeTask(this, dark, callbackId));
    }

    @JavascriptInterface
    public void setop(int callbackId, String arg) {
        ShellAction job = new ShellAction(this, arg, 17);
        shellExecutor.execute(new AsyncTask(this, job, callbackId, 3));
    }

    @JavascriptInterface
    public void setport(int callbackId, String arg) {
        // An empty or non-numeric arg passes -1.
        int port = parseIntOr(-1, arg == null ? "" : arg.trim());
        runAsync(callbackId, new IntAction(this, port, 1));
    }

    @JavascriptInterface
    public void sharelog(int callbackId, String arg) {
        // Any arg other than exactly "en" passes true.
        boolean chinese = !"en".equals(arg);
        runAsyncK(callbackId, new ToggleAction(this, chinese, 3));
    }

    @JavascriptInterface
    public void shizukuask(int callbackId, String arg) {
        runAsync(callbackId, new SimpleAction(this, 3));
    }

    @JavascriptInterface
    public void shizukustate(int callbackId, String arg) {
        JSONObject out = new JSONObject();
        // isUsable is asked only when the binder is alive. Any failure leaves the flags false, but
        // the reply still carries ok true.
        boolean alive = false;
        boolean granted = false;
        boolean usable = false;
        try {
            alive = ShizukuShell.isBinderAlive();
            granted = ShizukuShell.hasPermission();
            if (alive) {
                try {
                    usable = ShizukuShell.isUsable();
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        try {
            out.put("ok", true);
            out.put("alive", alive);
            out.put("granted", granted);
            out.put("usable", usable);
            out.put("multi", true);
            out.put("chan", getExecChannel());
        } catch (Exception ignored) {}
        postResult(callbackId, out.toString());
    }

    @JavascriptInterface
    public void shortcut(int callbackId, String arg) {
        runAsync(callbackId, new ShellAction(this, arg, 4));
    }

    @JavascriptInterface
    public void shortcutkeep(int callbackId, String arg) {
        runAsync(callbackId, new ShellAction(this, arg, 5));
    }

    @JavascriptInterface
    public int sysnight() {
        View view = this.webView;
        return MainActivity.isNightMode(view == null ? null : view.getContext()) ? 1 : 0;
    }

    public final void cancelLocateNotice(String endText) {
        // With end text, it replaces the ongoing notice with a final one without a timer and posts
        // DelayedTask code 6 with the manager 2 s later. With null, it cancels notification 1002
        // at once.
        try {
            NotificationManager nm = (NotificationManager) webView.getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (endText != null) {
                postLocateNotice(endText, false);
                mainHandler.postDelayed(new DelayedTask(nm, 6), 2000L);
            } else {
                nm.cancel(1002);
            }
        } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public void tune(int callbackId, String v) {
        runAsync(callbackId, new ShellAction(this, v, 6));
    }

    public final void cancelOverlay() {
        // Removes the queued toast task and cancels the shown toast. The fields are cleared
        // outside the try, so they reset even if cancel throws.
        try {
            Runnable pending = pendingToastTask;
            if (pending != null) {
                mainHandler.removeCallbacks(pending);
            }
            ToastHolder holder = tickToast;
            if (holder != null) {
                holder.toast.cancel();
            }
        } catch (Throwable ignored) {}
        pendingToastTask = null;
        tickToast = null;
        resultShown = false;
    }

    @JavascriptInterface
    public void unfreeze(int callbackId, String arg) {
        runAsync(callbackId, new PackageAction(this, arg, "unfreeze"));
    }

    @JavascriptInterface
    public void unrestrict(int callbackId, String arg) {
        runAsync(callbackId, new PackageAction(this, arg, "unrestrict"));
    }

    @JavascriptInterface
    public void update(int callbackId, String arg) {
        runAsyncK(callbackId, new SimpleAction(this, 7));
    }

    @JavascriptInterface
    public void usage(int callbackId, String arg) {
        runAsync(callbackId, new SimpleAction(this, 8));
    }

    public final void swipeOnePage(boolean forward) {
        // forward swipes from x 950 to 200, the direction scanPages and slideToPageFallback count
        // as the next page; each swipe is followed by 320 ms.
        swipe(forward ? 950 : 200, !forward ? 950 : 200);
        try { Thread.sleep(320L); } catch (InterruptedException ignored) {}
    }

    public final void applyExecChannel() {
        // Sets the two static channel flags from the stored channel, then connects the matching
        // transport: wireless adb, local adb, or a Shizuku bind. Root only sets its flag. Any
        // exception turns both flags off.
        try {
            String ch = getExecChannel();
            ShizukuShell.enabled = "shizuku".equals(ch);
            RootShell.shellUsable = "root".equals(ch);
            Context ctx = webView.getContext();
            if ("wifi".equals(ch)) {
                AdbHelper.connectWireless(ctx);
            } else if ("adb".equals(ch)) {
                AdbHelper.connectLocal(ctx);
            } else if ("shizuku".equals(ch) && ShizukuShell.enabled) {
                AdbHelper.bindShizuku(ctx, false);
            }
        } catch (Throwable ignored) {
            ShizukuShell.enabled = false;
            RootShell.shellUsable = false;
        }
    }

    @JavascriptInterface
    public void wifisettings(int callbackId, String arg) {
        mainHandler.post(new ActionRunnable(this, 6));
        postResult(callbackId, "{\"ok\":true}");
    }

    @JavascriptInterface
    public String wirelessPair() {
        // Pairing needs API 30 (R) or later, Wi-Fi on, and accessibility either ready after a
        // throttled heal or at least enabled in settings. Each failure returns its own error code
        // in JSON, and an exception from WirelessPairing.start returns its message.
        Context context = webView.getContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "{\"ok\":false,\"error\":\"wireless_unsupported\"}";
        }
        if (!AdbHelper.isWifiEnabled(context)) {
            return "{\"ok\":false,\"error\":\"wifi_off\"}";
        }
        boolean ready = healAccessibility(false);
        boolean enabled = MineAppAccessibilityService.isEnabled(context);
        Log.i("Bridge", "wirelessPair a11y ready=" + ready + " enabled=" + enabled);
        if (!ready && !enabled) {
            return "{\"ok\":false,\"error\":\"a11y_off\"}";
        }
        try {
            WirelessPairing.start(context);
            return "{\"ok\":true}";
        } catch (Throwable t) {
            return "{\"ok\":false,\"error\":\"" + t.getMessage() + "\"}";
        }
    }

    public final boolean shouldStopLocate() {
        // Ordered checks, each ending the run with true: a stop request, a passed deadline, a
        // touch while listening, and finally the launcher leaving the foreground. Every case
        // deletes the temporary dump; all except the touch case also replace the notice and toast
        // with an end text. Reaching the last check costs a dumpsys round trip through the shell
        // on each poll.
        if (stopRequested) {
            log("\u7528\u6237\u6309\u4e86\u300c\u505c\u6b62\u300d");
            try {
                shell.exec("rm -f " + TMP_XML_LOCAL);
                cancelLocateNotice("\u5df2\u505c\u6b62");
                endTickToast("\u5df2\u505c\u6b62");
            } catch (Throwable ignored) {}
            return true;
        }
        if (locateDeadline > 0L && System.currentTimeMillis() > locateDeadline) {
            log("\u5b9a\u4f4d\u8d85\u65f6\uff0c\u6536\u5c3e");
            try {
                shell.exec("rm -f " + TMP_XML_LOCAL);
                cancelLocateNotice("\u5df2\u505c\u6b62\uff08\u8d85\u65f6\uff0c\u5efa\u8bae\u91cd\u5efa\u7d22\u5f15\uff09");
                endTickToast("\u5df2\u505c\u6b62\uff08\u8d85\u65f6\uff09");
            } catch (Throwable ignored) {}
            return true;
        }
        if (touchListening && humanTouched) {
            log("\u68c0\u6d4b\u5230\u771f\u4eba\u89e6\u6478\uff0c\u505c\u6b62\u5b9a\u4f4d/\u7d22\u5f15");
            try { shell.exec("rm -f " + TMP_XML_LOCAL); } catch (Throwable ignored) {}
            return true;
        }
        if (isLauncherForeground()) {
            return false;
        }
        log("\u7528\u6237\u5207\u8d70\u4e86\uff0c\u505c\u6b62\u5b9a\u4f4d/\u7d22\u5f15");
        try {
            shell.exec("rm -f " + TMP_XML_LOCAL);
            cancelLocateNotice("\u5df2\u505c\u6b62\uff08\u4f60\u5207\u6362\u4e86\u5e94\u7528\uff09");
            endTickToast("\u5df2\u505c\u6b62");
        } catch (Throwable ignored) {}
        return true;
    }

    /** Sends the update servers' URLs to the host named by the mineapp.update.host setting, when set. */
    static String localUrl(String url) {
        String host = System.getProperty("mineapp.update.host", "");
        return host.isEmpty() ? url : url.replaceFirst("^https://[^/]+", host);
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets the compiler treat the throwable as unchecked, so checked
        // exceptions leave downloadApk without a throws clause. The RuntimeException return type
        // lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
