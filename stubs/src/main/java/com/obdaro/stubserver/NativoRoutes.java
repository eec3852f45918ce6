/*
 * Stand-in for the Nativo ad service that the Nativo SDK stand-in asks: the sponsored ad of a
 * section (GET /nativo/ads?section={section URL}, found in nativo_ads.tsv; 404 when the section
 * has none), the ads' images (GET /nativo/images/{id}.png and {id}-author.png, one colour each)
 * and their sponsored pages (GET /nativo/articles/{id}).
 */
package com.obdaro.stubserver;

import static com.obdaro.stubserver.StationServer.quote;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;


final class NativoRoutes {
    private NativoRoutes() {
    }

    static void register(StationServer server) {
        server.route("/nativo/ads", exchange -> {
            String[] ad = find(1, StationServer.query(exchange).get("section"));
            if (ad == null) {
                StationServer.send(exchange, 404, "text/plain", "No ad for this section");
                return;
            }
            String base = server.getBaseUrl() + "/nativo/";
            StationServer.sendJson(exchange, "{\"adType\": " + quote(ad[2]) + ", \"sectionUrl\": " + quote(ad[1])
                    + ", \"title\": " + quote(ad[3]) + ", \"previewText\": " + quote(ad[4])
                    + ", \"authorName\": " + quote(ad[5])
                    + ", \"previewImageURL\": " + quote(base + "images/" + ad[0] + ".png")
                    + ", \"authorImageURL\": " + quote(base + "images/" + ad[0] + "-author.png")
                    + ", \"sponsoredArticleURL\": " + quote(base + "articles/" + ad[0]) + "}");
        });
        server.route("/nativo/images/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/nativo/images/".length());
            if (!name.endsWith(".png") || find(0, name.replaceFirst("(-author)?\\.png$", "")) == null) {
                StationServer.send(exchange, 404, "text/plain", "No image " + name);
                return;
            }
            StationServer.sendPng(exchange, 16, 16, name.hashCode() & 0xFFFFFF);
        });
        server.route("/nativo/articles/", exchange -> {
            String[] ad = find(0, exchange.getRequestURI().getPath().substring("/nativo/articles/".length()));
            if (ad == null) {
                StationServer.send(exchange, 404, "text/plain", "No such article");
            } else {
                StationServer.send(exchange, 200, "text/html", "<html><body><h1>" + ad[3] + "</h1><p>" + ad[4]
                        + "</p><p>Sponsored by " + ad[5] + "</p></body></html>");
            }
        });
    }

    /** The first ad of nativo_ads.tsv whose column [column] is [value], or null. */
    private static String[] find(int column, String value) {
        for (String line : StationServer.data("nativo_ads.tsv").split("\n")) {
            String[] row = line.split("\t");
            if (row.length == 6 && !line.startsWith("#") && row[column].equals(value)) {
                return row;
            }
        }
        return null;
    }

}
