package unnamed;

import java.util.Comparator;

// 按桌面格子排序：先行 (cellY) 后列 (cellX)
public final class CellComparator implements Comparator<String[]> {
  public final int yCol, xCol;
  public CellComparator(int yCol, int xCol) { this.yCol = yCol; this.xCol = xCol; }
  @Override public int compare(String[] l, String[] r) {
    int c = Integer.compare(WebBridge.parseIntSafe(WebBridge.safeGet(l, yCol)), WebBridge.parseIntSafe(WebBridge.safeGet(r, yCol)));
    return c != 0 ? c : Integer.compare(WebBridge.parseIntSafe(WebBridge.safeGet(l, xCol)), WebBridge.parseIntSafe(WebBridge.safeGet(r, xCol)));
  }
}
