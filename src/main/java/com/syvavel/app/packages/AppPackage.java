/*
 * Registers the app's React Native native modules and its single view manager. Four core modules
 * are always constructed first. Optional modules are then tried by class name through reflection,
 * so a build that lacks their classes still starts. Any lookup or construction failure is logged
 * at debug level and that module is skipped. The list keeps insertion order: core modules, then
 * optional ones in call order. Every module name is logged before the list is returned.
 */
package com.syvavel.app.packages;

import com.syvavel.app.logger.AppLogger;
import com.syvavel.app.datadog.DatadogModule;
import com.syvavel.app.modules.ImmersiveModule;
import com.syvavel.app.modules.UtilityModule;
import com.syvavel.app.modules.play.GamePlayModule;
import com.syvavel.app.packages.webview.CustomWebViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppPackage implements ReactPackage {
    private static final String TAG = "AppPackage";

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new GamePlayModule(reactContext));
        modules.add(new UtilityModule(reactContext));
        modules.add(new DatadogModule(reactContext));
        modules.add(new ImmersiveModule(reactContext));

        // Optional modules are loaded by reflection; missing classes are only logged
        addBatch(reactContext, modules);
        addGooPlayer(reactContext, modules);
        addGstPlayer(reactContext, modules);
        addSky(reactContext, modules);
        addAmazon(reactContext, modules);
        addGoogle(reactContext, modules);

        // Names are logged only after all additions, so the log shows the final list in order.
        for (NativeModule module : modules) {
            AppLogger.d(TAG, "Module: " + module.getName());
        }

        return modules;
    }

    /**
     * Each optional loader follows the same steps: Class.forName, a constructor taking
     * ReactApplicationContext, then newInstance. The catch covers five cases: a missing class, no
     * such constructor, an inaccessible or abstract class, and a constructor that throws, which
     * arrives wrapped in InvocationTargetException. A loaded class that is not a NativeModule
     * throws ClassCastException, which this catch does not include.
     */
    private void addGooPlayer(ReactApplicationContext reactContext, List<NativeModule> modules) {
        try {
            Class<?> gooplayer = Class.forName("com.syvavel.app.gooplayer.GooPlayerModule");
            // getDeclaredConstructor also finds non-public constructors, but calling one that is
            // not accessible raises IllegalAccessException, which is caught below.
            Constructor<?> gooPlayerConstructor = gooplayer.getDeclaredConstructor(ReactApplicationContext.class);
            modules.add((NativeModule) gooPlayerConstructor.newInstance(reactContext));
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
            AppLogger.d(TAG, e.toString());
        }
    }

    private void addGoogle(ReactApplicationContext reactContext, List<NativeModule> modules) {
        try {
            Class<?> appupdate = Class.forName("com.syvavel.app.google.AppUpdateModule");
            Constructor<?> appUpdateConstructor = appupdate.getDeclaredConstructor(ReactApplicationContext.class);
            modules.add((NativeModule) appUpdateConstructor.newInstance(reactContext));
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
            AppLogger.d(TAG, e.toString());
        }
    }

    /**
     * Two separate try blocks, so a missing login class does not stop the purchase module from
     * loading, and vice versa.
     */
    private void addAmazon(ReactApplicationContext reactContext, List<NativeModule> modules) {
            try {
                Class<?> amazonloginClass = Class.forName("com.syvavel.client.amazon.module.AmazonLoginModule");
                Constructor<?> amazonLoginConstructor = amazonloginClass.getDeclaredConstructor(ReactApplicationContext.class);
                modules.add((NativeModule) amazonLoginConstructor.newInstance(reactContext));
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
                AppLogger.d(TAG, e.toString());
            }

            try {
                Class<?> amazonIAPClass = Class.forName("com.syvavel.client.amazon.module.AmazonIAPModule");
                Constructor<?> amazonIAPConstructor = amazonIAPClass.getDeclaredConstructor(ReactApplicationContext.class);
                modules.add((NativeModule) amazonIAPConstructor.newInstance(reactContext));
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
                AppLogger.d(TAG, e.toString());
            }
    }

    private void addGstPlayer(ReactApplicationContext reactContext, List<NativeModule> modules) {
        try {
            Class<?> gstPlayerClass = Class.forName("com.syvavel.app.gstplayer.GstPlayerModule");
            Constructor<?> gstPlayerConstructor = gstPlayerClass.getDeclaredConstructor(ReactApplicationContext.class);
            modules.add((NativeModule) gstPlayerConstructor.newInstance(reactContext));
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
            AppLogger.d(TAG, e.toString());
        }
    }

    /**
     * This class sits outside the app's own package tree but is loaded the same way.
     */
    private void addSky(ReactApplicationContext reactContext, List<NativeModule> modules) {
        try {
            Class<?> skyClass = Class.forName("com.sky.cherry.appsupport.SkyModule");
            Constructor<?> skyConstructor = skyClass.getDeclaredConstructor(ReactApplicationContext.class);
            modules.add((NativeModule) skyConstructor.newInstance(reactContext));
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
            AppLogger.d(TAG, e.toString());
        }
    }

    /**
     * Called first among the optional loaders, so when present it follows directly after the four
     * core modules.
     */
    private void addBatch(ReactApplicationContext reactContext, List<NativeModule> modules) {
        try {
            Class<?> batchClass = Class.forName("com.syvavel.app.batch.BatchModule");
            Constructor<?> batchConstructor = batchClass.getDeclaredConstructor(ReactApplicationContext.class);
            modules.add((NativeModule) batchConstructor.newInstance(reactContext));
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
            AppLogger.d(TAG, e.toString());
        }
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The list is immutable and holds exactly one view manager.
        return Collections.singletonList(new CustomWebViewManager());
    }

}
