/*
 * Stands in for the app's backend: the media it serves (keynote PDFs, replay cmd/rtp chunks,
 * the update APK) and the reading of the room event lines `<timeMs> <kind> <args>`.
 * Everything is generated from the seed data; nothing is stored as a file.
 */
package standin.server;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Media {
    static final long CHUNK_MS = 30000;
    static final long RTP_CHUNK_MS = 10000;

    private Media() {
    }

    /** Replay timeline of an episode: page changes spread evenly, the page's strokes inside its span, chat and erase lines. */
    static List<String> replayTimeline(StubServer.EpisodeD e) {
        long duration = e.duration * 1000L;
        int pages = Math.max(1, e.pages);
        List<String> lines = new ArrayList<String>();
        for (int p = 0; p < pages; p++) {
            long start = duration * p / pages;
            long span = duration / pages;
            lines.add(start + " page " + p);
            List<String> strokes = e.strokes != null && p < e.strokes.size()
                    ? e.strokes.get(p) : Collections.<String>emptyList();
            for (int k = 0; k < strokes.size(); k++) {
                lines.add((start + span * (k + 1) / (strokes.size() + 1)) + " stroke " + strokes.get(k));
            }
        }
        if (e.messages != null) {
            for (StubServer.MsgD m : e.messages) {
                lines.add((m.t * 1000L) + " chat " + m.userId + " " + m.content);
            }
        }
        if (e.erases != null) {
            for (StubServer.EraseD x : e.erases) {
                lines.add((x.t * 1000L) + " erase " + x.page);
            }
        }
        // stable sort by time: a page line stays before the strokes at the same time
        Collections.sort(lines, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Long.compare(time(a), time(b));
            }
        });
        return lines;
    }

    static int cmdChunkCount(StubServer.EpisodeD e) {
        return (int) ((e.duration * 1000L + CHUNK_MS - 1) / CHUNK_MS);
    }

    static int rtpChunkCount(StubServer.EpisodeD e) {
        return (int) ((e.duration * 1000L + RTP_CHUNK_MS - 1) / RTP_CHUNK_MS);
    }

    /** cmd chunk n: the timeline lines with a time in [n*CHUNK_MS, (n+1)*CHUNK_MS). */
    static byte[] cmdChunk(List<String> timeline, int n) {
        StringBuilder sb = new StringBuilder();
        for (String line : timeline) {
            long t = time(line);
            if (t >= n * CHUNK_MS && t < (n + 1) * CHUNK_MS) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static int rtpSize(int episodeId, int n) {
        return 4096 + (episodeId * 31 + n * 157) % 1024;
    }

    /** Deterministic filler bytes (xorshift) of the announced size. */
    static byte[] rtpChunk(int episodeId, int n) {
        byte[] b = new byte[rtpSize(episodeId, n)];
        long s = episodeId * 1000003L + n + 1;
        for (int i = 0; i < b.length; i++) {
            s ^= s << 13;
            s ^= s >>> 7;
            s ^= s << 17;
            b[i] = (byte) s;
        }
        return b;
    }

    static String displaySize(long bytes) {
        if (bytes < 1024 * 1024) {
            return String.format("%.1fKB", bytes / 1024.0);
        }
        return String.format("%.1fMB", bytes / (1024.0 * 1024.0));
    }

    /** A keynote of several landscape pages, each showing the title and its page number. */
    static byte[] keynotePdf(String title, int pages) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDRectangle size = new PDRectangle(720, 540);
                PDPage page = new PDPage(size);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.setLineWidth(4);
                    cs.addRect(20, 20, size.getWidth() - 40, size.getHeight() - 40);
                    cs.stroke();
                    text(cs, PDType1Font.HELVETICA, 24, 60, 460, title);
                    text(cs, PDType1Font.HELVETICA_BOLD, 96, 180, 230, "Page " + (i + 1) + " / " + pages);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static void text(PDPageContentStream cs, PDType1Font font, float fontSize, float x, float y,
                             String s) throws IOException {
        cs.beginText();
        cs.setFont(font, fontSize);
        cs.newLineAtOffset(x, y);
        cs.showText(s);
        cs.endText();
    }

    /** The update download: a small zip named like the APK. */
    static byte[] apk(String version) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Unlike a real APK, the zip holds no AndroidManifest.xml, so Android's package
            // installer cannot install it.
            zip.putNextEntry(new ZipEntry("stand-in.txt"));
            zip.write(("Update package stand-in, version " + version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    // ---- event lines: "<timeMs> <kind> <args>"

    static long time(String line) {
        int sp = line.indexOf(' ');
        return Long.parseLong(sp < 0 ? line : line.substring(0, sp));
    }

    static String kind(String line) {
        String[] f = line.split(" ", 3);
        return f.length > 1 ? f[1] : "";
    }

    static String args(String line) {
        String[] f = line.split(" ", 3);
        return f.length > 2 ? f[2] : "";
    }

    /** Strokes left on a page (ids count stroke lines from 1; erase clears the page); maxId < 0 = all. */
    static List<Map<String, Object>> strokes(List<String> lines, int pageNum, long maxId) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        int page = 0;
        long id = 0;
        for (String line : lines) {
            String kind = kind(line);
            if ("page".equals(kind)) {
                page = Integer.parseInt(args(line).trim());
            } else if ("erase".equals(kind)) {
                if (Integer.parseInt(args(line).trim()) == pageNum) {
                    result.clear();
                }
            } else if ("stroke".equals(kind)) {
                id++;
                if (page == pageNum && (maxId < 0 || id <= maxId)) {
                    List<Map<String, Object>> points = new ArrayList<Map<String, Object>>();
                    for (String xy : args(line).trim().split(";")) {
                        String[] v = xy.split(",");
                        Map<String, Object> p = new LinkedHashMap<String, Object>();
                        p.put("x", Float.parseFloat(v[0]));
                        p.put("y", Float.parseFloat(v[1]));
                        points.add(p);
                    }
                    Map<String, Object> stroke = new LinkedHashMap<String, Object>();
                    stroke.put("points", points);
                    result.add(stroke);
                }
            }
        }
        return result;
    }

    /** Chat lines as messages, ids counting from 1, oldest first. */
    static List<Map<String, Object>> messages(List<String> lines) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (String line : lines) {
            if ("chat".equals(kind(line))) {
                String[] f = args(line).split(" ", 2);
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("id", (long) result.size() + 1);
                m.put("userId", Integer.parseInt(f[0]));
                m.put("content", f.length > 1 ? f[1] : "");
                result.add(m);
            }
        }
        return result;
    }
}
