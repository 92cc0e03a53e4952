#!/usr/bin/env python3
"""Stand-in for the Android device's command-line tools (settings, pm, cmd, am, dumpsys, input,
uiautomator, svc, ps, id, cat, cp, rm). Not a device: it keeps a small device state in a JSON file
(MINEAPP_DEVICE_STATE dir, default /tmp/mineapp-device) seeded from data/state.json, and answers
each command from that state the way the device tools print it. /sdcard/ maps to <state>/sdcard/,
/data/data/ to <state>/data/; the launcher's database there is written from its pages when copied."""
import fcntl, hashlib, json, os, shutil, sqlite3, sys

HERE = os.path.dirname(os.path.abspath(__file__))
STATE_DIR = os.environ.get("MINEAPP_DEVICE_STATE", "/tmp/mineapp-device")
LAUNCHER_DB = "/data/data/%s/databases/launcher.db"
STATE = os.path.join(STATE_DIR, "state.json")
W = 320  # screen width the launcher layout uses


def load():
    if not os.path.exists(STATE):
        os.makedirs(os.path.join(STATE_DIR, "sdcard"), exist_ok=True)
        shutil.copy(os.path.join(HERE, "data", "state.json"), STATE)
    with open(STATE) as f:
        return json.load(f)


def save(s):
    with open(STATE, "w") as f:
        json.dump(s, f, indent=1)


def path(p):
    for dev, host in (("/sdcard/", "sdcard"), ("/data/data/", "data")):
        if p.startswith(dev):
            return os.path.join(STATE_DIR, host, p[len(dev):])
    return p


def launcher_db(s):
    """The launcher's favorites table as it keeps its pages: desktop items in container -100, dock
    items in -101 with their slot as screen, folder items in their folder's _id, on 0-based screens and cells."""
    f = path(LAUNCHER_DB % PKG)
    os.makedirs(os.path.dirname(f), exist_ok=True)
    if os.path.exists(f):
        os.remove(f)
    db = sqlite3.connect(f)
    db.execute("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, title TEXT, intent TEXT, container INTEGER, "
               "screen INTEGER, cellX INTEGER, cellY INTEGER)")

    def add(it, container, screen, x, y):
        intent = None if "items" in it else "#Intent;action=android.intent.action.MAIN;component=%s/.Main;end" % it["pkg"]
        return db.execute("INSERT INTO favorites (title, intent, container, screen, cellX, cellY) VALUES (?, ?, ?, ?, ?, ?)",
                          (it["label"], intent, container, screen, x, y)).lastrowid

    placed = [(it, -100, screen, it["x"] // 80, it["y"] // 100)
              for screen, page in enumerate(s["launcher"]["pages"]) for it in page]
    placed += [(it, -101, it["x"] // 80, it["x"] // 80, 0) for it in s["launcher"].get("dock", [])]
    for it, container, screen, x, y in placed:
        folder = add(it, container, screen, x, y)
        for i, inner in enumerate(it.get("items", [])):
            add(inner, folder, screen, i, 0)
    db.commit()
    db.close()


def pkgarg(a):
    return [x for x in a if not x.startswith("-") and x != "0"][-1]


def settings(s, a):
    ns = s["settings"].setdefault(a[1], {})
    if a[0] == "get":
        print(ns.get(a[2], "null"))
    elif a[0] == "put":
        ns[a[2]] = " ".join(a[3:]).strip("'\"")
    elif a[0] == "delete":
        ns.pop(a[2], None)


def pm(s, a):
    pk = s["packages"]
    if a[0] == "list":
        for name in sorted(pk):
            p = pk[name]
            if ("-3" in a and p.get("system")) or ("-d" in a and p["enabled"]) or ("-e" in a and not p["enabled"]):
                continue
            print("package:" + name)
    elif a[0] == "path":
        if a[-1] in pk:
            print("package:/data/app/%s/base.apk" % a[-1])
    elif a[0] in ("disable-user", "enable"):
        name = pkgarg(a[1:])
        if name not in pk:
            print("Error: Unknown package: " + name)
            return
        pk[name]["enabled"] = a[0] == "enable"
        print("Package %s new state: %s" % (name, "enabled" if a[0] == "enable" else "disabled-user"))
    elif a[0] == "uninstall":
        print("Success" if pk.pop(a[-1], None) else "Failure [DELETE_FAILED_INTERNAL_ERROR]")
    elif a[0] == "install":
        f = a[-1]
        if not os.path.exists(f) or open(f, "rb").read(2) != b"PK":
            print("Failure [INSTALL_FAILED_INVALID_APK]")
            return
        s["installed"] = hashlib.sha256(open(f, "rb").read()).hexdigest()
        print("Success")


def cmd(s, a):
    if a[:2] == ["package", "resolve-activity"]:
        print("priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true")
        print(s["launcher"]["component"])
    elif a[:2] == ["package", "compile"]:
        print("Success")
    elif a[0] == "appops":
        if a[1] == "set":
            if a[2] not in s["packages"]:
                print("Error: Unknown package: " + a[2])
                return
            s["packages"][a[2]].setdefault("ops", {})[a[3]] = a[4]
        elif a[1] == "get":
            for op, mode in sorted(s["packages"].get(a[2], {}).get("ops", {}).items()):
                print("%s: %s" % (op, mode))
        elif a[1] == "query-op":
            for name, p in sorted(s["packages"].items()):
                if p.get("ops", {}).get(a[2]) == a[3]:
                    print(name)
    elif a[0] == "power":
        s["settings"]["global"]["fixed_performance_mode"] = a[-1]


def dumpsys(s, a):
    if a[0] == "activity":
        print("  topResumedActivity=ActivityRecord{1 u0 %s t1}" % s["screen"]["top"])
    elif a[0] == "battery":
        for k, v in s["battery"].items():
            print("  %s: %s" % (k, v))
    elif a[0] == "usagestats":
        for name, p in sorted(s["packages"].items()):
            if p.get("usage"):
                print("    package=%s totalTime=%d" % (name, p["usage"]))
    elif a[0] == "package" and a[-1] in s["packages"]:
        p = s["packages"][a[-1]]
        print("Package [%s] (1a2b3c):\n    versionName=%s\n    installerPackageName=%s" % (a[-1], p.get("version", "1.0"), p.get("installer", "null")))
        for perm in p.get("granted", []):
            print("      %s: granted=true" % perm)


def items(s):
    sc = s["screen"]
    shown = s["launcher"]["pages"][sc["page"] - 1] + s["launcher"].get("dock", [])  # the dock shows on every page
    if sc["folder"] is not None:
        return shown[sc["folder"]]["items"]
    return shown


def inside(it, x, y):
    return it["x"] <= x < it["x"] + 64 and it["y"] <= y < it["y"] + 64


def input_(s, a):
    sc = s["screen"]
    if a[0] == "keyevent":
        if a[1] == "3":
            sc.update(page=1, folder=None, top=s["launcher"]["component"])
        elif a[1] == "4":
            sc["folder"] = None
        print("", end="")
    elif a[0] == "tap":
        x, y = int(a[1]), int(a[2])
        for i, it in enumerate(items(s)):
            if inside(it, x, y):
                if "items" in it:
                    sc["folder"] = i
                else:
                    sc["top"] = it["pkg"] + "/.Main"
                    sc["folder"] = None
                s["taps"].append({"label": it["label"], "x": x, "y": y})
    elif a[0] == "swipe":
        dx = int(a[3]) - int(a[1])
        if abs(dx) > 100 and sc["folder"] is None:
            sc["page"] = max(1, min(len(s["launcher"]["pages"]), sc["page"] + (1 if dx < 0 else -1)))


def node(cls, desc, x, y, w, h, clickable, text=""):
    return ('<node index="0" text="%s" resource-id="" class="%s" package="%s" content-desc="%s" checkable="false" '
            'clickable="%s" enabled="true" focusable="true" bounds="[%d,%d][%d,%d]" />'
            % (text, cls, PKG, desc, "true" if clickable else "false", x, y, x + w, y + h))


def dump(s, out):
    sc = s["screen"]
    n = len(s["launcher"]["pages"])
    nodes = [node("android.widget.FrameLayout", "", 0, 0, W, 470, False) for _ in range(4)]
    if sc["folder"] is None:
        nodes.append(node("android.widget.LinearLayout", "第 %d 页共 %d 页" % (sc["page"], n), 100, 430, 120, 20, False))
    for it in items(s):
        if "items" in it:
            nodes.append(node("android.widget.FrameLayout", "Folder: " + it["label"], it["x"], it["y"], 64, 64, True))
        else:
            nodes.append(node("android.widget.TextView", it["label"], it["x"], it["y"], 64, 64, True))
    xml = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">%s</hierarchy>" % "".join(nodes)
    with open(path(out), "w") as f:
        f.write(xml)
    print("UI hierchary dumped to: " + out)


def main():
    tool, a = os.path.basename(sys.argv[1]), sys.argv[2:]
    if tool in ("cat", "rm"):
        os.execvp("/bin/" + tool, ["/bin/" + tool] + [path(x) for x in a])
    if tool == "id":
        print(os.environ.get("MINEAPP_UID", "2000") if "-u" in a else "uid=%s" % os.environ.get("MINEAPP_UID", "2000"))
        return
    os.makedirs(STATE_DIR, exist_ok=True)
    lock = open(os.path.join(STATE_DIR, ".lock"), "w")
    fcntl.flock(lock, fcntl.LOCK_EX)  # one command at a time, as on the device
    s = load()
    global PKG
    PKG = s["launcher"]["component"].split("/")[0]
    if tool == "cp":
        if LAUNCHER_DB % PKG in a:
            launcher_db(s)
        os.execvp("/bin/cp", ["/bin/cp"] + [path(x) for x in a])
    if tool == "settings":
        settings(s, a)
    elif tool == "pm":
        pm(s, a)
    elif tool == "cmd":
        cmd(s, a)
    elif tool == "am":
        if a[0] == "force-stop":
            s["packages"].get(a[-1], {})["running"] = False
        elif a[0] == "start":
            print("Starting: Intent { cmp=%s }" % a[-1])
    elif tool == "dumpsys":
        dumpsys(s, a)
    elif tool == "input":
        input_(s, a)
    elif tool == "uiautomator":
        dump(s, a[-1])
    elif tool == "svc" or tool == "reboot":
        s["reboots"] = s.get("reboots", 0) + 1
    elif tool == "ps":
        print("  PID   RSS NAME")
        for i, (name, p) in enumerate(sorted(s["packages"].items())):
            if p.get("running"):
                print("%5d %5d %s" % (1000 + i, p.get("rss", 50000), name))
    save(s)


PKG = ""
if __name__ == "__main__":
    main()
