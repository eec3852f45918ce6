/*
 * A stand-in for the Nativo SDK's entry point (the SDK is not available here): a plain ad service.
 * prefetchAdForSection asks the ad server (the stub station server, at the address the app hands
 * to setAdServer) for the section's ad, keeps it, and answers the adapter on the main thread;
 * placeAdInView places the kept ad of a section into the view it is given, which then carries the
 * ad as its tag.
 */
package net.nativo.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import net.nativo.sdk.ntvcore.NtvAdData;
import net.nativo.sdk.ntvcore.NtvSectionAdapter;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class NativoSDK {
    private static final NativoSDK INSTANCE = new NativoSDK();
    private static Supplier<String> adServer = () -> null;

    /** The last ad received for each section. */
    private final Map<String, NtvAdData> ads = new ConcurrentHashMap<>();

    public static NativoSDK getInstance() {
        return INSTANCE;
    }

    /** Where the ads are asked for: a URL that takes the section as its {@code section} parameter. */
    public static void setAdServer(Supplier<String> address) {
        adServer = address;
    }

    public void prefetchAdForSection(String sectionUrl, NtvSectionAdapter adapter, Map<String, String> options) {
        String address = adServer.get();
        new Thread(() -> {
            NtvAdData ad = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address + "?section="
                        + URLEncoder.encode(sectionUrl, "UTF-8")).openConnection();
                if (connection.getResponseCode() == 200) {
                    try (InputStream input = connection.getInputStream()) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        input.transferTo(body);
                        ad = NtvAdData.initWithAdContent(new JSONObject(body.toString(StandardCharsets.UTF_8)));
                    }
                    ads.put(sectionUrl, ad);
                }
                connection.disconnect();
            } catch (Exception e) {
                // No ad: the adapter is told the request failed.
            }
            NtvAdData received = ad;
            if (adapter != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (received != null) {
                        adapter.onReceiveAd(sectionUrl, received);
                    } else {
                        adapter.onFail(sectionUrl);
                    }
                });
            }
        }, "NativoSDK prefetch").start();
    }

    /** False when no ad of the section has been received or the adapter declines the index. */
    public boolean placeAdInView(View view, ViewGroup container, String sectionUrl, int index,
                                 NtvSectionAdapter adapter, Map<String, String> options) {
        NtvAdData ad = sectionUrl == null ? null : ads.get(sectionUrl);
        if (ad == null || !adapter.shouldPlaceAdAtIndex(sectionUrl, index)) {
            return false;
        }
        view.setTag(ad);
        return true;
    }
}
