/*
 * A stand-in for the station's house (MLN) ad server: the ads of a section from mln_ads.tsv, a
 * generated placeholder image per ad, and impression and click recording (the requests are kept
 * by StationServer.getRequests()).
 */
package com.obdaro.stubserver;

import static com.obdaro.stubserver.StationServer.quote;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;


final class MlnAdRoutes {
    private static final String BASE = "/mlnads";

    private MlnAdRoutes() {
    }

    static void register(StationServer station) {
        List<String[]> ads = new ArrayList<>();
        for (String line : StationServer.data("mln_ads.tsv").split("\n")) {
            if (!line.isBlank() && !line.startsWith("#")) {
                ads.add(line.split("\t"));
            }
        }
        station.route(BASE + "/ads", exchange -> sendAds(exchange, ads));
        station.route(BASE + "/impression", exchange -> record(exchange, ads));
        station.route(BASE + "/click", exchange -> record(exchange, ads));
        // A 300x250 PNG in a colour made from the image's name.
        station.route(BASE + "/images/", exchange ->
                StationServer.sendPng(exchange, 300, 250, exchange.getRequestURI().getPath().hashCode() & 0xFFFFFF));
    }

    /** The ads of the section asked for, then those for every section. */
    private static void sendAds(HttpExchange exchange, List<String[]> ads) throws IOException {
        String section = StationServer.query(exchange).get("section");
        String images = "http://" + exchange.getRequestHeaders().getFirst("Host") + BASE + "/images/";
        StringBuilder json = new StringBuilder("{\"ads\":[");
        for (String wanted : new String[] {section, "*"}) {
            for (String[] ad : ads) {
                if (!ad[0].equals(wanted)) {
                    continue;
                }
                if (json.charAt(json.length() - 1) == '}') {
                    json.append(',');
                }
                json.append("{\"type\":").append(quote(ad[1])).append(",\"id\":").append(quote(ad[2]))
                        .append(",\"imageUrl\":").append(quote(images + ad[3] + ".png"))
                        .append(",\"clickUrl\":").append(quote(ad[4]));
                if (ad.length > 6) {
                    json.append(",\"title\":").append(quote(ad[5])).append(",\"content\":").append(quote(ad[6]));
                }
                json.append('}');
            }
        }
        StationServer.sendJson(exchange, json.append("]}").toString());
    }

    /** 204 for an ad the server has, 404 otherwise. */
    private static void record(HttpExchange exchange, List<String[]> ads) throws IOException {
        String id = StationServer.query(exchange).get("ad");
        boolean known = ads.stream().anyMatch(ad -> ad[2].equals(id));
        StationServer.send(exchange, known ? 204 : 404, "text/plain", known ? "" : "No ad " + id);
    }


}
