/*
 * Reads table rows from a SQLite database file without the platform database library. The
 * constructor loads the whole file and checks the header's page size and text encoding;
 * collectPages walks a table B-tree to its leaf cells, readPayload assembles each cell's record
 * bytes including overflow pages, and parseRecord turns fields into strings. getTableRows applies
 * these to the schema table rooted at page 1 and caches the result, which findFavoritesColumns and
 * readFavorites use to locate and decode the favorites table.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * 最小只读 SQLite 解析：全文件读入内存，遍历 B 树页，手工解析行记录。
 */
public final class SqliteTableReader {
    /**
     * Holds the entire file; every offset used below is an index into this array.
     */
    public final byte[] data;
    public final int pageSize, usableSize, textEncoding;
    /**
     * List of five-field String arrays, null until getTableRows first runs.
     */
    public ArrayList<String[]> tableCache;

    public SqliteTableReader(File f) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            long len = raf.length();
            // Files under 512 bytes or over 32 MiB are rejected before allocating, which also
            // keeps the int cast in range.
            if (len < 512 || len > 32 * 1024 * 1024) throw new IOException("bad size " + len);
            data = new byte[(int) len];
            raf.readFully(data);
        } finally { raf.close(); }
        int ps = readUint16(16);
        // ps & (ps - 1) is zero only for powers of two: 4096 & 4095 = 0 passes, while 3000 & 2999
        // = 2992 is rejected.
        if (ps != 1 && (ps < 512 || ps > 32768 || (ps & (ps - 1)) != 0))
            throw new IOException("bad page size " + ps);
        pageSize = ps == 1 ? 65536 : ps;       // SQLite 3：65536 编码=1
        usableSize = pageSize;                  // 页尾保留区按 0 处理
        int enc = readUint32(56);
        textEncoding = (enc >= 1 && enc <= 3) ? enc : 1;   // 1=UTF-8,2=UTF-16LE,3=UTF-16BE
    }

    /**
     * Big-endian unsigned 16-bit value: bytes 0x10 0x00 give 4096.
     */
    public int readUint16(int off) { return ((data[off] & 0xff) << 8) | (data[off + 1] & 0xff); }
    /**
     * Values with the top bit set come out as negative ints.
     */
    public int readUint32(int off) {
        return ((data[off] & 0xff) << 24) | ((data[off + 1] & 0xff) << 16)
                | ((data[off + 2] & 0xff) << 8) | (data[off + 3] & 0xff);
    }

    private int pageOffset(int pn) {
        // Page numbers are 1-based: with 4096-byte pages, page 3 starts at 8192. Numbers past the
        // last whole page throw.
        if (pn < 1 || pn > data.length / pageSize) throw new IllegalStateException("bad page " + pn);
        return (pn - 1) * pageSize;
    }

    public static long readBigEndian(byte[] d, int off, int n) {
        // Starting from -1 keeps the high bits set after the shifts: bytes FF FE with n=2 give -1,
        // then -2.
        boolean neg = (d[off] & 0x80) != 0; long v = neg ? -1L : 0;   // 负数符号扩展
        for (int i = 0; i < n; i++) v = (v << 8) | (d[off + i] & 0xff);
        return v;
    }

    /** 可变长整型，最多 9 字节，高位优先，bit7=续标志 */
    public static long readVarint(byte[] d, int off, int[] out) {
        // Each byte adds 7 bits: 0x81 0x00 gives (1 << 7) | 0 = 128 with out[0] = 2.
        long v = 0;
        for (int i = 0; i < 9; i++) {
            int b = d[off + i] & 0xff;
            v = (v << 7) | (b & 0x7f);
            if ((b & 0x80) == 0) { out[0] = i + 1; return v; }
        }
        // After nine bytes the length reported is 9 whatever the last byte's top bit.
        out[0] = 9; return v;
    }

    /** 收集某表 B 树所有叶子单元格的文件偏移 */
    public void collectPages(int pn, ArrayList<Integer> cellOffsets) {
        // Indexed by page number; reaching any page a second time throws instead of looping.
        boolean[] seen = new boolean[data.length / pageSize + 1];
        ArrayDeque<Integer> pending = new ArrayDeque<>();
        // An explicit stack replaces recursion; children are pushed last-first, so leaf cells come
        // out in B-tree order.
        pending.push(pn);
        while (!pending.isEmpty()) {
            int p = pending.pop();
            int base = pageOffset(p);
            if (seen[p]) throw new IllegalStateException("page loop " + p);
            seen[p] = true;
            int hdr = (p == 1) ? 100 : base;        // 第 1 页前有 100 字节文件头
            int type = data[hdr] & 0xff;
            // Byte 0 of the page header is the page type and bytes 3-4 the cell count; leaf
            // headers are 8 bytes, interior headers 12 with the right-most child at offset 8.
            // Pages of other types add nothing.
            int cells = readUint16(hdr + 3);
            if (type == 0x0D) {                     // 表叶子页：记下各单元格的文件偏移
                int cp = hdr + 8;
                if (cp + cells * 2 > base + pageSize) throw new IllegalStateException("bad cell count " + cells);
                for (int i = 0; i < cells; i++) {
                    int so = readUint16(cp + i * 2);
                    // Cell offsets count from the page start, which on page 1 includes the
                    // 100-byte file header, so base + so is right there too.
                    if (so >= pageSize) throw new IllegalStateException("bad cell offset " + so);
                    cellOffsets.add(base + so);
                }
            } else if (type == 0x05) {              // 表内部页：依次处理各子页，最后是最右子页
                int cp = hdr + 12;
                if (cp + cells * 2 > base + pageSize) throw new IllegalStateException("bad cell count " + cells);
                // Pushed first so it pops after every left child.
                pending.push(readUint32(hdr + 8));
                for (int i = cells - 1; i >= 0; i--) {
                    int so = readUint16(cp + i * 2);
                    // Leaves room for the 4-byte child page number at the start of the cell; the
                    // rowid key after it is not read.
                    if (so >= pageSize - 4) throw new IllegalStateException("bad cell offset " + so);
                    pending.push(readUint32(base + so));
                }
            }
        }
    }

    /** 读 sqlite_schema 全部行（每行 5 个字段），结果缓存 */
    public List<String[]> getTableRows() {
        // Only the first call walks page 1; later calls return the same list object.
        if (tableCache == null) {
            ArrayList<Integer> leaves = new ArrayList<>();
            collectPages(1, leaves);
            tableCache = new ArrayList<>(leaves.size());
            for (int i = 0; i < leaves.size(); i++) {
                int[] lp = new int[1];
                // The schema row's rowid lands in lp and is not used.
                byte[] pay = readPayload(leaves.get(i), lp);
                // Schema rows hold type, name, tbl_name, rootpage and sql, in that order.
                tableCache.add(parseRecord(5, pay));
            }
        }
        return tableCache;
    }

    /** 读取单元格的 payload，溢出部分沿溢出页链拼接；rowid 写入 rowid[0] */
    public byte[] readPayload(int filePos, int[] rowid) {
        int[] vi = new int[1];
        // A leaf cell starts with the payload length varint, then the rowid varint.
        long rawLen = readVarint(data, filePos, vi);
        if (rawLen < 0 || rawLen > data.length) throw new IllegalStateException("bad payload length " + rawLen);
        int payloadLen = (int) rawLen;
        int off = filePos + vi[0];
        // The rowid is truncated to an int.
        rowid[0] = (int) readVarint(data, off, vi);
        off += vi[0];
        byte[] payload = new byte[payloadLen];
        // Payloads up to U-35 bytes sit wholly in the cell: 4061 bytes for U = 4096.
        int maxLocal = usableSize - 35;
        if (payloadLen <= maxLocal) {
            System.arraycopy(data, off, payload, 0, payloadLen);
        } else {
            // For U = 4096, minLocal = 4084 * 32 / 255 - 23 = 489; a 5000-byte payload keeps 489 +
            // (4511 % 4092) = 908 bytes locally and puts the remaining 4092 on one overflow page.
            int minLocal = ((usableSize - 12) * 32 / 255) - 23;
            int localLen = minLocal + (payloadLen - minLocal) % (usableSize - 4);
            if (localLen > maxLocal) localLen = minLocal;
            System.arraycopy(data, off, payload, 0, localLen);
            // The 4-byte number of the first overflow page follows the local bytes.
            int next = readUint32(off + localLen);
            int copied = localLen;
            while (next > 0 && copied < payloadLen) {
                int opageOff = pageOffset(next);
                // Each overflow page holds a 4-byte next-page number and up to U-4 bytes of
                // payload; the loop stops at page 0 or once the length is reached.
                int chunk = Math.min(usableSize - 4, payloadLen - copied);
                next = readUint32(opageOff);
                System.arraycopy(data, opageOff + 4, payload, copied, chunk);
                copied += chunk;
            }
        }
        return payload;
    }

    /** 把 payload 解析成 num 个字段的字符串 */
    public String[] parseRecord(int num, byte[] pay) {
        int[] vi = new int[1];
        // The record header begins with its own byte length; serial types fill the rest of it, and
        // field data starts right after it at hEnd.
        int hEnd = (int) readVarint(pay, 0, vi);
        int hPos = vi[0];
        int ds = hEnd;
        String[] out = new String[num];
        // Stops at num fields or at the header's end, so absent trailing fields stay null.
        for (int i = 0; i < num && hPos < hEnd; i++) {
            int t = (int) readVarint(pay, hPos, vi); hPos += vi[0];
            int len;
            switch (t) {
                case 0:  len = 0; out[i] = null; break;     // NULL
                case 1:  case 2: case 3: case 4: case 5: case 6: {
                    // Integer types 1-4 take that many bytes; 5 takes 6 and 6 takes 8.
                    len = t;
                    if (t == 5) len = 6;
                    else if (t == 6) len = 8;
                    out[i] = Long.toString(readBigEndian(pay, ds, len));
                    break;
                }
                case 7: {
                    len = 8;
                    out[i] = Double.toString(Double.longBitsToDouble(readBigEndian(pay, ds, 8)));
                    break;
                }
                case 8:
                    // Types 8 and 9 are the constants 0 and 1 and take no data bytes.
                    len = 0; out[i] = "0"; break;
                case 9:
                    len = 0; out[i] = "1"; break;
                default: {   // 文本（奇数）/BLOB（偶数），长度 = (类型-12)/2
                    // Type 19 gives (19 - 12) / 2 = 3 bytes; BLOBs are decoded as text as well.
                    len = (t - 12) / 2;
                    if (len > 0 && (ds < 0 || len > pay.length - ds))
                        throw new IllegalStateException("bad field length " + len);
                    String s = "";
                    if (len > 0) {
                        try {
                            if (textEncoding == 2) s = new String(pay, ds, len, "UTF-16LE");
                            else if (textEncoding == 3) s = new String(pay, ds, len, "UTF-16BE");
                            else s = new String(pay, ds, len, "UTF-8");
                        } catch (Exception ignored) {}
                    }
                    out[i] = s;
                    break;
                }
            }
            // Advancing by each field's length puts ds at the next field's data.
            ds += len;
        }
        return out;
    }

    /**
     * 从 sqlite_schema 中 favorites 表的建表语句解析列名；没有该表时返回 null。
     */
    public String[] findFavoritesColumns() {
        List<String[]> rows = getTableRows();
        for (String[] r : rows) {
            if (!"table".equals(r[0]) || !"favorites".equals(r[1])) continue;
            String sql = r[4];
            if (sql == null) continue;
            // The column list lies between the first '(' and the last ')'.
            int lp = sql.indexOf('('), rp = sql.lastIndexOf(')');
            String[] out;
            if (lp < 0 || rp <= lp) { out = new String[0]; }
            else {
                ArrayList<String> cols = new ArrayList<>();
                int depth = 0; int start = lp + 1;
                // Treating rp as a final comma emits the last definition; depth keeps commas
                // inside parentheses from splitting, so "favorites(_id INTEGER, title TEXT,
                // PRIMARY KEY(_id))" gives ["_id", "title"].
                for (int i = lp + 1; i <= rp; i++) {
                    char c = i == rp ? ',' : sql.charAt(i);
                    if (c == '(') depth++;
                    else if (c == ')') depth--;
                    else if (c == ',' && depth == 0) {
                        String def = sql.substring(start, i).trim();
                        start = i + 1;
                        if (def.isEmpty()) continue;
                        int e = 0;
                        while (e < def.length() && def.charAt(e) != ' ' && def.charAt(e) != '\t') e++;
                        String name = def.substring(0, e).replace("`","").replace("\"","").replace("[","").replace("]","");
                        if (name.length() <= 0) continue;
                        if (name.equalsIgnoreCase("PRIMARY") || name.equalsIgnoreCase("UNIQUE")
                                || name.equalsIgnoreCase("CONSTRAINT") || name.equalsIgnoreCase("FOREIGN")) continue;
                        cols.add(name);
                    }
                }
                out = cols.toArray(new String[0]);
            }
            // The first matching schema row decides; a statement without parentheses yields an
            // empty array rather than null.
            return out;
        }
        return null;
    }

    /** 读 favorites 表全部行；_id 字段为空时用 rowid 回填 */
    public ArrayList<String[]> readFavorites() {
        String[] cols = findFavoritesColumns();
        if (cols == null) return null;                      // null = 没有该表
        int root = 0;
        for (String[] r : getTableRows())
            if ("table".equals(r[0]) && "favorites".equals(r[1])) { root = Integer.parseInt(r[3]); }
        // A missing or non-positive root page is reported like a missing table.
        if (root <= 0) return null;
        ArrayList<Integer> leaves = new ArrayList<>();
        collectPages(root, leaves);
        ArrayList<String[]> rows = new ArrayList<>(leaves.size());
        int[] vi = new int[1];
        for (int i = 0; i < leaves.size(); i++) {
            // vi receives each row's rowid and is reused for every row.
            byte[] pay = readPayload(leaves.get(i), vi);
            // Fields are matched to column names by position.
            String[] f = parseRecord(cols.length, pay);
            for (int j = 0; j < f.length; j++)               // _id 字段为空时取该行 rowid
                if (f[j] == null && "_id".equalsIgnoreCase(cols[j])) f[j] = Long.toString(vi[0]);
            rows.add(f);
        }
        return rows;
    }
}
