/*
 * Application subclass that prepares app-wide services when the process starts. onCreate passes
 * the build's GIS flag to the session singleton, runs the Mapbox service check, starts Mapbox,
 * Crashlytics and Sentry, and then creates the combined analytics object that later code reaches
 * through getAnalytics(context). Static helpers choose the map fragment from the build's map
 * provider. FAQ analytics callbacks are passed on to the same combined analytics.
 */
package com.jalberix.wialon_client;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.multidex.MultiDex;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import com.crashlytics.android.Crashlytics;
import com.jalberix.faq.data.FaqAnalytics;
import com.jalberix.wialon_client.analytics.AllAnalytics;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.ui.fragments.base.BaseMapFragment;
import com.jalberix.wialon_client.ui.fragments.googlemap.GoogleMapFragment;
import com.jalberix.wialon_client.ui.fragments.mapbox.MapboxFragment;
import com.mapbox.mapboxsdk.Mapbox;
import com.wialon.core.Session;

import io.fabric.sdk.android.Fabric;
import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

import java.io.File;

import org.slf4j.LoggerFactory;

public class WialonApp extends Application implements FaqAnalytics {
    /**
     * Set only in onCreate, so getAnalytics returns null if it is called before onCreate has run.
     */
    private Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();

        Session.getInstance().setInternalGis(BuildConfig.IS_INTERNAL_GIS);
        MapboxFragment.checkExternalServiceUri();

        // A Mapbox start-up failure is printed and then ignored, so the remaining services below
        // still start.
        try {
            Mapbox.getInstance(this, getString(R.string.mapbox_access_token));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Fabric.with(this, new Crashlytics());
        // The address is built as https, then the authority, then the path segment "23".
        // encodedAuthority keeps the colon and the @ exactly as written instead of escaping them.
        Sentry.init(new Uri.Builder()
                .scheme("https")
                .encodedAuthority("SENTRY_PUBLIC_KEY:SENTRY_SECRET_KEY@sentry.example")
                .appendPath("23")
                .build()
                .toString(), new AndroidSentryClientFactory(this));

        // Every backend is reached through this one fan-out instance.
        analytics = AllAnalytics.getInstance(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the secondary dex files are installed before
        // any service above is touched.
        MultiDex.install(this);
    }

    /**
     * Resets the logback context and gives the root logger two appenders. One writes to a file in
     * the public Downloads directory with timestamp, thread, level, logger, line and method. The
     * other writes to logcat with only the thread and the message.
     */
    private void initLogger() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops any appenders already configured, so only the two added below remain.
        context.reset();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%date{ISO8601} [%thread] %-5level %logger{36}[%L:%M] - %msg%n");
        encoder.start();

        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setContext(context);
        appender.setFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + File.separator
                + "wialon_client_log.txt");
        appender.setEncoder(encoder);
        // Each encoder and appender is started before it is attached; logback does not let an
        // appender that was never started write events.
        appender.start();

        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(context);
        logcatEncoder.setPattern("[%thread] %msg%n");
        logcatEncoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(context);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.start();

        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.addAppender(appender);
        root.addAppender(logcatAppender);
    }

    /**
     * Only the exact string "Mapbox" selects MapboxFragment. With MAPS_API set to "Google" in this
     * build, the result is GoogleMapFragment.
     */
    public static Class getMapFragmentClass() {
        return BuildConfig.MAPS_API.equals("Mapbox")
                ? MapboxFragment.class
                : GoogleMapFragment.class;
    }

    /**
     * Makes the same choice as getMapFragmentClass, but returns a new instance on each call.
     */
    public static BaseMapFragment getMapFragment() {
        return BuildConfig.MAPS_API.equals("Mapbox")
                ? new MapboxFragment()
                : new GoogleMapFragment();
    }

    /**
     * Casts the application context, so this throws ClassCastException if the app's Application
     * class is not WialonApp.
     */
    public static WialonApp get(Context context) {
        return (WialonApp) context.getApplicationContext();
    }

    public static Analytics getAnalytics(Context context) {
        return get(context).analytics;
    }

    /**
     * Passes each FAQ event on as a custom event with a single key/value attribute.
     */
    @Override
    public void onFaqAnalyticsEvent(String event, String parameter, String value) {
        getAnalytics(this).onCustomEvents(event, parameter, value);
    }
}
