/*
 * Holds the state shared by both NSD listeners: the NsdManager, the callback and the resolved flag
 * that lets one outcome through. startDiscovery creates the listener that stopDiscovery later
 * stops, and it schedules a DispatchRunnable on the main looper after timeoutMs.
 */
package unnamed;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.os.Handler;
import android.os.Looper;

/**
 * 通过 NSD 搜索 _adb-tls-connect._tcp 服务，
 * 找到本机上可连通的端口后经 PairingCallback 回调；启动搜索失败时回调错误。
 */
public final class WirelessDebugFinder {
    public final NsdManager nsdManager;
    public DiscoveryListener discoveryListener;
    public final String serviceType;
    public final PairingCallback callback;
    public boolean resolved;

    public WirelessDebugFinder(Context ctx, PairingCallback callback) {
        this.nsdManager = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
        this.serviceType = "_adb-tls-connect._tcp";     // 只发现「连接」服务，不发现配对码
        this.callback = callback;
    }

    public void startDiscovery(long timeoutMs) {
        discoveryListener = new DiscoveryListener(this);
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        new Handler(Looper.getMainLooper()).postDelayed(new DispatchRunnable(this, 12), timeoutMs);
    }

    public void stopDiscovery() {
        // Before startDiscovery the listener is null and nothing is stopped; exceptions from
        // stopping are swallowed.
        try { if (discoveryListener != null) nsdManager.stopServiceDiscovery(discoveryListener); }
        catch (Throwable ignored) {}
    }
}
