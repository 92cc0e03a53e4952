/*
 * Keeps the WebView from navigating to web pages: both shouldOverrideUrlLoading overloads funnel
 * into openExternal, which starts an ACTION_VIEW intent for any http or https URI and reports it
 * as handled, while null requests and other schemes are left to the WebView. When a page finishes,
 * the activity is told and a UiTask carrying the needsSplash result is posted to the WebView's
 * thread.
 */
package unnamed;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.henry.appmanager.MainActivity;

// WebView 外链拦截：http/https 交给系统浏览器打开，不在 WebView 内跳转
public final class WebLinkClient extends WebViewClient {
  public final MainActivity activity;
  public WebLinkClient(MainActivity activity) { this.activity = activity; }

  @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
    if (r == null) return openExternal(null);
    return openExternal(r.getUrl());
  }
  @SuppressWarnings("deprecation")
  @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
    return openExternal(url == null ? null : Uri.parse(url));
  }

  /**
   * Returning false lets the WebView load the URI itself, as happens for null or a scheme such as
   * "file".
   */
  public boolean openExternal(Uri u) {
    if (u == null) return false;
    String s = u.getScheme();
    if (!"http".equals(s) && !"https".equals(s)) return false;
    try {
      android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW, u);
      i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(i);
    } catch (Exception e) { Log.w("Main", "打开外链失败: " + e); }
    return true;          // 一律吞掉，不在 WebView 内加载任何 http(s) 页面
  }
  @Override public void onPageFinished(WebView v, String url) {
    activity.onPageLoaded();
    // 页面载完后把状态交给主线程任务处理
    boolean need = MainActivity.needsSplash(activity);
    View view = activity.webView;
    // Nothing is posted while the activity has no webView.
    if (view != null) view.post(new UiTask(activity, need, 1));
  }
}
