/*
 * Keeps the process's one Application object in a static field from onCreate on, and builds its
 * services there from the raw settings resource: the setting retriever, network service, push,
 * theme tinter and weather modules. Every static getter reads through that instance, so it only
 * works once onCreate has run. Loading state is kept apart: onCreate marks it incomplete, and
 * completeLoading stores the loaded AppModules and marks it complete. getComplianceModule reads
 * those modules, so it needs completeLoading first.
 */
package com.obdaro.android.mln.application;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.AppModules;
import com.obdaro.android.mln.app.injection.ComplianceModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.weather.data.ObservableWeatherState;
import com.obdaro.mlndata.channels.lookups.WeatherChannelDiscovery;
import com.obdaro.mlndata.content.ContentFeeds;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.push.PushManager;
import com.obdaro.android.mln.push.WeatherManager;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.NetworkService;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.util.UUID;

import net.nativo.sdk.NativoSDK;

/**
 * The application, and the app-wide access to its settings, services and modules.
 */
public class MobileLocalNews extends Application {
    private static final String PREFERENCES = "mln";
    private static final String KEY_UUID = "uuid";

    /**
     * Set in onCreate before any service is built, so the static getters and the ad-server
     * callback can reach the fields.
     */
    private static MobileLocalNews instance;
    /**
     * False from onCreate until completeLoading is called.
     */
    private static boolean loadingComplete;
    /**
     * Null until completeLoading hands over the modules that loading built.
     */
    private static AppModules modules;

    private SettingRetriever settingRetriever;
    private NetworkService networkService;
    private AppThemeTinter appThemeTinter;
    private WeatherModule weatherModule;
    private final AdModule adModule = new AdModule();
    private PushModule pushModule;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The ad SDK reads its server's address from the settings at each request.
        NativoSDK.setAdServer(() -> settingRetriever.findSetting("NATIVO_AD_URL"));
        // Each new process starts with loading incomplete and no modules.
        loadingComplete = false;
        modules = null;
        settingRetriever = SettingRetriever.load(getResources().openRawResource(R.raw.app_settings));
        networkService = new NetworkService();
        pushModule = new PushModule(new PushManager(new WeatherManager()));
        appThemeTinter = new AppThemeTinter(ContextCompat.getColor(this, R.color.colorPrimary), false);
        // Weather state is kept in the same "mln" preferences file that getUUID uses.
        weatherModule = new WeatherModule(new ObservableWeatherState(getSharedPreferences(this)),
                new WeatherChannelDiscovery(networkService, settingRetriever), new WeatherService());
    }

    /**
     * Tints with the app theme's primary colour.
     */
    public static AppThemeTinter getAppThemeTinter() {
        return instance.appThemeTinter;
    }

    public static WeatherModule getWeatherModule() {
        return instance.weatherModule;
    }

    public static SettingRetriever getSettingRetriever() {
        return instance.settingRetriever;
    }

    public static NetworkService getNetworkService() {
        return instance.networkService;
    }

    public static AdModule getAdModule() {
        return instance.adModule;
    }

    /** The station's content feeds (the CONTENT_URL setting); throws when the app has none. */
    public static ContentFeeds getContentFeeds() {
        // The setting is read on every call, and each call returns a new ContentFeeds over the
        // shared network service.
        String url = instance.settingRetriever.findSetting("CONTENT_URL");
        if (url == null) {
            throw new IllegalStateException("No CONTENT_URL setting");
        }
        return new ContentFeeds(instance.networkService, url);
    }

    /**
     * The device's last known location, when the app may read it; null otherwise.
     */
    @Nullable
    public static Location getDetectedLocation() {
        // Only coarse location permission is checked, which matches reading the network provider
        // below.
        if (ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) instance.getSystemService(LOCATION_SERVICE);
        // Null when the provider has no last fix yet.
        return manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public static PushModule getPushModule() {
        return instance.pushModule;
    }

    public static String getAppId() {
        return instance.settingRetriever.findSetting("APP_ID");
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        // The application context maps every caller's context to the same private "mln" file.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * This install's id, made on first use and kept in the app's preferences.
     */
    public static String getUUID(@Nullable Context context) {
        // A null context falls back to the application instance.
        SharedPreferences preferences = getSharedPreferences(context != null ? context : instance);
        String uuid = preferences.getString(KEY_UUID, null);
        // On first use a random UUID is stored with apply(), which writes asynchronously. Later
        // calls read back that same string.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    public static boolean isLoadingComplete() {
        return loadingComplete;
    }

    /** Keeps the modules that loading built (AppLoadingActivity); loading is complete from then on. */
    public static void completeLoading(AppModules loaded) {
        modules = loaded;
        loadingComplete = true;
    }

    public static ComplianceModule getComplianceModule() {
        // Callable only after completeLoading; before then modules is null.
        return modules.getComplianceModule();
    }
}
