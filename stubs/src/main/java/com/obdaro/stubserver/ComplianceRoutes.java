/*
 * Stand-in for the station's compliance servers: the CCPA configuration of each app
 * (GET /ccpa/{appId}, the file ccpa/{appId}.json) and the geo-IP service that tells the
 * compliance area of an address (GET /geoip[?ip=a.b.c.d], the caller's address when no ip is
 * given), found in the address-range table geoip.tsv.
 */
package com.obdaro.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class ComplianceRoutes {
    private ComplianceRoutes() {
    }

    static void register(StationServer server) {
        server.route("/ccpa/", ComplianceRoutes::ccpaConfiguration);
        server.route("/geoip", ComplianceRoutes::geoIp);
    }

    private static void ccpaConfiguration(HttpExchange exchange) throws IOException {
        String appId = exchange.getRequestURI().getPath().substring("/ccpa/".length());
        String json;
        try {
            json = appId.matches("[A-Za-z0-9_-]+") ? StationServer.data("ccpa/" + appId + ".json") : null;
        } catch (IllegalArgumentException e) {
            json = null;
        }
        if (json == null) {
            StationServer.send(exchange, 404, "text/plain", "No CCPA configuration for app " + appId);
        } else {
            StationServer.sendJson(exchange, json);
        }
    }

    private static void geoIp(HttpExchange exchange) throws IOException {
        String ip = StationServer.query(exchange).get("ip");
        if (ip == null) {
            ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        }
        long address = toNumber(ip);
        if (address < 0) {
            StationServer.send(exchange, 400, "text/plain", "Not an IPv4 address: " + ip);
            return;
        }
        String area = "UNKNOWN";
        for (String line : StationServer.data("geoip.tsv").split("\n")) {
            String[] row = line.split("\t");
            if (row.length == 3 && !line.startsWith("#")
                    && toNumber(row[0]) <= address && address <= toNumber(row[1])) {
                area = row[2].trim();
                break;
            }
        }
        StationServer.sendJson(exchange, "{\"ip\": \"" + ip + "\", \"compliance\": \"" + area + "\"}");
    }

    /** The IPv4 address as a number, or -1 when it is not one. */
    private static long toNumber(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return -1;
            }
            value = value * 256 + Integer.parseInt(part);
        }
        return value;
    }
}
