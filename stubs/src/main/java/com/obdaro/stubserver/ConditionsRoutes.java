/*
 * Stand-in for the station's current-conditions service: answers the conditions of the
 * observation site (resources/stubserver/weather_conditions.tsv) nearest to a point, in imperial
 * or metric units.
 */
package com.obdaro.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ConditionsRoutes {
    private record Site(String name, double latitude, double longitude, double temperatureF, String phrase,
            int humidity, double windMph) {
    }

    private ConditionsRoutes() {
    }

    static void register(StationServer station) {
        List<Site> sites = load();
        // ?lat=&lng=&units=imperial|metric (imperial when left out).
        station.route("/weather/conditions", exchange -> {
            Map<String, String> params = StationServer.query(exchange);
            double latitude;
            double longitude;
            try {
                latitude = Double.parseDouble(params.get("lat"));
                longitude = Double.parseDouble(params.get("lng"));
            } catch (NullPointerException | NumberFormatException e) {
                StationServer.send(exchange, 400, "text/plain", "lat and lng must be numbers");
                return;
            }
            boolean metric = "metric".equals(params.get("units"));
            Site site = sites.stream()
                    .min(Comparator.comparingDouble(s -> StationServer.distanceKm(latitude, longitude, s.latitude(), s.longitude())))
                    .orElseThrow();
            long temperature = Math.round(metric ? (site.temperatureF() - 32) * 5 / 9 : site.temperatureF());
            long wind = Math.round(metric ? site.windMph() * 1.609344 : site.windMph());
            StationServer.sendJson(exchange, String.format(Locale.US,
                    "{\"site\":\"%s\",\"temperature\":%d,\"phrase\":\"%s\",\"humidity\":%d,\"wind\":%d}",
                    site.name().replace("\"", "\\\""), temperature, site.phrase(), site.humidity(), wind));
        });
    }

    private static List<Site> load() {
        List<Site> sites = new ArrayList<>();
        for (String line : StationServer.data("weather_conditions.tsv").split("\n")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            sites.add(new Site(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]), f[4],
                    Integer.parseInt(f[5]), Double.parseDouble(f[6])));
        }
        return sites;
    }

}
