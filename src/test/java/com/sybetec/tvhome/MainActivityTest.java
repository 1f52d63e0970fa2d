/*
 * Tests MainActivity under Robolectric the way a remote would use it. Each test installs apps,
 * inputs or settings screens on a fresh TvDevice, then launches the home intent through start with
 * optional extras. It then focuses tiles by their String tag, sends key events and checks the
 * intents started, the dialogs shown, the "config" shared preferences and where tiles are laid
 * out. start replaces controller and home, so tile, row, press and the other helpers always act on
 * the latest launched activity. Every key, new intent or dialog choice is followed by idle, so
 * posted work and layout finish before anything is asserted.
 */
package com.sybetec.tvhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextClock;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The jobs of the home screen, driven as a person with a remote would, then their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class MainActivityTest {
    private static final String YOUTUBE = "com.google.android.youtube.tv";
    private static final String NETFLIX = "com.netflix.ninja";
    private static final String VLC = "org.videolan.vlc";
    private static final String KODI = "org.xbmc.kodi";
    private static final String NOTES = "com.example.notes";
    private static final String STORE = "com.android.vending";
    /**
     * TvDevice.input takes the part of an input id before the first '/' as the input service's
     * package.
     */
    private static final String HDMI1 = "com.example.tvinput/.HdmiService/HW1";

    /**
     * Started activities, started services and the shared preferences are all read back from this
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private TvDevice tv;
    /**
     * Set again by every start call, and used by newIntent, resume and the configuration change to
     * drive the current activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity home;

    /**
     * A new TvDevice per test gives each test an empty TV input list. YouTube comes from the
     * built-in list and VLC is a leanback app outside it, so both show in the default row.
     */
    @Before
    public void setUp() {
        tv = new TvDevice();
        tv.app(YOUTUBE, "YouTube", true, false);
        tv.app(VLC, "VLC", true, false);
    }

    // 1. Home screen
    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void homeScreenIsFullScreenWithClockRowsAndIconsScaledFrom1920() {
        start();
        // The home screen runs without an action bar, so it can fill the screen.
        assertNull(home.getActionBar());
        assertFalse(home.getWindow().hasFeature(Window.FEATURE_ACTION_BAR));
        assertTrue(home.getWindow().getDecorView().getBackground() instanceof LayerDrawable);
        // With no extras there are no quick icons, so the keys run: network icon, the apps row,
        // then Settings and Add.
        assertEquals(Arrays.asList("network", YOUTUBE, VLC, "settings", "add"), keys());
        // at 1280 wide every size is 2/3 of the 1920 layout: a 64 margin and 172-wide tiles
        View settings = tile("settings");
        assertEquals(64, Start.at(settings)[0]);
        assertEquals(172, settings.getWidth());
        // The gap between Settings and Add also scales, 36 becoming 24: 64 + 172 + 24 = 260.
        assertEquals(64 + 172 + 24, Start.at(tile("add"))[0]);
        // Both are 12-hour patterns read from the TextClocks: the date first, then the time.
        assertEquals(Arrays.asList("EEEE, d MMMM", "h:mm"), clocks());
    }

    // 2. Apps row
    @Test
    public void appsRowShowsBuiltInAppsThenTvAppsWithBannersAndGrowsUpward() {
        tv.app(NETFLIX, "Netflix", true, false);
        tv.app(NOTES, "Notes", false, false);
        tv.banner(YOUTUBE, new ColorDrawable(0xFFC4302B));
        start();
        // Built-in apps come first in their listed order (YouTube, Netflix), then the other
        // leanback apps (VLC). Notes, a launcher app for phones only, is left out of the default
        // row.
        assertEquals(Arrays.asList(YOUTUBE, NETFLIX, VLC), row());
        // a banner tile names its app below it while focused; others show their name inside
        TextView caption = (TextView) ((ViewGroup) tile(YOUTUBE).getParent()).getChildAt(1);
        assertEquals("YouTube", caption.getText().toString());
        assertEquals(View.INVISIBLE, caption.getVisibility());
        tile(YOUTUBE).requestFocus();
        assertEquals(View.VISIBLE, caption.getVisibility());
        // VLC has no banner, so the first text found in its tile is its own name.
        assertEquals("VLC", Start.label(tile(VLC)));

        for (int i = 0; i < 5; i++) tv.app("com.example.app" + i, "App " + i, true, false);
        // An explicit list also keeps Notes, a phone-only app; seven tiles are more than one row
        // holds.
        start("apps", "com.example.app0 com.example.app1 com.example.app2 com.example.app3 "
                + "com.example.app4 " + YOUTUBE + " " + NOTES);
        assertEquals(7, row().size());
        // two rows start higher than one (604), the second row under the first
        assertEquals(400, Start.at(tile("com.example.app0"))[1]);
        // Each row sits 224 below the one above: 400, then 624 for the second row and 848 for the
        // bottom row.
        assertEquals(624, Start.at(tile(NOTES))[1]);
        assertEquals(848, Start.at(tile("settings"))[1]);
    }

    // 3. Open an app
    @Test
    public void okOnAnAppOpensItsLeanbackIntentElseItsLauncherIntent() {
        tv.app(NOTES, "Notes", false, false);
        // The configured list may be separated by commas as well as by spaces.
        start("apps", VLC + "," + NOTES);
        press(VLC, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent opened = started();
        // TvDevice.app names each app's only activity after its package plus ".Main".
        assertEquals(new ComponentName(VLC, VLC + ".Main"), opened.getComponent());
        assertTrue(opened.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        // A click does what OK does. Notes has only a phone launcher activity, so its launcher
        // intent is used.
        tile(NOTES).performClick();
        assertTrue(started().hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    // 4. Play Store
    @Test
    public void playStoreTileOpensTheStore() {
        tv.app(STORE, "Google Play Store", true, true);
        start();
        // The store, a system app, is not part of the apps row, yet it gets a tile of its own
        // labelled "Play Store".
        assertEquals(Arrays.asList(YOUTUBE, VLC), row());
        assertEquals("Play Store", Start.label(tile(STORE)));
        press(STORE, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(STORE, started().getComponent().getPackageName());
    }

    // 5. HDMI inputs
    @Test
    public void okOnAnHdmiInputOpensItInTheInputPlayer() {
        tv.input(HDMI1, "Console", TvInputInfo.TYPE_HDMI, null);
        // This activity handles the passthrough content URI with ACTION_VIEW, so it is the one
        // chosen to show the input.
        tv.activity("com.google.android.tv.inputplayer", "com.google.android.tv.inputplayer.Player",
                passthrough(), Intent.CATEGORY_DEFAULT);
        start();
        assertEquals("Console", Start.label(tile(HDMI1)));
        press(HDMI1, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent opened = started();
        assertEquals("com.google.android.tv.inputplayer.Player", opened.getComponent().getClassName());
        assertEquals(TvContract.buildChannelUriForPassthroughInput(HDMI1), opened.getData());
    }

    // 6. Settings
    @Test
    public void settingsTileOpensSystemSettings() {
        start();
        press("settings", KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
    }

    // 7. Add app
    @Test
    public void addAppListsTheOtherAppsByNameAndAppendsThePick() {
        tv.app(NOTES, "notes", false, false);
        tv.app(KODI, "Kodi", true, false);
        // Here the configured row holds only YouTube, so every other installed app can be offered.
        start("apps", YOUTUBE);
        press("add", KeyEvent.KEYCODE_DPAD_CENTER);
        // The title comes first, then the names in alphabetical order ignoring case ("notes" sits
        // between Kodi and VLC). Phone-only apps are offered too.
        assertEquals(Arrays.asList("Add an app", "Kodi", "notes", "VLC"), texts(dialog()));
        choose("notes");
        // The pick is appended to the saved list with a comma; the row is rebuilt and focus moves
        // to the new tile.
        assertEquals(YOUTUBE + "," + NOTES, saved("apps"));
        assertEquals(Arrays.asList(YOUTUBE, NOTES), row());
        assertTrue(tile(NOTES).isFocused());

        // This list holds every installed launcher app, so the dialog offers nothing and shows
        // only a message and OK.
        start("apps", YOUTUBE + " " + VLC + " " + NOTES + " " + KODI);
        tile("add").performClick();
        assertEquals(Arrays.asList("Every app is already here", "OK"), texts(dialog()));
    }

    // 8. Edit menu, and Move through it
    @Test
    public void menuKeyOpensTheEditMenuAndMoveReordersTheRow() {
        start("apps", YOUTUBE + "," + VLC);
        // MENU on a focused app tile opens the edit menu directly.
        press(YOUTUBE, KeyEvent.KEYCODE_MENU);
        assertEquals(Arrays.asList("Move", "Replace", "Remove from home", "Uninstall"),
                texts(dialog()));
        choose("Move");
        assertEquals(View.VISIBLE, hint().getVisibility());
        // While moving, each left or right key swaps the tile with its neighbour.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Arrays.asList(VLC, YOUTUBE), row());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, hint().getVisibility());
        // OK ends the move, hides the hint and saves the new order.
        assertEquals(VLC + "," + YOUTUBE, saved("apps"));
    }

    @Test
    public void heldOkOpensTheEditMenuAndReplacePutsThePickInThatSlot() {
        tv.app(KODI, "Kodi", true, false);
        start("apps", YOUTUBE + "," + VLC);
        View youtube = tile(YOUTUBE);
        youtube.requestFocus();
        long down = SystemClock.uptimeMillis();
        // The second down event, a repeat sent 600 ms later with FLAG_LONG_PRESS, stands for OK
        // being held. It opens the edit menu, and the UP that follows launches nothing.
        home.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER, 0));
        home.dispatchKeyEvent(new KeyEvent(down, down + 600, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        home.dispatchKeyEvent(new KeyEvent(down, down + 700, KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_DPAD_CENTER, 0));
        assertNull("the held OK opens no app", started());
        choose("Replace");
        // The dialog is titled with the app being replaced. VLC is already in the row, so only
        // Kodi is offered.
        assertEquals(Arrays.asList("Replace YouTube", "Kodi"), texts(dialog()));
        choose("Kodi");
        // Kodi takes YouTube's slot, first in the list, rather than being appended.
        assertEquals(KODI + "," + VLC, saved("apps"));
    }

    // 9. Quick-settings icons
    @Test
    public void quickIconsOpenTheMakersPanelElseTheStockScreen() {
        tv.settings(Settings.ACTION_SOUND_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS);
        // A service for this SHOW_WINDOW action stands for the TV maker's own settings panel.
        tv.service("com.tcl.settings", "com.tcl.settings.ShowWindowService",
                "com.tcl.settings.SHOW_WINDOW");
        start("quick", "sound,bluetooth");
        // Quick icons come before the network icon, in the order the extra names them.
        assertEquals(Arrays.asList("quick:sound", "quick:bluetooth", "network"),
                keys().subList(0, 3));
        press("quick:sound", KeyEvent.KEYCODE_DPAD_CENTER);
        Intent panel = shadowOf(app).getNextStartedService();
        assertEquals("com.tcl.settings.SHOW_WINDOW", panel.getAction());
        // Sound is opened through the panel service with the "SoundPreset" type, and no activity
        // is started.
        assertEquals("SoundPreset", panel.getStringExtra("Type"));
        assertNull(started());
        press("quick:bluetooth", KeyEvent.KEYCODE_DPAD_CENTER);
        // Even with the panel service present, Bluetooth opens the stock Bluetooth settings
        // screen.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started().getAction());
    }

    // 10. Network icon
    @Test
    public void networkIconFollowsConnectivityAndOpensWifiSettings() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        start();
        // Robolectric's default active network is shown as Ethernet.
        assertEquals("Ethernet", Start.label(tile("network")));
        NetworkCapabilities wifi = wifi(-50);
        shadowOf(cm).setNetworkCapabilities(network, wifi);
        // The capability change is handed to every callback the activity registered, as the system
        // would do.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onCapabilitiesChanged(network, wifi);
        idle();
        assertEquals("Wi-Fi", Start.label(tile("network")));
        press("network", KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
    }

    // 11. Set-up by intent extras
    @Test
    public void extrasSetUpTheRowAndQuickIconsAtStartAndOnANewIntent() {
        tv.settings(Settings.ACTION_DISPLAY_SETTINGS);
        // Extras given at launch set the row and the quick icons, and the stamp is saved.
        start("apps", VLC, "quick", "picture", "stamp", "1");
        assertEquals(Arrays.asList(VLC), row());
        assertEquals("quick:picture", keys().get(0));
        newIntent(Start.home().putExtra("apps", YOUTUBE + "," + VLC)
                .putExtra("quick", "none").putExtra("stamp", "2"));
        assertEquals(Arrays.asList("network", YOUTUBE, VLC), keys().subList(0, 3));
        assertEquals("2", saved("stamp"));
    }

    // 12. Languages
    @Test
    @Config(qualifiers = "de-w1920dp-h1080dp-land-mdpi")
    public void textsAndDateFollowTheLanguageAndAChangeRecreatesTheScreen() {
        start();
        assertEquals("Einstellungen", Start.label(tile("settings")));
        assertEquals("EEEE, d. MMMM", clocks().get(0));
        MainActivity german = home;
        // the system sets the new language as the default, then hands on the change
        Configuration french = new Configuration(home.getResources().getConfiguration());
        french.setLocale(Locale.FRANCE);
        // The default locale is changed before the configuration, because the texts follow the
        // default locale.
        Locale.setDefault(Locale.FRANCE);
        controller.configurationChange(french);
        idle();
        home = controller.get();
        // The activity is recreated rather than updated in place.
        assertNotSame(german, home);
        assertEquals("Paramètres", Start.label(tile("settings")));
    }

    // 13. Installed, removed or changed apps
    @Test
    public void aPackageChangeRebuildsTheRowOnResume() {
        start();
        tv.app(KODI, "Kodi", true, false);
        // A resume with no package change in between leaves the row as it was.
        resume();
        assertFalse(row().contains(KODI));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + KODI)));
        idle();
        // The broadcast alone does not rebuild the row; the rebuild waits for the next resume.
        assertFalse(row().contains(KODI));
        resume();
        assertTrue(row().contains(KODI));
    }

    // 14. Back
    @Test
    public void backDoesNothing() {
        start();
        press(YOUTUBE, KeyEvent.KEYCODE_BACK);
        // BACK is consumed on the home screen: the activity keeps running and nothing is launched.
        assertFalse(home.isFinishing());
        assertNull(started());
    }

    @Test
    public void appListKeepsTheConfiguredOrderAndAutoFillStopsAtOneRowOfUserApps() {
        tv.app(NOTES, "Notes", false, false);
        start("apps", ", " + VLC + " missing.app " + NOTES + "," + VLC);
        // The empty entry and missing.app are skipped, and the second VLC is dropped, so the
        // first-seen order is kept.
        assertEquals(Arrays.asList(VLC, NOTES), row());

        // auto-fill: updated system apps count, system apps, the store, settings, launchers
        // and the home screen itself do not, and one row of 6 is the most
        tv.app("com.example.a", "A", true, true).flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        tv.app("com.example.b", "B", true, true);
        for (String other : Arrays.asList(STORE, TvDevice.SETTINGS_PACKAGE,
                "com.google.android.tvlauncher", app.getPackageName()))
            tv.app(other, other, true, false);
        // Six more user apps are added, more than fit beside YouTube in one row.
        for (int i = 0; i < 6; i++) tv.app("com.example.c" + i, "C" + i, true, false);
        start("apps", "auto");
        // The row holds YouTube plus five others. com.example.b, Notes, VLC, c4 and c5 are not in
        // it.
        assertEquals(Arrays.asList(YOUTUBE, "com.example.a", "com.example.c0", "com.example.c1",
                "com.example.c2", "com.example.c3"), row());
    }

    @Test
    public void aRepeatedStampIsIgnoredAndOnlyASavingIntentRebuilds() {
        tv.settings(Settings.ACTION_SOUND_SETTINGS);
        start("apps", VLC, "quick", "sound", "stamp", "7");
        View add = tile("add");
        // The stamp "7" was seen already, so this intent is ignored and the saved list stays VLC.
        newIntent(Start.home().putExtra("apps", YOUTUBE).putExtra("stamp", "7"));
        assertEquals(VLC, saved("apps"));
        newIntent(Start.home());
        // An intent without extras saves nothing, and the same Add view shows the screen was not
        // rebuilt.
        assertSame(add, tile("add"));
        // A blank apps value and "NONE" in any case clear both saved values. The screen is rebuilt
        // with the default row and no quick icons.
        newIntent(Start.home().putExtra("apps", " ").putExtra("quick", "NONE"));
        assertNull(saved("apps"));
        assertNull(saved("quick"));
        assertNotSame(add, tile("add"));
        assertEquals(Arrays.asList("network", YOUTUBE, VLC), keys().subList(0, 3));
    }

    @Test
    public void quickNamesKeepTheirOrderAndOnlyThoseThatOpenSomething() {
        tv.settings(Settings.ACTION_SOUND_SETTINGS, Settings.ACTION_DISPLAY_SETTINGS);
        // Names are matched ignoring case. "bogus" is unknown, the second "picture" is a
        // duplicate, and Bluetooth has no settings screen on this TV, so all three are dropped.
        start("quick", ",Picture bogus sound picture BLUETOOTH");
        assertEquals(Arrays.asList("quick:picture", "quick:sound", "network"),
                keys().subList(0, 3));
        // The picture icon opens the display settings and is labelled "Picture".
        assertEquals("Picture", Start.label(tile("quick:picture")));
    }

    @Test
    public void hdmiTilesAreTopLevelShownInputsByIdWithTheirBestLabel() {
        // Besides the HDMI inputs, this sets up a tuner, a child of t/1 and a hidden input, which
        // must all stay off the bottom row.
        tv.input("t/5", null, TvInputInfo.TYPE_HDMI, null);
        tv.input("t/1", "HDMI 1", TvInputInfo.TYPE_HDMI, null);
        tv.input("t/0", "Tuner", TvInputInfo.TYPE_TUNER, null);
        tv.input("t/2", "Child", TvInputInfo.TYPE_HDMI, "t/1");
        tv.input("t/3", "Hidden", TvInputInfo.TYPE_HDMI, null);
        tv.input("t/4", "HDMI 4", TvInputInfo.TYPE_HDMI, null);
        tv.input("t/6", "HDMI 6", TvInputInfo.TYPE_HDMI, null);
        tv.input("t/7", "HDMI 7", TvInputInfo.TYPE_HDMI, null);
        TvInputInfo.TvInputSettings.putHiddenTvInputs(app, Collections.singleton("t/3"), 0);
        TvInputInfo.TvInputSettings.putCustomLabels(app,
                Collections.singletonMap("t/4", "Console"), 0);
        start();
        // Inputs are ordered by id, and only four fit before Settings and Add, so t/7 is left out.
        assertEquals(Arrays.asList("t/1", "t/4", "t/5", "t/6", "settings", "add"), bottom());
        // A custom label wins over the input's own label, and an input with no label is shown as
        // "HDMI".
        assertEquals(Arrays.asList("HDMI 1", "Console", "HDMI"),
                Arrays.asList(Start.label(tile("t/1")), Start.label(tile("t/4")),
                        Start.label(tile("t/5"))));
        tv.app(STORE, "Google Play Store", true, true);
        start();
        // The Play Store tile takes the first slot and pushes t/6 out, so the bottom row still
        // holds six tiles.
        assertEquals(Arrays.asList(STORE, "t/1", "t/4", "t/5", "settings", "add"), bottom());
    }

    @Test
    public void anInputOpensInLiveTvElseThroughAnyHandlerOfItsUri() {
        // as on a TV, an intent that nothing handles fails to start
        shadowOf(app).checkActivities(true);
        tv.input(HDMI1, "HDMI 1", TvInputInfo.TYPE_HDMI, null);
        start();
        press(HDMI1, KeyEvent.KEYCODE_DPAD_CENTER);
        // No activity handles the passthrough URI yet, so nothing starts.
        assertNull(started());

        tv.activity("com.example.player", "com.example.player.Play", passthrough(),
                Intent.CATEGORY_DEFAULT);
        press(HDMI1, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent opened = started();
        // With only a generic handler, the intent is sent without a component, so any matching
        // activity can open it.
        assertNull(opened.getComponent());
        assertEquals(TvContract.buildChannelUriForPassthroughInput(HDMI1), opened.getData());

        tv.activity("com.droidlogic.android.tv", "com.android.tv.TvActivity", passthrough(),
                Intent.CATEGORY_DEFAULT);
        press(HDMI1, KeyEvent.KEYCODE_DPAD_CENTER);
        // Once the Live TV activity is installed, it is named explicitly and preferred over the
        // generic handler.
        assertEquals("com.android.tv.TvActivity", started().getComponent().getClassName());
    }

    @Test
    public void moveIgnoresStepsPastTheEndsSwallowsOtherKeysAndSavesWhenItEnds() {
        start("apps", YOUTUBE + "," + VLC);
        tile(VLC).performLongClick();
        choose("Move");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right from the last slot, and down and up, do not move the tile; volume is swallowed
        // too.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue("the keys are consumed, so focus stays on the moving tile",
                tile(VLC).isFocused());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(Arrays.asList(VLC, YOUTUBE), row());
        // Moving changes the row at once, but nothing is saved until the move ends.
        assertEquals(YOUTUBE + "," + VLC, saved("apps"));
        // BACK also ends the move and saves the new order, without leaving the home screen.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(VLC + "," + YOUTUBE, saved("apps"));
        assertFalse(home.isFinishing());
    }

    @Test
    public void editMenuUninstallsUserAppsShowsSystemAppInfoAndRemoveMovesFocus() {
        tv.app(STORE, "Google Play Store", true, true);
        start("apps", YOUTUBE + "," + STORE + "," + VLC);
        tile(YOUTUBE).performLongClick();
        choose("Uninstall");
        Intent uninstall = started();
        // YouTube is a user app, so Uninstall sends ACTION_DELETE with its package URI.
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + YOUTUBE, uninstall.getDataString());
        tile(STORE).performLongClick();
        // For a system app such as the store, the fourth entry becomes "App info" instead of
        // Uninstall.
        assertEquals("App info", texts(dialog()).get(3));
        choose("App info");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());

        tile(STORE).performLongClick();
        choose("Remove from home");
        assertEquals(YOUTUBE + "," + VLC, saved("apps"));
        // Removing a tile focuses the tile to its right; removing the last one in the row focuses
        // the one to its left.
        assertTrue(tile(VLC).isFocused());
        tile(VLC).performLongClick();
        choose("Remove from home");
        assertTrue(tile(YOUTUBE).isFocused());
        tile(YOUTUBE).performLongClick();
        choose("Remove from home");
        // With the last app removed, the empty string is saved, which differs from an unset value,
        // and focus goes to Add.
        assertEquals("", saved("apps"));
        assertTrue(tile("add").isFocused());
    }

    @Test
    public void networkStateIsOfflineEthernetOrWifiBarsBySignal() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The signal strength of -60 stays fixed; only the WifiManager level changes from one loop
        // pass to the next.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi(-60));
        // Robolectric's WifiManager turns any signal into this share of the top level
        float[] levels = {0f, 0.5f, 1f};
        int[][] bars = {LineIcon.WIFI_1, LineIcon.WIFI_2, LineIcon.WIFI};
        for (int i = 0; i < 3; i++) {
            ShadowWifiManager.setSignalLevelInPercent(levels[i]);
            start();
            // Levels 0, 0.5 and 1 map to the one-bar, two-bar and full Wi-Fi glyphs.
            assertSame(bars[i], glyph());
        }
        // With the default network inactive, the icon shows Offline and the slashed glyph.
        shadowOf(cm).setDefaultNetworkActive(false);
        start();
        assertEquals("Offline", Start.label(tile("network")));
        assertSame(LineIcon.SLASH, glyph());
    }

    /**
     * Extras come in name and value pairs, so the array must have an even length. setup takes the
     * activity through create, start and resume, and makes it visible.
     */
    private MainActivity start(String... extras) {
        Intent intent = Start.home();
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        home = controller.get();
        return home;
    }

    private void newIntent(Intent intent) {
        controller.newIntent(intent);
        idle();
    }

    private void resume() {
        // Pausing, then resuming, is what returning to the home screen does; only a resume
        // rebuilds after a package change.
        controller.pause().resume();
        idle();
    }

    /**
     * Tags of all tiles and icons, in screen order from Start.tiles.
     */
    private List<String> keys() {
        List<String> out = new ArrayList<>();
        for (View t : Start.tiles(home)) out.add((String) t.getTag());
        return out;
    }

    /** The apps row: the tiles above the bottom row, which starts at Settings' top. */
    private List<String> row() {
        List<String> out = new ArrayList<>();
        int bottom = Start.at(tile("settings"))[1];
        for (View t : Start.tiles(home)) {
            int y = Start.at(t)[1];
            // Icons carry a content description and app tiles do not, so this keeps the quick and
            // network icons out of the row.
            if (y < bottom && t.getContentDescription() == null) out.add((String) t.getTag());
        }
        return out;
    }

    private List<String> bottom() {
        List<String> out = new ArrayList<>();
        int bottom = Start.at(tile("settings"))[1];
        // An exact y match with Settings, so only the tiles of the bottom row are kept.
        for (View t : Start.tiles(home)) if (Start.at(t)[1] == bottom) out.add((String) t.getTag());
        return out;
    }

    /**
     * Fails with every key on screen, so a missing tile is easy to spot.
     */
    private View tile(String key) {
        for (View t : Start.tiles(home)) if (t.getTag().equals(key)) return t;
        throw new AssertionError("no tile " + key + " in " + keys());
    }

    private void press(String key, int code) {
        // Focus comes first, because the key events go to the focused view.
        tile(key).requestFocus();
        key(code);
    }

    /**
     * Each key is a DOWN and an UP with no repeat, so it is a short press and never a held one.
     */
    private void key(int code) {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /**
     * Pops the next started activity from the queue, or returns null when none is left, so each
     * intent is checked once.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private String saved(String name) {
        return app.getSharedPreferences("config", Context.MODE_PRIVATE).getString(name, null);
    }

    /**
     * The hint is found by its English text, "Use the", anywhere in the window.
     */
    private TextView hint() {
        for (View v : Start.all(home.getWindow().getDecorView()))
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("Use the"))
                return (TextView) v;
        throw new AssertionError("no hint");
    }

    private View dialog() {
        // The idle comes first, so a dialog posted by the last key has been shown before it is
        // read.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** Clicks the row with this text in the dropdown or the panel. */
    private void choose(String text) {
        for (View v : Start.all(dialog())) {
            if (!(v instanceof TextView) || !text.equals(((TextView) v).getText().toString()))
                continue;
            // A ListView row is clicked through performItemClick, so the list's item-click
            // listener fires as it would for a real pick.
            if (v.getParent() instanceof ListView) {
                ListView list = (ListView) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, position);
            } else {
                v.performClick();
            }
            idle();
            return;
        }
        throw new AssertionError("no row " + text);
    }

    /** The date's and the time's 12-hour patterns. */
    private List<String> clocks() {
        List<String> out = new ArrayList<>();
        for (View v : Start.all(home.getWindow().getDecorView()))
            if (v instanceof TextClock) out.add(((TextClock) v).getFormat12Hour().toString());
        return out;
    }

    /**
     * Only visible TextViews are kept, so hidden rows and captions do not show up in the expected
     * texts.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : Start.all(root))
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
                out.add(((TextView) v).getText().toString());
        return out;
    }

    private int[] glyph() {
        LayerDrawable icon = (LayerDrawable) ((ImageView) ((ViewGroup) tile("network"))
                .getChildAt(0)).getDrawable();
        // Layer 1 of the network icon is the line glyph, and its ops array is compared by identity
        // with the LineIcon constants.
        return ReflectionHelpers.getField(icon.getDrawable(1), "ops");
    }

    private static NetworkCapabilities wifi(int signal) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The signal strength is given in dBm.
        caps.setSignalStrength(signal);
        return caps;
    }

    /** What handles an HDMI input's passthrough URI. */
    private static IntentFilter passthrough() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        // Matches content URIs of the TvContract authority on any path, as passthrough channel
        // URIs are.
        filter.addDataAuthority(TvContract.AUTHORITY, null);
        return filter;
    }

    /** Runs what is queued, and the layout pass after it. */
    private static void idle() {
        // 50 ms of looper time lets posted runnables and the next layout pass run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
