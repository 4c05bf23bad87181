// Stand-in for the app's backend, SMS gateway, speech synthesis and file storage, which cannot be had here:
// this part makes the media the stand-in serves (solid-colour images, WAV tones, the update file) and
// sends byte answers with Range/HEAD support.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import javax.imageio.ImageIO;

final class Media {
    private Media() {}

    static final int RATE = 8000;

    static String md5hex(byte[] bytes) {
        try {
            return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5hex(String text) { return md5hex(text.getBytes(StandardCharsets.UTF_8)); }

    /** A 400x300 image of one colour, the colour derived from the path. */
    static byte[] image(String path, boolean png) {
        float hue = Math.floorMod(path.hashCode(), 360) / 360f;
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(hue, 0.45f, 0.9f)));
        g.fillRect(0, 0, 400, 300);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(img, png ? "png" : "jpg", out)) throw new IOException("no image writer");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Speech stand-in: one short "syllable" per character (pitch from the character), at most 3 s. */
    static byte[] speech(String text) {
        int per = RATE * 15 / 100;                       // 0.15 s per character
        // Real speech synthesis would speak the whole text; here everything past the 19th
        // character is dropped, so the sound is at most 19 × 0.15 s + 0.1 s = 2.95 s long.
        int count = Math.min(text.codePointCount(0, text.length()), 19);
        byte[] pcm = new byte[count * per + RATE / 10];  // plus 0.1 s of silence at the end
        Arrays.fill(pcm, (byte) 128);
        int[] cps = text.codePoints().limit(count).toArray();
        for (int c = 0; c < count; c++) {
            double freq = 220 + Math.floorMod(cps[c], 24) * 20;
            for (int i = 0; i < per; i++) {
                double env = Math.sin(Math.PI * i / per);  // fade in and out
                pcm[c * per + i] = (byte) (128 + 80 * env * Math.sin(2 * Math.PI * freq * i / RATE));
            }
        }
        return wav(pcm);
    }

    /** A ~1 s tone, the pitch derived from the seed. */
    static byte[] tone(String seed) {
        double freq = 300 + Math.floorMod(seed.hashCode(), 500);
        byte[] pcm = new byte[RATE];
        for (int i = 0; i < pcm.length; i++) {
            double env = Math.min(1.0, Math.min(i, pcm.length - i) / 400.0);
            pcm[i] = (byte) (128 + 80 * env * Math.sin(2 * Math.PI * freq * i / RATE));
        }
        return wav(pcm);
    }

    /** 8 kHz mono 8-bit unsigned PCM in a RIFF/WAVE container. */
    static byte[] wav(byte[] pcm) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + pcm.length).put(ascii("WAVE"));
        b.put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
        b.put(ascii("data")).putInt(pcm.length).put(pcm);
        return b.array();
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    /** The update file: deterministic pseudo-random bytes (xorshift) of the given size. */
    static byte[] apk(int size) {
        // These bytes form no zip archive, so unlike a real update file they cannot be opened or
        // installed as a package.
        byte[] b = new byte[size];
        long x = 0x2545F4914F6CDD1DL;
        for (int i = 0; i < size; i++) {
            x ^= x << 13; x ^= x >>> 7; x ^= x << 17;
            b[i] = (byte) x;
        }
        return b;
    }

    private static final Map<String, String> TYPES = Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg",
            "png", "image/png", "wav", "audio/wav", "mp3", "audio/mpeg", "amr", "audio/amr", "mp4", "video/mp4",
            "apk", "application/vnd.android.package-archive", "json", "application/json; charset=utf-8");

    static String typeOf(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return TYPES.getOrDefault(p.substring(p.lastIndexOf('.') + 1), "application/octet-stream");
    }

    /** Sends bytes for GET/HEAD, honouring a single "Range: bytes=a-b" (also "a-" and "-n"). */
    static void send(HttpExchange ex, byte[] body, String type) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        int len = body.length, from = 0, to = len - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.trim().startsWith("bytes=") && !range.contains(",")) {
            String spec = range.trim().substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash < 0) throw new NumberFormatException(spec);
                if (dash == 0) {
                    from = (int) Math.max(0, len - Long.parseLong(spec.substring(1).trim()));
                } else {
                    long a = Long.parseLong(spec.substring(0, dash).trim());
                    from = (int) Math.min(a, Integer.MAX_VALUE);
                    String b = spec.substring(dash + 1).trim();
                    if (!b.isEmpty()) to = (int) Math.min(Long.parseLong(b), len - 1L);
                }
                if (from >= len || to < from) {
                    h.set("Content-Range", "bytes */" + len);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            } catch (NumberFormatException bad) {   // not a range we understand: whole file
                from = 0;
                to = len - 1;
            }
        }
        int n = Math.max(0, to - from + 1);
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            h.set("Content-Length", Integer.toString(n));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, n == 0 ? -1 : n);
        if (n > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, n);
            }
        }
    }
}
