package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.Enumeration;

public final class ServiceResolveListener implements NsdManager.ResolveListener {
  public final DiscoveryListener discovery;
  public ServiceResolveListener(DiscoveryListener discovery) { this.discovery = discovery; }

  @Override public void onResolveFailed(NsdServiceInfo info, int errorCode) {
    Log.w("MineApp", "解析失败 " + errorCode);
  }

  @Override public void onServiceResolved(NsdServiceInfo info) {
    // The shared resolved flag lets only the first acceptable result reach the callback; later
    // resolutions return here.
    if (discovery.finder.resolved) return;
    String host = info.getHost() == null ? null : info.getHost().getHostAddress();
    // 校验是本机：解析出的地址必须是本机某个网卡的地址，非本机直接忽略
    boolean isLocal = false;
    if (host != null) {
      try {
        Enumeration<java.net.NetworkInterface> nis = java.net.NetworkInterface.getNetworkInterfaces();
        while (nis.hasMoreElements()) {
          Enumeration<java.net.InetAddress> addrs = nis.nextElement().getInetAddresses();
          while (addrs.hasMoreElements()) {
            if (host.equals(addrs.nextElement().getHostAddress())) { isLocal = true; break; }
          } if (isLocal) break;
        }
      } catch (Throwable ignored) {}
    }
    Log.i("MineApp", "解析成功 " + host + ":" + info.getPort() + " 本机? " + isLocal);
    if (!isLocal) return;
    // 主机是本机也不够——必须真连得上：条目可能过期，端口其实已死，探一下不通就忽略
    int port = info.getPort();
    java.net.Socket s = new java.net.Socket();
    boolean alive;
    // The probe targets the loopback address because the host has already been matched to a local
    // interface.
    try { s.connect(new java.net.InetSocketAddress("127.0.0.1", port), 800); alive = true; }
    catch (Throwable t) { alive = false; }
    try { s.close(); } catch (Throwable ignored) {}
    if (!alive) { Log.w("MineApp", "端口 " + info.getPort() + " 连不通，忽略（过期记录）"); return; }
    discovery.finder.resolved = true;
    discovery.finder.callback.onPortFound(info.getPort());
  }
}
