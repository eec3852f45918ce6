/*
 * A stand-in for the station's content feeds: categories, subcategories, articles and the streams of
 * news list widgets and video cells of the subcategory pages, from the content_*.tsv data files, as JSON; and a
 * generated placeholder PNG for each article image.
 * Articles' further media (content_media.tsv): images, videos, and audio as generated WAV tones.
 */
package com.obdaro.stubserver;

import static com.obdaro.stubserver.StationServer.quote;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;


final class ContentRoutes {
    private static final String BASE = "/content";
    private static final List<String[]> MEDIA = rows("content_media.tsv");

    private ContentRoutes() {
    }

    static void register(StationServer station) {
        List<String[]> categories = rows("content_categories.tsv");
        List<String[]> subcategories = rows("content_subcategories.tsv");
        List<String[]> articles = rows("content_articles.tsv");
        articles.sort(Comparator.comparingLong((String[] a) -> Long.parseLong(a[3])).reversed());
        List<String[]> streams = rows("content_newslists.tsv");

        station.route(BASE + "/categories", exchange -> StationServer.sendJson(exchange, array("categories",
                categories.stream().map(c -> object("id", c[0], "name", c[1], "color", c[2])).collect(Collectors.toList()))));
        station.route(BASE + "/subcategories", exchange -> {
            String category = StationServer.query(exchange).get("category");
            StationServer.sendJson(exchange, array("subcategories", subcategories.stream().filter(s -> s[0].equals(category))
                    .map(s -> object("category", s[0], "id", s[1], "name", s[2])).collect(Collectors.toList())));
        });
        station.route(BASE + "/articles", exchange -> {
            Map<String, String> query = StationServer.query(exchange);
            String id = query.get("article");
            List<String> found = articles(exchange, articles, a -> section(a).equals(query.get("subcategory"))
                    && (id == null || a[0].equals(id)), Integer.MAX_VALUE);
            StationServer.sendJson(exchange, array("articles", found));
        });
        station.route(BASE + "/newslists", exchange -> {
            String page = StationServer.query(exchange).get("subcategory");
            List<String> items = new ArrayList<>();
            int position = 0;
            for (String[] item : streams) {
                if (!item[0].equals(page)) {
                    continue;
                }
                position++;
                if (item[1].equals("video")) {
                    // A video cell: the named article, under its own section.
                    String[] video = articles.stream().filter(a -> a[0].equals(item[2])).findFirst().orElseThrow();
                    String[] sub = subcategories.stream().filter(s -> (s[0] + "/" + s[1]).equals(section(video)))
                            .findFirst().orElseThrow();
                    items.add(with(object("id", page + "#" + position, "kind", item[1], "category", sub[0], "subcategory", sub[1],
                            "name", sub[2], "count", "1", "hero", "false"), "articles", articles(exchange, articles, a -> a == video, 1)));
                    continue;
                }
                if (!item[1].equals("newslist")) {
                    items.add(object("id", page + "#" + position, "kind", item[1], "adSection", item.length > 2 ? item[2] : null));
                    continue;
                }
                String[] sub = subcategories.stream().filter(s -> (s[0] + "/" + s[1]).equals(item[2])).findFirst()
                        .orElseThrow(() -> new IllegalStateException("No subcategory " + item[2]));
                int count = Integer.parseInt(item[4]);
                boolean hero = item[5].equals("1");
                // A hero widget shows its section's newest article in the header, above the stories.
                List<String> shown = articles(exchange, articles, a -> section(a).equals(item[2]), count + (hero ? 1 : 0));
                items.add(with(object("id", page + "#" + position, "kind", item[1], "category", sub[0], "subcategory", sub[1],
                        "name", sub[2], "overrideName", item[3].equals("-") ? null : item[3], "count", item[4],
                        "hero", String.valueOf(hero)), "articles", shown));
            }
            StationServer.sendJson(exchange, array("items", items));
        });
        // A 640x360 PNG in a colour made from the image's name.
        station.route(BASE + "/images/", exchange ->
                StationServer.sendPng(exchange, 640, 360, exchange.getRequestURI().getPath().hashCode() & 0xFFFFFF));
        station.route(BASE + "/audio/", ContentRoutes::sendAudio);
    }

    private static List<String[]> rows(String file) {
        List<String[]> rows = new ArrayList<>();
        for (String line : StationServer.data(file).split("\n")) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static String section(String[] article) {
        return article[1] + "/" + article[2];
    }

    /** The newest [limit] articles that [wanted] takes, as JSON objects with their media. */
    private static List<String> articles(HttpExchange exchange, List<String[]> articles, Predicate<String[]> wanted, int limit) {
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String images = host + BASE + "/images/";
        return articles.stream().filter(wanted).limit(limit).map(a -> {
            List<String> media = new ArrayList<>();
            if (!a[6].equals("-")) {
                media.add(object("type", "IMAGE", "url", images + a[6] + ".png", "width", "640", "height", "360"));
            }
            if (!a[7].equals("-")) {
                media.add(object("type", "VIDEO", "url", host + VideoRoutes.PATH + a[7] + ".mp4", "width", "256", "height", "144"));
            }
            for (String[] m : MEDIA) {
                if (m[0].equals(a[0])) {
                    String folder = m[1].equals("IMAGE") ? "/images/" : m[1].equals("AUDIO") ? "/audio/" : "/videos/";
                    media.add(object("type", m[1], "url", host + BASE + folder + m[2], "width", m[3], "height", m[4]));
                }
            }
            return with(object("id", a[0], "category", a[1], "subcategory", a[2], "pubDate", a[3], "title", a[4],
                    "body", a[5], "link", a[8]), "media", media);
        }).collect(Collectors.toList());
    }

    /** A JSON object of the given name/value pairs; a null value is left out. */
    private static String object(String... pairs) {
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                fields.add(quote(pairs[i]) + ":" + quote(pairs[i + 1]));
            }
        }
        return "{" + String.join(",", fields) + "}";
    }

    /** [object] with an array field of [objects] added. */
    private static String with(String object, String name, List<String> objects) {
        return object.substring(0, object.length() - 1) + "," + quote(name) + ":[" + String.join(",", objects) + "]}";
    }

    private static String array(String name, List<String> objects) {
        return "{" + quote(name) + ":[" + String.join(",", objects) + "]}";
    }

    /** A one-second 8 kHz mono 16-bit WAV tone, its pitch made from the audio's name. */
    private static void sendAudio(HttpExchange exchange) throws IOException {
        int rate = 8000;
        double pitch = 220 + Math.floorMod(exchange.getRequestURI().getPath().hashCode(), 440);
        ByteBuffer wav = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + rate * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(rate * 2);
        for (int i = 0; i < rate; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * pitch * i / rate)));
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, wav.capacity());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wav.array());
        }
    }
}
