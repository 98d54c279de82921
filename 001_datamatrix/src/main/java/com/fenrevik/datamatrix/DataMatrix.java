/*
 * Turns the code string into an ECC200 DataMatrix and draws it. symbol() picks a format,
 * codewords() and encode() turn the bytes into data codewords, and matrix() adds Reed-Solomon
 * check codewords, interleaves the blocks and places the result with place(), utah() and bits().
 * darkModules() scales that module grid to pixels, applies margins and rotation, and sets pWidth
 * and pHeight along the way. paint, createSVG and createEPS each call it first and then emit the
 * same squares, so the public fields are read afresh on every call and pWidth and pHeight are only
 * current after one of them.
 */
package com.fenrevik.datamatrix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DataMatrix (ECC200, ISO/IEC 16022) barcode as an AWT component.
 * Set the public fields, then paint it into a Graphics, or take it as SVG or EPS text.
 */
public class DataMatrix extends Canvas {
    /**
     * Values for the encoding field; the first four double as the mode numbers that codewords()
     * loops over from E_ASCII to E_BASE256, so their order matters, and E_AUTO tries all four.
     */
    public static final int E_ASCII = 0;
    public static final int E_C40 = 1;
    public static final int E_TEXT = 2;
    public static final int E_BASE256 = 3;
    public static final int E_AUTO = 4;

    // rows, columns, rows and columns of one data region, data codewords, error correction codewords, blocks
    private static final int[][] SYMBOLS = {
        {10, 10, 8, 8, 3, 5, 1}, {12, 12, 10, 10, 5, 7, 1}, {14, 14, 12, 12, 8, 10, 1},
        {16, 16, 14, 14, 12, 12, 1}, {18, 18, 16, 16, 18, 14, 1}, {20, 20, 18, 18, 22, 18, 1},
        {22, 22, 20, 20, 30, 20, 1}, {24, 24, 22, 22, 36, 24, 1}, {26, 26, 24, 24, 44, 28, 1},
        {32, 32, 14, 14, 62, 36, 1}, {36, 36, 16, 16, 86, 42, 1}, {40, 40, 18, 18, 114, 48, 1},
        {44, 44, 20, 20, 144, 56, 1}, {48, 48, 22, 22, 174, 68, 1}, {52, 52, 24, 24, 204, 84, 2},
        {64, 64, 14, 14, 280, 112, 2}, {72, 72, 16, 16, 368, 144, 4}, {80, 80, 18, 18, 456, 192, 4},
        {88, 88, 20, 20, 576, 224, 4}, {96, 96, 22, 22, 696, 272, 4}, {104, 104, 24, 24, 816, 336, 6},
        {120, 120, 18, 18, 1050, 408, 6}, {132, 132, 20, 20, 1304, 496, 8}, {144, 144, 22, 22, 1558, 620, 10},
        {8, 18, 6, 16, 5, 7, 1}, {8, 32, 6, 14, 10, 11, 1}, {12, 26, 10, 24, 16, 14, 1},
        {12, 36, 10, 16, 22, 18, 1}, {16, 36, 14, 16, 32, 24, 1}, {16, 48, 14, 22, 49, 28, 1}
    };

    // GF(256) with the polynomial 301
    private static final int[] EXP = new int[255];
    private static final int[] LOG = new int[256];

    static {
        // Builds the antilog and log tables by doubling and reducing with 301 once past 8 bits:
        // 128 doubles to 256, and 256 ^ 301 = 45; LOG[0] is never set, so mul() has to guard zero.
        for (int i = 0, x = 1; i < 255; i++, x = x < 128 ? x << 1 : (x << 1) ^ 301) {
            EXP[i] = x;
            LOG[x] = i;
        }
    }

    /** the data to encode */
    public String code = "";
    /**
     * One of E_ASCII to E_AUTO; codewords() tries only the mode equal to it, or every mode for
     * E_AUTO.
     */
    public int encoding = E_ASCII;
    /** -1 for none, else 0 to 29: the squares 10x10 to 144x144, then 8x18, 8x32, 12x26, 12x36, 16x36, 16x48 */
    public int preferredFormat = -1;
    /** ~dNNN stands for the character of decimal code NNN */
    public boolean processTilde = false;
    /** 0, 90, 180 or 270 degrees clockwise */
    public int rotate = 0;
    /** module size in cm */
    public double X = 0.1;
    /** quiet zone in cm, where leftMarginCM or topMarginCM is below 0 */
    public double marginCM = 0.3;
    public double leftMarginCM = -1;
    public double topMarginCM = -1;
    /** pixels per cm */
    public int resolution = 38;
    /**
     * When true, paint() resizes the component to pWidth by pHeight before filling it.
     */
    public boolean autoSize = true;
    /** painted size in pixels, quiet zone included */
    public int pWidth = 0;
    public int pHeight = 0;

    public DataMatrix() {
        setForeground(Color.black);
        setBackground(Color.white);
    }

    public void setPixelsPerCM(int pixels) {
        resolution = pixels;
    }

    public void setLeftMarginCM(double margin) {
        leftMarginCM = margin;
    }

    public void setTopMarginCM(double margin) {
        topMarginCM = margin;
    }

    /**
     * Computes the modules first so pWidth and pHeight are current before setSize; the background
     * fills the component's actual size, which may differ from the symbol's when autoSize is off.
     */
    public void paint(Graphics g) {
        List<Rectangle> dark = darkModules();
        if (autoSize) {
            setSize(pWidth, pHeight);
        }
        // A null background leaves whatever the Graphics already held, and a null foreground
        // paints black.
        if (getBackground() != null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        g.setColor(getForeground() != null ? getForeground() : Color.black);
        for (Rectangle r : dark) {
            g.fillRect(r.x, r.y, r.width, r.height);
        }
    }

    /**
     * One path holds every module as its own closed square subpath, so the output has at most two
     * filled shapes, all sized in the pixels computed by darkModules().
     */
    public String createSVG() {
        List<Rectangle> dark = darkModules();
        StringBuilder svg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(pWidth)
                .append("\" height=\"").append(pHeight).append("\">\n");
        if (getBackground() != null) {
            svg.append("<rect width=\"").append(pWidth).append("\" height=\"").append(pHeight)
                    .append("\" fill=\"").append(hex(getBackground())).append("\"/>\n");
        }
        svg.append("<path fill=\"").append(hex(getForeground())).append("\" d=\"");
        for (Rectangle r : dark) {
            svg.append("M").append(r.x).append(" ").append(r.y).append("h").append(r.width)
                    .append("v").append(r.height).append("h-").append(r.width).append("z");
        }
        return svg.append("\"/>\n</svg>\n").toString();
    }

    public String createEPS() {
        List<Rectangle> dark = darkModules();
        StringBuilder eps = new StringBuilder("%!PS-Adobe-3.0 EPSF-3.0\n");
        // The bounding box uses the pixel size directly as PostScript points.
        eps.append("%%BoundingBox: 0 0 ").append(pWidth).append(" ").append(pHeight).append("\n%%EndComments\n");
        if (getBackground() != null) {
            eps.append(rgb(getBackground())).append("0 0 ").append(pWidth).append(" ").append(pHeight).append(" rectfill\n");
        }
        eps.append(rgb(getForeground()));
        for (Rectangle r : dark) {
            // PostScript's origin is bottom left, so each square's y is flipped: a module at y 11
            // of height 4 in a 62-high image lands at 62 - 11 - 4 = 47.
            eps.append(r.x).append(" ").append(pHeight - r.y - r.height).append(" ")
                    .append(r.width).append(" ").append(r.height).append(" rectfill\n");
        }
        return eps.append("showpage\n%%EOF\n").toString();
    }

    private static String hex(Color c) {
        // A null colour gives #000000, and the mask drops alpha, so white becomes #ffffff.
        return String.format("#%06x", c == null ? 0 : c.getRGB() & 0xFFFFFF);
    }

    private static String rgb(Color c) {
        c = c == null ? Color.black : c;
        // Each channel as a fraction from 0 to 1, so 255 gives 1.0.
        return c.getRed() / 255.0 + " " + c.getGreen() / 255.0 + " " + c.getBlue() / 255.0 + " setrgbcolor\n";
    }

    // Works out pWidth and pHeight, and returns the dark modules as squares in painted coordinates.
    private List<Rectangle> darkModules() {
        boolean[][] symbol = symbol();
        // Pixels per module, rounded and at least 1: the defaults of 0.1 cm at 38 px/cm give 3.8,
        // so 4.
        int m = Math.max(1, (int) Math.round(X * resolution));
        // Margins are truncated rather than rounded: 0.3 cm at 38 px/cm is 11.4, so 11.
        int left = (int) ((leftMarginCM >= 0 ? leftMarginCM : marginCM) * resolution);
        int top = (int) ((topMarginCM >= 0 ? topMarginCM : marginCM) * resolution);
        // A null symbol, where nothing fits, leaves only the margins, so the image is background
        // alone.
        int rows = symbol == null ? 0 : symbol.length;
        int cols = symbol == null ? 0 : symbol[0].length;
        // The left margin is repeated on the right and the top margin at the bottom: a 10x10
        // symbol with the defaults is 10 * 4 + 2 * 11 = 62 pixels wide.
        int w = cols * m + 2 * left;
        int h = rows * m + 2 * top;
        // Quarter turns swap the painted width and height.
        boolean turned = rotate == 90 || rotate == 270;
        pWidth = turned ? h : w;
        pHeight = turned ? w : h;

        List<Rectangle> dark = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (!symbol[r][c]) {
                    continue;
                }
                int x = left + c * m;
                int y = top + r * m;
                // Turns each square's top-left corner clockwise inside the unturned w by h box: at
                // 90 degrees (x, y) goes to (h - y - m, x), so the symbol's bottom row ends up at
                // the left.
                switch (rotate) {
                    case 90 -> dark.add(new Rectangle(h - y - m, x, m, m));
                    case 180 -> dark.add(new Rectangle(w - x - m, h - y - m, m, m));
                    case 270 -> dark.add(new Rectangle(y, w - x - m, m, m));
                    default -> dark.add(new Rectangle(x, y, m, m));
                }
            }
        }
        return dark;
    }

    // The preferred format when the data fits it, else the smallest square that holds it; null where none does.
    private boolean[][] symbol() {
        String data = code;
        if (processTilde) {
            // Each ~d followed by exactly three digits becomes the character of that decimal code,
            // so ~d066 becomes B, while ~d9 stays as written; quoteReplacement keeps a produced $
            // or backslash literal.
            data = Pattern.compile("~d(\\d{3})").matcher(data).replaceAll(
                    t -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(t.group(1)))));
        }
        byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
        // Index -1 tries preferredFormat first, then the 24 squares in size order, so the
        // rectangular formats are reached only as the preference.
        for (int i = -1; i < 24; i++) {
            int f = i < 0 ? preferredFormat : i;
            if (f < 0 || f >= SYMBOLS.length) {
                continue;
            }
            // Column 4 is the data capacity, and codewords() returns null when the data does not
            // fit it.
            int[] codewords = codewords(bytes, SYMBOLS[f][4]);
            if (codewords != null) {
                return matrix(SYMBOLS[f], codewords);
            }
        }
        return null;
    }

    // The data codewords in the mode asked for (the shortest of all for E_AUTO), padded to the capacity.
    private int[] codewords(byte[] data, int capacity) {
        List<Integer> best = null;
        for (int mode = E_ASCII; mode <= E_BASE256; mode++) {
            if (encoding == mode || encoding == E_AUTO) {
                List<Integer> cw = encode(mode, data, capacity);
                // Strict less-than keeps the earlier mode on a tie, so ASCII wins over an equally
                // long C40, Text or Base256.
                if (cw.size() <= capacity && (best == null || cw.size() < best.size())) {
                    best = cw;
                }
            }
        }
        if (best == null) {
            return null;
        }
        // The first pad is plain 129; the ones after it are randomised by their 1-based position.
        if (best.size() < capacity) {
            best.add(129);
        }
        while (best.size() < capacity) {
            // At position 4, 149 * 4 % 253 = 90, so the pad is 129 + 90 + 1 = 220; results above
            // 254 wrap by subtracting 254.
            int pad = 129 + (149 * (best.size() + 1)) % 253 + 1;
            best.add(pad <= 254 ? pad : pad - 254);
        }
        return best.stream().mapToInt(Integer::intValue).toArray();
    }

    private static List<Integer> encode(int mode, byte[] data, int capacity) {
        List<Integer> cw = new ArrayList<>();
        if (mode == E_ASCII) {
            ascii(data, 0, cw);
        } else if (mode == E_BASE256 && data.length > 0) {
            // The latch is followed by the length, in one codeword below 250 or in two above 249:
            // 300 bytes give 250 and 50.
            cw.add(231);
            if (data.length > 249) {
                cw.add(data.length / 250 + 249);
            }
            cw.add(data.length % 250);
            for (byte b : data) {
                cw.add(b & 0xFF);
            }
            // 255-state randomising of all but the latch, by 1-based position
            for (int i = 1; i < cw.size(); i++) {
                // The position is i + 1: for i = 1, 149 * 2 % 255 = 43, so a value of 10 becomes
                // 10 + 43 + 1 = 54; sums above 255 wrap by 256.
                int r = cw.get(i) + (149 * (i + 1)) % 255 + 1;
                cw.set(i, r <= 255 ? r : r - 256);
            }
        } else if (mode == E_C40 || mode == E_TEXT) {
            List<Integer> values = new ArrayList<>();
            // ends[i] is how many values the first i characters produce, so whole characters can
            // be backed off below.
            int[] ends = new int[data.length + 1];
            for (int i = 0; i < data.length; i++) {
                c40Values(data[i] & 0xFF, mode == E_TEXT, values);
                ends[i + 1] = values.size();
            }
            // A lone value left at the end goes back to ASCII with the characters after it.
            int n = data.length;
            // Backs off whole characters until the count is not one past a multiple of three;
            // ends[0] is 0, so this stops at no characters at the latest, and a remainder of two
            // is padded below.
            while (ends[n] % 3 == 1) {
                n--;
            }
            values = new ArrayList<>(values.subList(0, ends[n]));
            // Two zeros complete a last triplet that has only two values, and they are never read
            // when the count is a multiple of three.
            values.addAll(List.of(0, 0));
            cw.add(mode == E_TEXT ? 239 : 230);
            for (int k = 0; k < ends[n]; k += 3) {
                // Three values v1, v2 and v3 pack as 1600 * v1 + 40 * v2 + v3 + 1 into two
                // codewords: C40 "AB" gives 14, 15 and 0, so 23001, which is 89 and 217.
                int v = 1600 * values.get(k) + 40 * values.get(k + 1) + values.get(k + 2) + 1;
                cw.add(v / 256);
                cw.add(v % 256);
            }
            List<Integer> rest = new ArrayList<>();
            ascii(data, n, rest);
            // Unlatch unless the symbol is full, or one ASCII codeword fills its last place.
            if (!(rest.isEmpty() && cw.size() == capacity) && !(rest.size() == 1 && cw.size() + 1 == capacity)) {
                cw.add(254);
            }
            cw.addAll(rest);
        }
        return cw;
    }

    private static void ascii(byte[] data, int from, List<Integer> cw) {
        for (int i = from; i < data.length; i++) {
            int c = data[i] & 0xFF;
            // A digit followed by another digit packs the pair into one codeword: "12" gives 130 +
            // 12 = 142.
            if (isDigit(c) && i + 1 < data.length && isDigit(data[i + 1])) {
                cw.add(130 + (c - '0') * 10 + data[++i] - '0');
            } else if (c > 127) {
                cw.add(235);
                cw.add(c - 127);
            } else {
                // Any other byte is its code plus one, so 'A' (65) gives 66.
                cw.add(c + 1);
            }
        }
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    // C40 and Text values of one character, with the shift sets and the upper shift.
    private static void c40Values(int c, boolean text, List<Integer> values) {
        // Bytes above 127 are prefixed with the values 1 and 30, the upper shift, and then encoded
        // as c - 128.
        if (c > 127) {
            values.add(1);
            values.add(30);
            c -= 128;
        }
        if (c == ' ') {
            values.add(3);
        } else if (isDigit(c)) {
            // Digits map to 4 to 13 in both sets: '0' (48) gives 4.
            values.add(c - 44);
        } else if (c >= 'A' && c <= 'Z') {
            // The letter cases swap between the sets: C40 has capitals in the basic set, so 'A'
            // gives 14, and lowercase behind shift value 2; Text has it the other way round.
            values.addAll(text ? List.of(2, c - 64) : List.of(c - 51));
        } else if (c >= 'a' && c <= 'z') {
            values.addAll(text ? List.of(c - 83) : List.of(2, c - 96));
        } else if (c < 32) {
            // Control codes below 32 go behind shift value 0 as themselves; the punctuation ranges
            // below go behind shift value 1 with their own offsets, so '!' gives 1, 0 and ':'
            // gives 1, 15.
            values.addAll(List.of(0, c));
        } else if (c < 48) {
            values.addAll(List.of(1, c - 33));
        } else if (c < 65) {
            values.addAll(List.of(1, c - 43));
        } else if (c < 96) {
            values.addAll(List.of(1, c - 69));
        } else {
            values.addAll(List.of(2, c - 96));
        }
    }

    // Error correction, interleaving and module placement: the symbol's modules, true for dark.
    private static boolean[][] matrix(int[] s, int[] data) {
        int blocks = s[6];
        int total = s[4] + s[5];
        int[][] streams = new int[blocks][];
        for (int b = 0; b < blocks; b++) {
            // Splits the data codewords as evenly as possible, with earlier blocks taking the
            // extra one: 1558 over 10 blocks gives 156 to blocks 0 to 7 and 155 to blocks 8 and 9;
            // codeword i of block b is data[b + i * blocks].
            int size = (s[4] - b + blocks - 1) / blocks;
            int[] blockData = new int[size];
            for (int i = 0; i < size; i++) {
                blockData[i] = data[b + i * blocks];
            }
            // Each block gets an equal share of check codewords: 620 / 10 = 62.
            int[] ecc = ecc(blockData, s[5] / blocks);
            streams[b] = new int[size + ecc.length];
            System.arraycopy(blockData, 0, streams[b], 0, size);
            System.arraycopy(ecc, 0, streams[b], size, ecc.length);
        }
        // Every codeword, data and error correction alike, goes round the blocks in turn.
        int[] all = new int[total];
        int[] next = new int[blocks];
        for (int p = 0; p < total; p++) {
            all[p] = streams[p % blocks][next[p % blocks]++];
        }

        int regionRows = s[2];
        int regionCols = s[3];
        // The mapping matrix is the symbol without the border of each region: 32x32 with 14x14
        // regions has 2 regions of 14 each way, so it is 28x28.
        int[][] grid = place(all, s[0] / (regionRows + 2) * regionRows, s[1] / (regionCols + 2) * regionCols);
        boolean[][] modules = new boolean[s[0]][s[1]];
        for (int r = 0; r < s[0]; r++) {
            for (int c = 0; c < s[1]; c++) {
                // Position inside one region together with its two-module border.
                int y = r % (regionRows + 2);
                int x = c % (regionCols + 2);
                // The left column and bottom row of every region are solid; the top row is dark at
                // even x and the right column is dark at odd y.
                if (x == 0 || y == regionRows + 1) {
                    modules[r][c] = true;
                } else if (y == 0) {
                    modules[r][c] = x % 2 == 0;
                } else if (x == regionCols + 1) {
                    modules[r][c] = y % 2 == 1;
                } else {
                    // Interior modules come from the mapping matrix after skipping the border
                    // modules of the earlier regions; only 2 is dark, so places left at 0 stay
                    // light.
                    modules[r][c] = grid[r / (regionRows + 2) * regionRows + y - 1][c / (regionCols + 2) * regionCols + x - 1] == 2;
                }
            }
        }
        return modules;
    }

    // Reed-Solomon check codewords of one block, generator roots 2^1 to 2^n.
    private static int[] ecc(int[] data, int n) {
        // Builds the generator as the product of (x + 2^i) for i = 1 to n, with the highest
        // coefficient first in g[0], which stays 1; addition in GF(256) is XOR.
        int[] g = {1};
        for (int i = 1; i <= n; i++) {
            int[] next = new int[g.length + 1];
            for (int j = 0; j < next.length; j++) {
                next[j] = (j < g.length ? g[j] : 0) ^ (j > 0 ? mul(g[j - 1], EXP[i]) : 0);
            }
            g = next;
        }
        int[] r = new int[n];
        // Long division by the generator in shift-register form: each data codeword is XORed with
        // the leading remainder term, and that factor times the generator's lower coefficients is
        // folded into the shifted remainder, which ends as the n check codewords, highest first.
        for (int d : data) {
            int f = d ^ r[0];
            for (int k = 0; k < n; k++) {
                r[k] = (k + 1 < n ? r[k + 1] : 0) ^ mul(f, g[k + 1]);
            }
        }
        return r;
    }

    private static int mul(int a, int b) {
        // Zero has no logarithm, hence the guard; otherwise the logs add modulo 255, so 2 * 128
        // gives EXP[1 + 7] = 45.
        return a == 0 || b == 0 ? 0 : EXP[(LOG[a] + LOG[b]) % 255];
    }

    // Standard placement of the codewords in the mapping matrix: 0 unused, 1 light, 2 dark.
    private static int[][] place(int[] cw, int nrow, int ncol) {
        int[][] grid = new int[nrow][ncol];
        int c = 0;
        // The sweep starts at row 4, column 0 and zigzags diagonally, up-right and then down-left,
        // two rows and columns per codeword; the corner cases fire at fixed sweep positions that
        // depend on the matrix size modulo 4 or 8, and c counts the codewords used.
        int row = 4;
        int col = 0;
        do {
            if (row == nrow && col == 0) {
                bits(grid, cw[c++], nrow - 1, 0, nrow - 1, 1, nrow - 1, 2, 0, ncol - 2, 0, ncol - 1, 1, ncol - 1, 2, ncol - 1, 3, ncol - 1);
            }
            if (row == nrow - 2 && col == 0 && ncol % 4 != 0) {
                bits(grid, cw[c++], nrow - 3, 0, nrow - 2, 0, nrow - 1, 0, 0, ncol - 4, 0, ncol - 3, 0, ncol - 2, 0, ncol - 1, 1, ncol - 1);
            }
            if (row == nrow - 2 && col == 0 && ncol % 8 == 4) {
                bits(grid, cw[c++], nrow - 3, 0, nrow - 2, 0, nrow - 1, 0, 0, ncol - 2, 0, ncol - 1, 1, ncol - 1, 2, ncol - 1, 3, ncol - 1);
            }
            if (row == nrow + 4 && col == 2 && ncol % 8 == 0) {
                bits(grid, cw[c++], nrow - 1, 0, nrow - 1, ncol - 1, 0, ncol - 3, 0, ncol - 2, 0, ncol - 1, 1, ncol - 3, 1, ncol - 2, 1, ncol - 1);
            }
            do {
                // A codeword is placed only where its anchor lies inside the matrix and is still
                // unused.
                if (row < nrow && col >= 0 && grid[row][col] == 0) {
                    utah(grid, cw[c++], row, col);
                }
                row -= 2;
                col += 2;
            } while (row >= 0 && col < ncol);
            row += 1;
            col += 3;
            do {
                if (row >= 0 && col < ncol && grid[row][col] == 0) {
                    utah(grid, cw[c++], row, col);
                }
                row += 2;
                col -= 2;
            } while (row < nrow && col >= 0);
            row += 3;
            col += 1;
        } while (row < nrow || col < ncol);
        // When the sweep leaves the bottom-right corner unused, that cell and the one diagonally
        // up-left of it are set dark.
        if (grid[nrow - 1][ncol - 1] == 0) {
            grid[nrow - 1][ncol - 1] = 2;
            grid[nrow - 2][ncol - 2] = 2;
        }
        return grid;
    }

    private static void utah(int[][] grid, int cw, int row, int col) {
        // Eight cells in an L-shaped layout anchored at (row, col), with the most significant bit
        // at the upper left.
        bits(grid, cw, row - 2, col - 2, row - 2, col - 1, row - 1, col - 2, row - 1, col - 1,
                row - 1, col, row, col - 2, row, col - 1, row, col);
    }

    // The eight bits of one codeword, most significant first, at the (row, column) pairs given.
    private static void bits(int[][] grid, int cw, int... at) {
        int nrow = grid.length;
        int ncol = grid[0].length;
        for (int bit = 0; bit < 8; bit++) {
            int row = at[2 * bit];
            int col = at[2 * bit + 1];
            // Positions off the top wrap to the bottom with a column shift of 4 - ((nrow + 4) %
            // 8), and positions off the left wrap to the right with the matching row shift; both
            // can apply to one position.
            if (row < 0) {
                row += nrow;
                col += 4 - ((nrow + 4) % 8);
            }
            if (col < 0) {
                col += ncol;
                row += 4 - ((ncol + 4) % 8);
            }
            // Stores 1 for a 0 bit and 2 for a 1 bit, so 0 keeps meaning unused for the sweep.
            grid[row][col] = (cw >> (7 - bit) & 1) + 1;
        }
    }
}
