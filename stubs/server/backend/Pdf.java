package backend;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;

/**
 * Stand-in backend for tests and runs: writes small one-page PDFs (the receipts) from lines of
 * text. The text is laid out with a TrueType font of this machine (DejaVu Sans or another with
 * Arabic letters), shaped and ordered by the JDK, and the font is embedded, so Arabic receipts read
 * right. Without such a font it falls back to the PDF's built-in Helvetica (Latin text only).
 */
public class Pdf {
    private static final String[] FONT_FILES = {
            "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
            "/usr/share/fonts/dejavu/DejaVuSans.ttf",
            "/usr/share/fonts/TTF/DejaVuSans.ttf",
            "/usr/share/fonts/truetype/noto/NotoSansArabic-Regular.ttf",
            "/usr/share/fonts/truetype/freefont/FreeSans.ttf",
            "/Library/Fonts/Arial Unicode.ttf",
            "C:/Windows/Fonts/arial.ttf"};

    private static byte[] fontBytes;
    private static Font font;
    private static boolean fontTried;

    /** One line: its text, its size, and whether it is bold-looking (drawn twice, offset). */
    public static class Line {
        final String text;
        final float size;
        final boolean strong;

        public Line(String text, float size, boolean strong) {
            this.text = text == null ? "" : text;
            this.size = size;
            this.strong = strong;
        }
    }

    private static byte[] fontDeflated;

    private static synchronized byte[] deflatedFont() {
        if (fontDeflated == null) fontDeflated = Writer.deflate(fontBytes);
        return fontDeflated;
    }

    private static synchronized boolean loadFont() {
        if (fontTried) return font != null;
        fontTried = true;
        for (String path : FONT_FILES) {
            File f = new File(path);
            if (!f.isFile()) continue;
            try {
                byte[] bytes = Files.readAllBytes(f.toPath());
                Font created = Font.createFont(Font.TRUETYPE_FONT, f).deriveFont(1000f);
                if (created.canDisplay('\u0628') || path.contains("DejaVu")) {
                    fontBytes = bytes;
                    font = created;
                    return true;
                }
            } catch (Throwable e) {
                System.out.println("[backend] font " + path + ": " + e);
            }
        }
        return false;
    }

    /**
     * A one-page PDF. rightToLeft aligns the lines to the right (Arabic); width and height are in
     * points (A4 = 595 x 842; a receipt roll about 227 wide).
     */
    public static byte[] make(List<Line> lines, boolean rightToLeft, float width, float height) {
        try {
            if (loadFont()) return embedded(lines, rightToLeft, width, height);
        } catch (Throwable e) {
            System.out.println("[backend] PDF with embedded font failed: " + e);
        }
        return helvetica(lines, width, height);
    }

    // ------------------------------------------------------------------ embedded TrueType

    private static class Glyph {
        int id;
        float x;
        String chars;
    }

    private static byte[] embedded(List<Line> lines, boolean rtl, float width, float height) throws Exception {
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), false, true);
        float margin = width < 300 ? 12 : 40;
        float y = height - margin;
        StringBuilder content = new StringBuilder();
        Map<Integer, String> toUnicode = new TreeMap<>();
        for (Line line : lines) {
            y -= line.size * 1.45f;
            if (line.text.isEmpty()) continue;
            List<Glyph> glyphs = new ArrayList<>();
            float lineWidth = layout(line.text, rtl, frc, glyphs);
            float scale = line.size / 1000f;
            float start = rtl ? width - margin - lineWidth * scale : margin;
            if (start < 4) start = 4;
            int passes = line.strong ? 2 : 1;
            content.append("BT /F1 ").append(fmt(line.size)).append(" Tf\n");
            for (int p = 0; p < passes; p++) {
                for (Glyph g : glyphs) {
                    content.append("1 0 0 1 ").append(fmt(start + g.x * scale + p * 0.35f)).append(' ').append(fmt(y))
                            .append(" Tm <").append(String.format("%04X", g.id)).append("> Tj\n");
                    if (!toUnicode.containsKey(g.id) && g.chars != null && !g.chars.isEmpty()) toUnicode.put(g.id, g.chars);
                }
            }
            content.append("ET\n");
        }

        Writer w = new Writer();
        w.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
        w.object(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        w.object(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + fmt(width) + " " + fmt(height) + "] "
                + "/Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>");
        w.stream(4, "", content.toString().getBytes(StandardCharsets.ISO_8859_1), true);
        w.object(5, "<< /Type /Font /Subtype /Type0 /BaseFont /EmbeddedSans /Encoding /Identity-H "
                + "/DescendantFonts [6 0 R] /ToUnicode 9 0 R >>");
        w.object(6, "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /EmbeddedSans "
                + "/CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> "
                + "/FontDescriptor 7 0 R /CIDToGIDMap /Identity /DW 600 >>");
        w.object(7, "<< /Type /FontDescriptor /FontName /EmbeddedSans /Flags 32 /FontBBox [-1021 -463 1793 1232] "
                + "/ItalicAngle 0 /Ascent 928 /Descent -236 /CapHeight 729 /StemV 80 /FontFile2 8 0 R >>");
        w.deflated(8, "/Length1 " + fontBytes.length, deflatedFont());
        w.stream(9, "", cmap(toUnicode).getBytes(StandardCharsets.ISO_8859_1), true);
        return w.finish(1);
    }

    /** Lays the text out in visual order; answers its width in 1/1000 em. */
    private static float layout(String text, boolean rtl, FontRenderContext frc, List<Glyph> out) {
        Bidi bidi = new Bidi(text, rtl ? Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT : Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        int runs = bidi.getRunCount();
        byte[] levels = new byte[runs];
        Integer[] order = new Integer[runs];
        for (int i = 0; i < runs; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            order[i] = i;
        }
        Bidi.reorderVisually(levels, 0, order, 0, runs);
        char[] chars = text.toCharArray();
        float x = 0;
        for (int k = 0; k < runs; k++) {
            int run = order[k];
            int start = bidi.getRunStart(run);
            int limit = bidi.getRunLimit(run);
            int flags = (bidi.getRunLevel(run) & 1) == 1 ? Font.LAYOUT_RIGHT_TO_LEFT : Font.LAYOUT_LEFT_TO_RIGHT;
            GlyphVector gv = font.layoutGlyphVector(frc, chars, start, limit, flags);
            int n = gv.getNumGlyphs();
            for (int i = 0; i < n; i++) {
                int code = gv.getGlyphCode(i);
                if (code <= 0 || code > 0xFFFE) continue;
                Glyph g = new Glyph();
                g.id = code;
                g.x = x + (float) gv.getGlyphPosition(i).getX();
                int ci = gv.getGlyphCharIndex(i) + start;
                g.chars = ci >= 0 && ci < chars.length ? String.valueOf(chars[ci]) : "";
                out.add(g);
            }
            x += (float) gv.getGlyphPosition(n).getX();
        }
        return x;
    }

    private static String cmap(Map<Integer, String> map) {
        StringBuilder b = new StringBuilder();
        b.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n")
                .append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n")
                .append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n")
                .append("1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n");
        List<Map.Entry<Integer, String>> entries = new ArrayList<>(map.entrySet());
        for (int i = 0; i < entries.size(); i += 100) {
            List<Map.Entry<Integer, String>> part = entries.subList(i, Math.min(entries.size(), i + 100));
            b.append(part.size()).append(" beginbfchar\n");
            for (Map.Entry<Integer, String> e : part) {
                b.append('<').append(String.format("%04X", e.getKey())).append("> <");
                for (char c : e.getValue().toCharArray()) b.append(String.format("%04X", (int) c));
                b.append(">\n");
            }
            b.append("endbfchar\n");
        }
        b.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
        return b.toString();
    }

    // ------------------------------------------------------------------ Helvetica fallback

    private static byte[] helvetica(List<Line> lines, float width, float height) {
        float margin = width < 300 ? 12 : 40;
        float y = height - margin;
        StringBuilder content = new StringBuilder();
        for (Line line : lines) {
            y -= line.size * 1.45f;
            if (line.text.isEmpty()) continue;
            StringBuilder t = new StringBuilder();
            for (char c : line.text.toCharArray()) {
                if (c == '(' || c == ')' || c == '\\') t.append('\\').append(c);
                else if (c >= 32 && c < 256) t.append(c);
                else t.append('?');
            }
            content.append("BT /F1 ").append(fmt(line.size)).append(" Tf 1 0 0 1 ").append(fmt(margin)).append(' ')
                    .append(fmt(y)).append(" Tm (").append(t).append(") Tj ET\n");
        }
        Writer w = new Writer();
        w.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
        w.object(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        w.object(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + fmt(width) + " " + fmt(height) + "] "
                + "/Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>");
        w.stream(4, "", content.toString().getBytes(StandardCharsets.ISO_8859_1), false);
        w.object(5, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        return w.finish(1);
    }

    private static String fmt(float f) {
        return String.format(java.util.Locale.ROOT, "%.2f", f);
    }

    /** Numbered objects, written in order, with the cross-reference table at the end. */
    private static class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final List<Integer> offsets = new ArrayList<>();

        Writer() {
            write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        }

        private void write(String s) {
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            out.write(b, 0, b.length);
        }

        void object(int number, String body) {
            while (offsets.size() < number) offsets.add(0);
            offsets.set(number - 1, out.size());
            write(number + " 0 obj\n" + body + "\nendobj\n");
        }

        void deflated(int number, String extra, byte[] body) {
            put(number, extra, body, true);
        }

        void stream(int number, String extra, byte[] data, boolean deflate) {
            put(number, extra, deflate ? deflate(data) : data, deflate);
        }

        private void put(int number, String extra, byte[] body, boolean deflate) {
            while (offsets.size() < number) offsets.add(0);
            offsets.set(number - 1, out.size());
            write(number + " 0 obj\n<< /Length " + body.length + (deflate ? " /Filter /FlateDecode" : "")
                    + (extra.isEmpty() ? "" : " " + extra) + " >>\nstream\n");
            out.write(body, 0, body.length);
            write("\nendstream\nendobj\n");
        }

        byte[] finish(int root) {
            int xref = out.size();
            StringBuilder b = new StringBuilder();
            b.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
            for (int off : offsets) b.append(String.format("%010d 00000 n \n", off));
            b.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root ").append(root)
                    .append(" 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
            write(b.toString());
            return out.toByteArray();
        }

        private static byte[] deflate(byte[] data) {
            Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
            d.setInput(data);
            d.finish();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            while (!d.finished()) {
                int n = d.deflate(buf);
                o.write(buf, 0, n);
            }
            d.end();
            return o.toByteArray();
        }
    }
}
