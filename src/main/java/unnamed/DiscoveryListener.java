/*
 * Receives NSD discovery events for a WirelessDebugFinder. Each found service is resolved through
 * a new ServiceResolveListener that reaches the same finder, and a failed start reports an error
 * through the finder's callback unless an outcome was already delivered.
 */
package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

public final class DiscoveryListener implements NsdManager.DiscoveryListener {
  public final WirelessDebugFinder finder;
  public DiscoveryListener(WirelessDebugFinder finder) { this.finder = finder; }

  @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
    String msg = "start failed " + errorCode;
    // Setting resolved before calling onError means a later resolution cannot also report a port.
    if (!finder.resolved) { finder.resolved = true; finder.callback.onError(msg); }
  }
  @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {}
  @Override public void onDiscoveryStarted(String serviceType) { Log.i("MineApp", "发现开始 " + finder.serviceType); }
  @Override public void onServiceLost(NsdServiceInfo serviceInfo) {}
  @Override public void onDiscoveryStopped(String serviceType) {}

  @Override public void onServiceFound(NsdServiceInfo serviceInfo) {
    Log.i("MineApp", "发现服务 " + serviceInfo.getServiceName() + " / " + serviceInfo.getServiceType());
    finder.nsdManager.resolveService(serviceInfo, new ServiceResolveListener(this));
  }
}
