/*
 * A stand-in for the station's video host: GET /content/videos/{name}.mp4 answers the video of that name in
 * content_videos.tsv as a small MP4 made on request (one 256x144 H.264 track of one-second frames as long as the
 * table says, with dummy frame data: enough for a player to read its timeline), 404 for a name not in the table.
 */
package com.obdaro.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntFunction;

final class VideoRoutes {
    static final String PATH = "/content/videos/";
    /** The track's sequence and picture parameter sets (baseline profile, 256x144). */
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x0A, (byte) 0xDA, 0x04, 0x04, (byte) 0xE4};
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x38, (byte) 0x80};
    /** Each frame: one length-prefixed NAL unit of an IDR slice. */
    private static final byte[] FRAME = {0, 0, 0, 4, 0x65, (byte) 0x88, (byte) 0x80, 0x40};

    private VideoRoutes() {
    }

    static void register(StationServer station) {
        Map<String, Integer> seconds = new HashMap<>();
        for (String line : StationServer.data("content_videos.tsv").split("\n")) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] row = line.split("\t");
                seconds.put(row[0], Integer.parseInt(row[1]));
            }
        }
        station.route(PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PATH.length()).replaceFirst("\\.mp4$", "");
            Integer length = seconds.get(name);
            if (length == null) {
                StationServer.send(exchange, 404, "text/plain", "No video " + name);
                return;
            }
            send(exchange, mp4(length));
        });
    }

    private static void send(HttpExchange exchange, byte[] video) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(200, video.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(video);
        }
    }

    /** An MP4 of [frames] one-second frames, its movie box ahead of the media data. */
    static byte[] mp4(int frames) {
        int durationMs = frames * 1000;
        byte[] ftyp = box("ftyp", text("isom"), ints(0x200), text("isomiso2avc1mp41"));
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, durationMs, 0x10000), shorts(0x100, 0), ints(0, 0), matrix,
                new byte[24], ints(2));
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, durationMs, 0, 0, 0, 0), matrix, ints(256 << 16, 144 << 16));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 1000, durationMs), shorts(0x55C4, 0));
        byte[] hdlr = box("hdlr", ints(0, 0), text("vide"), new byte[13]);
        byte[] avcC = box("avcC", new byte[] {1, 0x42, (byte) 0xC0, 0x0A, (byte) 0xFF, (byte) 0xE1},
                shorts(SPS.length), SPS, new byte[] {1}, shorts(PPS.length), PPS);
        byte[] avc1 = box("avc1", new byte[6], shorts(1), new byte[16], shorts(256, 144), ints(0x480000, 0x480000, 0),
                shorts(1), new byte[32], shorts(0x18, 0xFFFF), avcC);
        byte[] stsd = box("stsd", ints(0, 1), avc1);
        byte[] stts = box("stts", ints(0, 1, frames, 1000));
        byte[] stsc = box("stsc", ints(0, 1, 1, frames, 1));
        byte[] stsz = box("stsz", ints(0, FRAME.length, frames));
        // The media data follow the movie box, whose size does not depend on the offset it holds.
        IntFunction<byte[]> moov = offset -> box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr,
                box("minf", box("stbl", stsd, stts, stsc, stsz, box("stco", ints(0, 1, offset)))))));
        int mediaOffset = ftyp.length + moov.apply(0).length + 8;
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            media.writeBytes(FRAME);
        }
        return concat(ftyp, moov.apply(mediaOffset), box("mdat", media.toByteArray()));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ints(8 + body.length), text(type), body);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] ints(int... values) {
        byte[] bytes = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < 4; b++) {
                bytes[i * 4 + b] = (byte) (values[i] >>> (24 - 8 * b));
            }
        }
        return bytes;
    }

    private static byte[] shorts(int... values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[i * 2] = (byte) (values[i] >>> 8);
            bytes[i * 2 + 1] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
