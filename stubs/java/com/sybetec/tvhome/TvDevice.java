// A stand-in for the TV that runs the home screen, for Robolectric runs: the
// apps it has installed, its HDMI inputs and the settings screens that it
// resolves. What a run puts in is what MainActivity reads back, through the
// real PackageManager and TvInputManager.
package com.sybetec.tvhome;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

final class TvDevice {
    static final String SETTINGS_PACKAGE = "com.android.tv.settings";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(context.getPackageManager());
    private final List<TvInputInfo> inputs = new ArrayList<>();

    /** A TV with no inputs yet; its input list is what the "tv_input" service serves. */
    TvDevice() {
        // driven by a remote, not a touchscreen
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class,
                new ITvInputManager.Default() {
                    @Override public List<TvInputInfo> getTvInputList(int userId) {
                        return new ArrayList<>(inputs);
                    }
                });
    }

    /**
     * Installs an app with one launcher activity, for the TV (leanback) or a phone; returns its
     * application.
     */
    ApplicationInfo app(String pkg, String name, boolean leanback, boolean system) {
        ApplicationInfo app = activity(pkg, pkg + ".Main", new IntentFilter(Intent.ACTION_MAIN),
                leanback ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
        app.nonLocalizedLabel = name;
        if (system) app.flags |= ApplicationInfo.FLAG_SYSTEM;
        return app;
    }

    /** Gives an app that {@link #app} installed a banner. */
    void banner(String pkg, Drawable banner) {
        ApplicationInfo app = activity(pkg, pkg + ".Main", new IntentFilter());
        app.banner = 1;
        packages.addDrawableResolution(pkg, app.banner, banner);
    }

    /**
     * An activity that handles the filter's intents in the given categories, installing its
     * package when it has none yet; returns the package's application.
     */
    ApplicationInfo activity(String pkg, String cls, IntentFilter filter, String... categories) {
        ComponentName c = new ComponentName(pkg, cls);
        ActivityInfo a = packages.addActivityIfNotPresent(c);
        for (String category : categories) filter.addCategory(category);
        if (filter.countActions() > 0) packages.addIntentFilterForActivity(c, filter);
        return a.applicationInfo;
    }

    /** A service that handles the action. */
    void service(String pkg, String cls, String action) {
        ComponentName c = new ComponentName(pkg, cls);
        packages.addServiceIfNotPresent(c);
        packages.addIntentFilterForService(c, new IntentFilter(action));
    }

    /** The stock settings screens that the quick icons and the network icon open. */
    void settings(String... actions) {
        for (String action : actions)
            activity(SETTINGS_PACKAGE, SETTINGS_PACKAGE + action.substring(action.lastIndexOf('.')),
                    new IntentFilter(action), Intent.CATEGORY_DEFAULT);
    }

    /** A TV input of the given TvInputInfo type; a null label leaves only the service's. */
    void input(String id, String label, int type, String parentId) {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = id.substring(0, id.indexOf('/'));
        // the input service has no label of its own
        service.nonLocalizedLabel = "";
        inputs.add(ReflectionHelpers.callConstructor(TvInputInfo.class,
                ClassParameter.from(ResolveInfo.class, service),
                ClassParameter.from(String.class, id),
                ClassParameter.from(int.class, type),
                ClassParameter.from(boolean.class, true),
                ClassParameter.from(CharSequence.class, label),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(android.graphics.drawable.Icon.class, null),
                ClassParameter.from(android.graphics.drawable.Icon.class, null),
                ClassParameter.from(android.graphics.drawable.Icon.class, null),
                ClassParameter.from(String.class, null),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(android.hardware.hdmi.HdmiDeviceInfo.class, null),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, parentId),
                ClassParameter.from(android.os.Bundle.class, null)));
    }
}
