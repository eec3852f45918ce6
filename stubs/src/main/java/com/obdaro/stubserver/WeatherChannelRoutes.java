/*
 * Stand-in for the station's weather channel lookup: searches the channels of
 * resources/stubserver/weather_channels.tsv by name and finds the nearest ones to a point.
 */
package com.obdaro.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WeatherChannelRoutes {
    private static final int MAX_MATCHES = 10;

    private record Channel(String id, String name, double latitude, double longitude) {
    }

    private WeatherChannelRoutes() {
    }

    static void register(StationServer station) {
        List<Channel> channels = load();
        // ?q=NAME: the channels whose name holds NAME (any case), those starting with it first.
        station.route("/weather/channels/search", exchange -> {
            String query = StationServer.query(exchange).getOrDefault("q", "").trim().toLowerCase(Locale.US);
            if (query.isEmpty()) {
                StationServer.send(exchange, 400, "text/plain", "q is required");
                return;
            }
            List<Channel> matches = new ArrayList<>();
            for (Channel channel : channels) {
                if (channel.name().toLowerCase(Locale.US).contains(query)) {
                    matches.add(channel);
                }
            }
            matches.sort(Comparator.comparing((Channel c) -> !c.name().toLowerCase(Locale.US).startsWith(query))
                    .thenComparing(Channel::name));
            sendChannels(exchange, matches.subList(0, Math.min(MAX_MATCHES, matches.size())), null);
        });
        // ?lat=&lng=[&limit=N]: the N (default 5) channels nearest to the point, nearest first.
        station.route("/weather/channels/nearest", exchange -> {
            Map<String, String> params = StationServer.query(exchange);
            double latitude;
            double longitude;
            int limit;
            try {
                latitude = Double.parseDouble(params.get("lat"));
                longitude = Double.parseDouble(params.get("lng"));
                limit = Integer.parseInt(params.getOrDefault("limit", "5"));
            } catch (NullPointerException | NumberFormatException e) {
                StationServer.send(exchange, 400, "text/plain", "lat and lng must be numbers");
                return;
            }
            List<Channel> nearest = new ArrayList<>(channels);
            nearest.sort(Comparator.comparingDouble(c -> distanceKm(latitude, longitude, c)));
            sendChannels(exchange, nearest.subList(0, Math.max(0, Math.min(limit, nearest.size()))),
                    new double[] {latitude, longitude});
        });
    }

    private static List<Channel> load() {
        List<Channel> channels = new ArrayList<>();
        for (String line : StationServer.data("weather_channels.tsv").split("\n")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t");
            channels.add(new Channel(fields[0], fields[1], Double.parseDouble(fields[2]), Double.parseDouble(fields[3])));
        }
        return channels;
    }

    /** Great-circle (haversine) distance from the point to the channel. */
    private static double distanceKm(double latitude, double longitude, Channel channel) {
        return StationServer.distanceKm(latitude, longitude, channel.latitude(), channel.longitude());
    }

    /** A JSON array of the channels; with a point (lat, lng), each carries its distance from it. */
    private static void sendChannels(HttpExchange exchange, List<Channel> channels, double[] point) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (Channel channel : channels) {
            json.append(json.length() > 1 ? "," : "")
                    .append("{\"id\":\"").append(escape(channel.id()))
                    .append("\",\"name\":\"").append(escape(channel.name()))
                    .append("\",\"latitude\":").append(channel.latitude())
                    .append(",\"longitude\":").append(channel.longitude());
            if (point != null) {
                json.append(String.format(Locale.US, ",\"distanceKm\":%.1f", distanceKm(point[0], point[1], channel)));
            }
            json.append('}');
        }
        StationServer.sendJson(exchange, json.append(']').toString());
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
