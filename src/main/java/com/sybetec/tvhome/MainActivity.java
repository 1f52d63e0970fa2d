/*
 * Builds an Android TV home screen with a date and clock header, a grid of apps, a bottom row of
 * store, HDMI input, Settings and Add tiles, and round quick-settings and network buttons at the
 * top right. onCreate builds the fixed views and registers the package and network listeners.
 * buildTiles throws away every tile and rebuilds them from the "config" preferences and the
 * PackageManager, whenever dirty is set or new config arrives by intent. Each tile and button is
 * tagged with a key (package name, input id, or a SETTINGS/ADD/NETWORK/"quick:" name), and open()
 * dispatches on that key. The edit menu, the picker panel and move mode change rowApps, save it
 * with saveRow, and rebuild.
 */
package com.sybetec.tvhome;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class MainActivity extends Activity {

    /**
     * Name of the preferences file that holds the "apps", "quick" and "stamp" strings read by
     * appList, quickList and saveConfig.
     */
    private static final String PREFS = "config";
    /**
     * Tile keys for the bottom row; neither contains a '/', so isInput never mistakes them for
     * input ids, and open() tests them before falling back to a package launch.
     */
    private static final String SETTINGS = "settings";
    private static final String ADD = "add";

    private static final String PLAY_STORE = "com.android.vending";

    /**
     * NETWORK tags the network button; QUICK is prefixed to a QUICK_NAMES entry to form a quick
     * button's key, and open() strips it again.
     */
    private static final String NETWORK = "network";
    private static final String QUICK = "quick:";

    // The top-right quick-settings shortcuts; names, labels and glyphs match by position.
    private static final String[] QUICK_NAMES = {"bluetooth", "sound", "picture"};
    /**
     * Passed through Strings.t when the buttons are built, so they become the translated content
     * descriptions.
     */
    private static final String[] QUICK_LABELS = {"Bluetooth", "Sound", "Picture"};
    private static final int[][] QUICK_ICONS = {
            LineIcon.BLUETOOTH, LineIcon.SOUND, LineIcon.PICTURE
    };

    // TCL's own sound/picture panel, started as a service with the panel name in "Type".
    private static final String TCL_SHOW_WINDOW = "com.tcl.settings.SHOW_WINDOW";

    // Players tried for an HDMI input: Google's input player when it handles the
    // passthrough URI, then these live TV activities.
    private static final String INPUT_PLAYER = "com.google.android.tv.inputplayer";
    /**
     * Each entry is {package, activity class}; openInput tries only those entries that resolve for
     * the passthrough view intent.
     */
    private static final String[][] LIVE_TV = {
            {"com.android.tv", "com.android.tv.MainActivity"},
            {"com.droidlogic.android.tv", "com.android.tv.TvActivity"},
    };

    // At most this many HDMI inputs; the Play Store tile takes one of their slots.
    private static final int MAX_INPUTS = 4;

    // Left and right indent of the header and the grid.
    private static final int MARGIN = 96;

    /**
     * Also the jump size for Up and Down in moveKey, so one press moves an app exactly one grid
     * row.
     */
    private static final int PER_ROW = 6;
    private static final int ROW_STEP = 224;   // a tile plus its caption
    /**
     * Design-unit values (1920-wide screen), scaled through px() wherever they are used.
     */
    private static final int ROW1_TOP = 604;   // top of the apps row when there is one row
    private static final int GRID_MIN_TOP = 400; // more rows grow upward, down to here
    private static final int GAP = 36;
    // Top-right icon buttons.
    private static final int ICON_TOP = 76;
    /**
     * A 72-unit square button with a centred 40-unit glyph; buttons sit 12 units apart.
     */
    private static final int ICON_BUTTON = 72;
    private static final int ICON_SIZE = 40;
    private static final int ICON_GAP = 12;

    // networkState() results besides the 1-3 wifi bars
    private static final int OFFLINE = 0;
    /**
     * networkState returns this for any active network that is not wifi, not only wired ones.
     */
    private static final int ETHERNET = 4;

    /**
     * Set by buildTiles before any tile is placed; gridX and gridY read them later, while moveKey
     * re-places tiles.
     */
    private int tileW;
    private int tileH;
    private int gridTop;
    // Store, settings and launcher packages that are never offered as apps.
    private static final List<String> NOT_APPS = Arrays.asList(
            PLAY_STORE,
            "com.android.tv.settings",
            "com.android.tv",
            "com.google.android.tvlauncher",
            "com.google.android.apps.tv.launcherx",
            "com.google.android.leanbacklauncher");

    /**
     * Order matters: showEditMenu treats index 0 as Move, 1 as Replace, 3 as Uninstall or App
     * info, and everything else (index 2) as Remove.
     */
    private static final String[] EDIT_ITEMS =
            {"Move", "Replace", "Remove from home", "Uninstall"};
    private static final String[] EDIT_ITEMS_SYSTEM =
            {"Move", "Replace", "Remove from home", "App info"};

    /**
     * Screen width divided by 1920, set at the start of onCreate; px() multiplies by it, so it
     * stays 1 until then.
     */
    private float scale = 1f;
    /**
     * Absolutely positioned container inside the ScrollView; every child is placed through the
     * left and top margins that at() returns.
     */
    private FrameLayout root;
    private TextView moveHint;
    /**
     * Every focusable tile and round button, in creation order; tile() and the focus restore in
     * buildTiles search it by tag, and buildTiles removes each entry's wrapper from its parent.
     */
    private final List<View> tiles = new ArrayList<>();
    /**
     * Tag of the view that last gained focus; buildTiles and the edit and add actions use it to
     * pick the view that gets focus after a rebuild.
     */
    private String focusedKey;
    /**
     * Tag of the tile in move mode; while it is non-null, that tile's key listener hands every key
     * to moveKey.
     */
    private String movingKey;
    /**
     * Set once a held OK has opened the edit menu, so that releasing OK does not also launch the
     * app.
     */
    private boolean longPressed;
    /**
     * Starts true so that the first onResume builds the grid.
     */
    private boolean dirty = true;

    // The apps row in order; saveRow persists exactly this list.
    private final List<String> rowApps = new ArrayList<>();

    // an app finishing install or uninstall rebuilds the grid on the way back
    private final BroadcastReceiver packagesChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only marks the grid stale; the rebuild happens in the next onResume, so nothing is
            // rebuilt while another app is in front.
            dirty = true;
        }
    };

    // The network icon, redrawn on connectivity changes.
    private ImageView netIcon;
    /**
     * -1 matches no state that networkState returns, so the next refreshNetwork always draws the
     * glyph.
     */
    private int netState = -1;

    /**
     * The callbacks arrive off the main thread, so each one posts refreshNetwork to the UI thread,
     * because it changes views.
     */
    private final ConnectivityManager.NetworkCallback networkChanged =
            new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            runOnUiThread(() -> refreshNetwork());
        }

        @Override
        public void onLost(Network network) {
            runOnUiThread(() -> refreshNetwork());
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            runOnUiThread(() -> refreshNetwork());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores any extras before anything is built; onCreate builds no tiles itself, and the
        // first onResume does it, because dirty starts true.
        saveConfig(getIntent());
        loadFonts();
        // For example, a 3840-wide screen gives a scale of 2, so px(96) = 192; a 1280-wide screen
        // gives about 0.667, so px(96) = 64.
        scale = getResources().getDisplayMetrics().widthPixels / 1920f;
        getWindow().setBackgroundDrawable(background());

        // Lets the page scroll when the grid and bottom row are taller than the screen, following
        // the focused tile.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Keep the focused tile's lift from being cut off by the ScrollView edge.
        scroll.setClipChildren(false);

        root = new FrameLayout(this);
        root.setClipChildren(false);
        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        // Remembered so that onConfigurationChanged can tell whether the language really changed.
        shownLocale = Locale.getDefault();
        String datePattern = Strings.datePattern();
        // The date pattern is the same in 12- and 24-hour mode; only the time switches between
        // "h:mm" and "H:mm", with no AM/PM marker.
        TextClock date = clock(datePattern, datePattern, px(30),
                0xA8FFFFFF, regular);
        TextClock time = clock("h:mm", "H:mm", px(176), 0xFFFFFFFF, semibold);
        // tighter tracking and tabular figures for the big clock
        time.setLetterSpacing(-0.028f);
        time.setFontFeatureSettings("tnum");
        // without font padding the clock sits closer to the date above it
        time.setIncludeFontPadding(false);
        header.addView(date);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A negative margin pulls the large time up under the date line.
        timeParams.topMargin = px(-20);
        header.addView(time, timeParams);
        // The header's top-left corner sits at (96, 92) design units.
        root.addView(header, at(px(MARGIN), px(92),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        moveHint = text(px(24), 0xA8FFFFFF, regular);
        moveHint.setText(Strings.t("Use the arrows to move it, then press OK"));
        moveHint.setVisibility(View.GONE);
        // placed in buildTiles, once the grid height is known for this row count
        root.addView(moveHint, at(px(MARGIN), px(540),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The ScrollView becomes the window's content, and root scrolls inside it.
        setContentView(scroll);

        // rebuild the grid when apps are installed, removed or changed
        IntentFilter pkg = new IntentFilter();
        pkg.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkg.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkg.addAction(Intent.ACTION_PACKAGE_CHANGED);
        pkg.addDataScheme("package");
        // From API 33, a receiver registered at runtime must declare whether it is exported; the
        // package broadcasts come from the system, so the receiver is registered as exported.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(packagesChanged, pkg, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(packagesChanged, pkg);

        // follow the default network so the network icon stays current
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            try {
                // On API 24 and up this follows only the network the device is actually using;
                // older releases use a request with default capabilities. Any exception is
                // swallowed, so the screen still starts, just without live icon updates.
                if (Build.VERSION.SDK_INT >= 24)
                    cm.registerDefaultNetworkCallback(networkChanged);
                else
                    cm.registerNetworkCallback(
                            new NetworkRequest.Builder().build(), networkChanged);
            } catch (Exception ignored) { }
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registrations in onCreate.
        unregisterReceiver(packagesChanged);
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Wrapped in try because unregistering a callback whose registration failed in
            // onCreate throws.
            try { cm.unregisterNetworkCallback(networkChanged); }
            catch (Exception ignored) { }
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent.
        setIntent(intent);
        // Rebuilds only when saveConfig actually stored something.
        if (saveConfig(intent)) buildTiles();
    }

    // The apps row and the quick icons may arrive as intent extras; an extra
    // carrying the same `stamp` as the last saved one is ignored.
    private boolean saveConfig(Intent intent) {
        // Both extras are optional; an intent with neither one changes nothing.
        String apps = intent == null ? null : intent.getStringExtra("apps");
        String quick = intent == null ? null : intent.getStringExtra("quick");
        if (apps == null && quick == null) return false;
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String stamp = intent.getStringExtra("stamp");
        // If the stamp equals the stored one, this delivery was already applied, so it is skipped;
        // an intent without a stamp is always applied.
        if (stamp != null && stamp.equals(p.getString("stamp", null))) return false;
        SharedPreferences.Editor ed = p.edit();
        if (stamp != null) ed.putString("stamp", stamp);
        if (apps != null) {
            apps = apps.trim();
            // An empty value or "auto" (any case) removes the key, so appList goes back to
            // Apps.LIST plus installed apps.
            if (apps.isEmpty() || apps.equalsIgnoreCase("auto")) ed.remove("apps");
            else ed.putString("apps", apps);
        }
        if (quick != null) {
            quick = quick.trim();
            // An empty value or "none" removes the key, so quickList returns an empty list and no
            // quick buttons are drawn.
            if (quick.isEmpty() || quick.equalsIgnoreCase("none"))
                ed.remove("quick");
            else ed.putString("quick", quick);
        }
        ed.apply();
        // Makes the next onResume rebuild, even when the caller does not rebuild right away.
        dirty = true;
        return true;
    }

    /**
     * Builds the package list for the apps row. A configured list is split on commas and
     * whitespace, so "a, b  c" gives a, b and c. Empty pieces, duplicates and packages without a
     * launch intent are dropped. With no configured list, the code starts from Apps.LIST and tops
     * it up below.
     */
    private List<String> appList(PackageManager pm) {
        List<String> out = new ArrayList<>();
        String configured = getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString("apps", null);
        String[] source = configured != null ? configured.split("[,\\s]+") : Apps.LIST;
        for (String pkg : source)
            if (!pkg.isEmpty() && !out.contains(pkg) && launchIntent(pm, pkg) != null)
                out.add(pkg);
        // without a configured list, fill the row with installed non-system apps
        if (configured != null) return out;
        // Only leanback launcher entries are considered; the PER_ROW cap counts the Apps.LIST
        // entries already added, so if there are six or more of them, nothing is added here.
        List<ResolveInfo> all = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), 0);
        for (ResolveInfo ri : all) {
            if (out.size() >= PER_ROW) break;
            String pkg = ri.activityInfo.packageName;
            int flags = ri.activityInfo.applicationInfo.flags;
            // An updated system app is not treated as a system app here, so it can be filled into
            // the row.
            boolean system = (flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
            if (system || out.contains(pkg) || NOT_APPS.contains(pkg)
                    || pkg.equals(getPackageName())) continue;
            out.add(pkg);
        }
        return out;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before building, so that a broadcast arriving during the build marks the grid
        // stale again.
        if (dirty) {
            dirty = false;
            buildTiles();
        }
        refreshNetwork();
        // make sure the remote has something focused to move from
        if (getCurrentFocus() == null && !tiles.isEmpty()) tiles.get(0).requestFocus();
    }

    // the activity restarts into a new system language
    private Locale shownLocale;
    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // A new default locale recreates the activity, so the clocks, date pattern and Strings.t
        // labels are built again in the new language.
        if (!Locale.getDefault().equals(shownLocale)) recreate();
    }

    private Drawable background() {
        // Three stacked layers: a dark vertical gradient, a warm glow centred above the top-left
        // corner (0.08, -0.12 as fractions of the size) and a cool glow beyond the bottom-right
        // corner (1.00, 1.10).
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF15100F, 0xFF0A0809, 0xFF050405});
        GradientDrawable warm = radial(0x36FF8048, 0.08f, -0.12f, px(1250));
        GradientDrawable cool = radial(0x2EAA3C8C, 1.00f, 1.10f, px(1000));
        return layered(base, warm, cool);
    }

    private static GradientDrawable radial(int color, float cx, float cy, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The outer colour is the same RGB with zero alpha, so the glow fades to transparent
        // rather than to black; 0x36FF8048 fades to 0x00FF8048.
        d.setColors(new int[]{color, color & 0x00FFFFFF});
        d.setGradientCenter(cx, cy);
        d.setGradientRadius(radius);
        return d;
    }

    private static LayerDrawable layered(GradientDrawable... layers) {
        // Dithering reduces visible banding in these very dark gradients.
        for (GradientDrawable l : layers) l.setDither(true);
        return new LayerDrawable(layers);
    }

    private void buildTiles() {
        // Captured before the teardown, because removing views and focusing new ones runs focus
        // listeners that overwrite focusedKey.
        String keep = focusedKey;
        // no focus moves while the tiles are torn down and rebuilt
        root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        for (View t : tiles) {
            // Each tile or button sits in a wrapper FrameLayout; removing the wrapper also removes
            // a banner tile's caption.
            View wrap = (View) t.getParent();
            ((ViewGroup) wrap.getParent()).removeView(wrap);
        }
        tiles.clear();
        rowApps.clear();
        // Any move in progress is dropped, because rowApps is reloaded from preferences below.
        movingKey = null;
        moveHint.setVisibility(View.GONE);

        PackageManager pm = getPackageManager();
        int margin = px(MARGIN);
        int gap = px(GAP);
        int width = getResources().getDisplayMetrics().widthPixels;
        // At 1920 wide: (1920 - 192 - 5 × 36) / 6 = 1548 / 6 = 258, and the height is 258 × 9 / 16
        // = 145 after integer division.
        int tw = (width - margin * 2 - gap * (PER_ROW - 1)) / PER_ROW;
        int th = tw * 9 / 16;  // the 16:9 the banner asks for
        tileW = tw;
        tileH = th;
        List<String> userApps = appList(pm);
        int userCount = 0;
        // Counts the packages that still launch; rows and gridTop are derived from this count.
        for (String pkg : userApps) if (launchIntent(pm, pkg) != null) userCount++;

        // one row keeps its spot; more rows grow upward so the bottom row follows
        int rows = Math.max(1, (userCount + PER_ROW - 1) / PER_ROW);
        // For example, 1 to 6 apps (or none) give one row, with gridTop 604 and bottomTop 828.
        // Seven apps give two rows, with gridTop max(400, 604 - 224) = 400 and bottomTop 400 + 448
        // = 848. Any count above six rows' worth pins gridTop at 400 and pushes the rest downward.
        gridTop = Math.max(px(GRID_MIN_TOP), px(ROW1_TOP) - (rows - 1) * px(ROW_STEP));
        int bottomTop = gridTop + rows * px(ROW_STEP);
        ((FrameLayout.LayoutParams) moveHint.getLayoutParams()).topMargin =
                gridTop - px(64);
        // With one row at 1920: 828 + 145 + 96 = 1069, so the page does not scroll on a 1080-high
        // screen.
        root.setMinimumHeight(bottomTop + th + px(MARGIN));

        for (String pkg : userApps) {
            Intent intent = launchIntent(pm, pkg);
            if (intent == null) continue;
            Drawable banner = null;
            try {
                // The launch activity's banner is tried first, then the application's; a failure
                // leaves the tile without a banner.
                banner = pm.getActivityBanner(intent);
                if (banner == null) banner = pm.getApplicationBanner(pkg);
            } catch (Exception ignored) { }
            String label;
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                label = pm.getApplicationLabel(ai).toString();
            } catch (Exception e) {
                label = pkg;
            }
            // a bannerless app shows its icon and name instead
            Drawable icon = null;
            if (banner == null) {
                try {
                    icon = pm.getApplicationIcon(pkg);
                } catch (Exception ignored) { }
            }
            // The slot index is taken from rowApps, so packages skipped for lacking a launch
            // intent take no grid slot, and gridX/gridY, moveKey and the edit menu all agree on
            // positions.
            int index = rowApps.size();
            rowApps.add(pkg);
            addTile(root, pkg, label, banner, null, icon,
                    gridX(index), gridY(index), tw, th);
        }

        // bottom row: [Play Store if not in the apps row], inputs, Settings, Add
        boolean playStore = !userApps.contains(PLAY_STORE)
                && launchIntent(pm, PLAY_STORE) != null;
        List<TvInputInfo> inputs = hdmiInputs();
        // For example, with the store tile there are 3 input slots, so 4 inputs are cut to the
        // first 3 by id; without it, all 4 are shown.
        int inputSlots = MAX_INPUTS - (playStore ? 1 : 0);
        List<TvInputInfo> shown = inputs.size() > inputSlots
                ? inputs.subList(0, inputSlots) : inputs;
        // Horizontal distance between bottom-row tile origins, the same as the grid's column
        // spacing.
        int step = tw + gap;
        int bottom = 0;
        if (playStore) {
            addTile(root, PLAY_STORE, "Play Store", null, LineIcon.PLAY, null,
                    margin, bottomTop, tw, th);
            bottom = 1;
        }
        for (TvInputInfo input : shown) {
            addTile(root, input.getId(), inputLabel(input), null, LineIcon.HDMI, null,
                    margin + bottom * step, bottomTop, tw, th);
            bottom++;
        }
        // Settings follows the inputs and Add comes one step later, so at most 1 + 3 or 4 + 2 = 6
        // tiles, which fills PER_ROW columns.
        addTile(root, SETTINGS, Strings.t("Settings"), null, LineIcon.SETTINGS, null,
                margin + bottom * step, bottomTop, tw, th);
        addTile(root, ADD, Strings.t("Add app"), null, LineIcon.PLUS, null,
                margin + (bottom + 1) * step, bottomTop, tw, th);

        // the configured quick icons and the network icon, ending at the right margin
        List<Integer> quick = quickList();
        int iconStep = px(ICON_BUTTON) + px(ICON_GAP);
        // The right edge of the last button. For example, at 1920: 1920 - 96 + 16 = 1840. The last
        // button spans 1768 to 1840, so its 40-unit glyph ends at 1824, the right margin.
        int rightPad = width - margin + (px(ICON_BUTTON) - px(ICON_SIZE)) / 2;
        // Starts far enough left that after one 84-unit step per quick button, the network button
        // lands at rightPad - 72. For example, with two quick buttons ix = 1840 - 216 - 24 = 1600,
        // and the buttons sit at 1600, 1684 and 1768.
        int ix = rightPad - (quick.size() + 1) * px(ICON_BUTTON) - quick.size() * px(ICON_GAP);
        for (int q : quick) {
            addIcon(QUICK + QUICK_NAMES[q], Strings.t(QUICK_LABELS[q]),
                    new LineIcon(QUICK_ICONS[q]), ix);
            ix += iconStep;
        }
        netIcon = addIcon(NETWORK, Strings.t("Network"), null, ix);
        // The glyph view is new, so the state is reset to make refreshNetwork draw into it even if
        // the network state did not change.
        netState = -1;
        refreshNetwork();

        // Focus is allowed back only after all views exist. If no tile has the kept tag, onResume
        // focuses the first tile when nothing else holds focus.
        root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        View restore = null;
        for (View t : tiles) if (t.getTag().equals(keep)) restore = t;
        if (restore != null) restore.requestFocus();
    }

    private void addTile(ViewGroup into, String key, String label, Drawable banner,
                         int[] line, Drawable icon, int x, int y, int w, int h) {
        // One tile: a rounded background holding either a banner filling the tile or a glyph or
        // icon above the label, wrapped in a non-clipping frame that also carries the caption for
        // banner tiles.
        FrameLayout tile = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(px(22));
        if (banner != null) {
            bg.setColor(0xFF1E1A1C);
            ImageView art = new ImageView(this);
            // The banner is centre-cropped into a bitmap of exactly the tile size.
            art.setImageDrawable(fit(banner, w, h));
            tile.addView(art, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // translucent tile with a hairline border, glyph or icon above the name
            bg.setColor(0x13FFFFFF);
            bg.setStroke(Math.max(1, px(2)), 0x17FFFFFF);
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            ImageView art = new ImageView(this);
            // Line glyphs are drawn at 44 units, app icons at 64.
            int artSize = px(line != null ? 44 : 64);
            if (line != null) art.setImageDrawable(new LineIcon(line));
            else if (icon != null) art.setImageDrawable(fit(icon, artSize, artSize));
            box.addView(art, new LinearLayout.LayoutParams(artSize, artSize));
            TextView name = text(px(24), 0xE0FFFFFF, regular);
            name.setText(label);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER);
            name.setPadding(px(16), 0, px(16), 0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = px(12);
            box.addView(name, params);
            tile.addView(box, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        tile.setBackground(bg);
        // Clips the banner to the rounded background outline.
        tile.setClipToOutline(true);
        tile.setFocusable(true);
        // The tag is the key used by tile(), by the focus restore and by open().
        tile.setTag(key);

        // banner tiles show their name below the tile while focused
        TextView caption = banner == null ? null : text(px(24), 0xFFFFFFFF, regular);
        if (caption != null) {
            caption.setText(label);
            caption.setGravity(Gravity.CENTER_HORIZONTAL);
            caption.setVisibility(View.INVISIBLE);
        }

        // Records the key, brightens bannerless tiles, grows the tile by 10% and lifts it 26 units
        // in Z; the caption shows only while the tile is focused.
        tile.setOnFocusChangeListener((v, focus) -> {
            if (focus) focusedKey = key;
            if (banner == null) bg.setColor(focus ? 0x38FFFFFF : 0x13FFFFFF);
            v.animate().scaleX(focus ? 1.10f : 1f).scaleY(focus ? 1.10f : 1f)
                    .translationZ(focus ? px(26) : 0).setDuration(140).withLayer().start();
            if (caption != null)
                caption.setVisibility(focus ? View.VISIBLE : View.INVISIBLE);
        });

        // buildTiles adds a package to rowApps before calling addTile, so only grid app tiles get
        // the edit menu; bottom-row tiles never do.
        final boolean userApp = rowApps.contains(key);
        tile.setOnClickListener(v -> open(key));
        if (userApp) {
            tile.setOnLongClickListener(v -> { showEditMenu(key); return true; });
        }
        // Handles remote keys before the click listener; OK is consumed here, so the click
        // listener serves only other kinds of click.
        tile.setOnKeyListener((v, code, event) -> {
            boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER
                    || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

            // In move mode every key for this tile goes to moveKey, which always consumes it.
            if (key.equals(movingKey)) return moveKey(key, code, ok, down);

            // Menu opens the edit menu on release; both the press and the release are consumed.
            if (userApp && code == KeyEvent.KEYCODE_MENU) {
                if (!down) showEditMenu(key);
                return true;
            }

            if (!ok) return false;
            // a held OK opens the edit menu instead of the app
            if (down) {
                // The first press clears the flag. Key repeats arrive while OK is held, and the
                // first repeat past the long-press timeout opens the menu once. On non-app tiles
                // repeats do nothing, and release just opens the tile.
                if (event.getRepeatCount() == 0) {
                    longPressed = false;
                } else if (userApp && !longPressed
                        && (event.isLongPress() || event.getEventTime() - event.getDownTime()
                            >= ViewConfiguration.getLongPressTimeout())) {
                    longPressed = true;
                    showEditMenu(key);
                }
            } else if (!longPressed) {
                // Release launches only when the hold did not already open the menu.
                open(key);
            }
            return true;
        });

        FrameLayout wrap = new FrameLayout(this);
        // the focus lift animates past the 16:9 box
        wrap.setClipChildren(false);
        // The tile has a fixed w × h; the wrapper's height wraps, so the caption below can add to
        // it.
        wrap.addView(tile, new FrameLayout.LayoutParams(w, h));
        if (caption != null) {
            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The caption starts 22 units below the tile's bottom edge.
            lp.topMargin = px(22) + h;
            wrap.addView(caption, lp);
        }
        into.addView(wrap, at(x, y, w, ViewGroup.LayoutParams.WRAP_CONTENT));
        tiles.add(tile);
    }

    // a round icon button with the tiles' focus behaviour. A null `line` leaves
    // the glyph empty for the caller to fill later (the network icon); the
    // glyph's view is returned for that.
    private ImageView addIcon(String key, String label, Drawable line, int x) {
        // The round button is transparent until focused; unlike tiles, it scales without a Z lift.
        int size = px(ICON_BUTTON);
        int glyph = px(ICON_SIZE);
        FrameLayout button = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0);
        button.setBackground(bg);
        ImageView icon = new ImageView(this);
        // A null drawable leaves the glyph empty until refreshNetwork fills it.
        icon.setImageDrawable(line);
        button.addView(icon, new FrameLayout.LayoutParams(
                glyph, glyph, Gravity.CENTER));
        button.setFocusable(true);
        button.setTag(key);
        button.setContentDescription(label);
        button.setOnFocusChangeListener((v, focus) -> {
            if (focus) focusedKey = key;
            bg.setColor(focus ? 0x38FFFFFF : 0);
            v.animate().scaleX(focus ? 1.10f : 1f).scaleY(focus ? 1.10f : 1f)
                    .setDuration(140).withLayer().start();
        });
        button.setOnClickListener(v -> open(key));
        FrameLayout wrap = new FrameLayout(this);
        wrap.setClipChildren(false);
        wrap.addView(button, new FrameLayout.LayoutParams(size, size));
        root.addView(wrap, at(x, px(ICON_TOP), size,
                size));
        // Added to tiles, so buttons also take part in focus restore and tile() lookups.
        tiles.add(button);
        return icon;
    }

    private void open(String key) {
        // The checks run in this order: Add, Settings, an input id (contains '/'), network, the
        // quick prefix, and otherwise a package name. Package names contain no '/', so they reach
        // the last branch.
        if (ADD.equals(key)) {
            showAddMenu(-1);
            return;
        }
        Intent intent;
        if (SETTINGS.equals(key)) {
            intent = new Intent(Settings.ACTION_SETTINGS);
        } else if (isInput(key)) {
            openInput(key);
            return;
        } else if (NETWORK.equals(key)) {
            openNetworkSettings();
            return;
        } else if (key.startsWith(QUICK)) {
            openQuick(key.substring(QUICK.length()));
            return;
        } else {
            intent = launchIntent(getPackageManager(), key);
            // A package that can no longer be launched is ignored.
            if (intent == null) return;
        }
        // Launched screens start in their own task rather than on top of the home screen's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception ignored) {
            // nothing opens the view
        }
    }

    // Opens an HDMI input: Google's input player if it handles the passthrough
    // URI, then the known live TV activities, then whatever handles the URI.
    private void openInput(String id) {
        // The passthrough channel URI for the input id is the data for every candidate intent.
        Intent view = new Intent(Intent.ACTION_VIEW, TvContract.buildChannelUriForPassthroughInput(id));
        List<Intent> candidates = new ArrayList<>();
        ResolveInfo target = getPackageManager().resolveActivity(view,
                PackageManager.MATCH_DEFAULT_ONLY);
        // Added only when the default resolution for the URI lands in INPUT_PLAYER; when another
        // package or a chooser resolves it, this candidate is skipped.
        if (target != null && target.activityInfo != null
                && INPUT_PLAYER.equals(target.activityInfo.packageName))
            candidates.add(new Intent(view).setClassName(INPUT_PLAYER,
                    target.activityInfo.name));
        for (String[] c : LIVE_TV) {
            Intent i = new Intent(view).setClassName(c[0], c[1]);
            if (i.resolveActivity(getPackageManager()) != null) candidates.add(i);
        }
        // The unqualified view intent comes last, so the system picks a handler if nothing earlier
        // started.
        candidates.add(view);
        // Candidates are tried in order; the first one that starts without throwing ends the loop.
        for (Intent i : candidates) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { startActivity(i); return; } catch (Exception ignored) { }
        }
    }

    /**
     * Turns the configured "quick" string into QUICK_NAMES indexes in the configured order. Names
     * are matched case-insensitively; unknown names, duplicates and names with nothing resolvable
     * are dropped. For example, "Sound, bluetooth sound" gives [1, 0] if both resolve.
     */
    private List<Integer> quickList() {
        List<Integer> out = new ArrayList<>();
        String configured = getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString("quick", null);
        if (configured == null) return out;
        for (String name : configured.split("[,\\s]+")) {
            int q = Arrays.asList(QUICK_NAMES)
                    .indexOf(name.toLowerCase(Locale.ROOT));
            if (q >= 0 && !out.contains(q) && !quickIntents(QUICK_NAMES[q]).isEmpty())
                out.add(q);
        }
        return out;
    }

    // 0 offline, 1-3 wifi bars, 4 ethernet.
    private int networkState() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return OFFLINE;
        try {
            int rssi = Integer.MIN_VALUE;
            // On API 23 and up, any active network without a wifi transport counts as ETHERNET,
            // and a missing network counts as offline.
            if (Build.VERSION.SDK_INT >= 23) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (caps == null) return OFFLINE;
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return ETHERNET;
                // The capabilities report Integer.MIN_VALUE (unspecified) when the strength is
                // unknown, which sends the code to the WifiManager fallback below.
                if (Build.VERSION.SDK_INT >= 29) rssi = caps.getSignalStrength();
            } else {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info == null || !info.isConnected()) return OFFLINE;
                if (info.getType() != ConnectivityManager.TYPE_WIFI) return ETHERNET;
            }
            if (rssi == Integer.MIN_VALUE) {
                WifiManager wm = (WifiManager) getApplicationContext()
                        .getSystemService(WIFI_SERVICE);
                if (wm != null && wm.getConnectionInfo() != null)
                    rssi = wm.getConnectionInfo().getRssi();
            }
            // Maps the RSSI to levels 0 to 2, then adds 1 to get 1 to 3 bars. For example, -55 dBm
            // or better gives 3 bars, -70 gives (30 × 2) / 45 = 1, so 2 bars, and -90 or an RSSI
            // that stayed at MIN_VALUE gives 1 bar.
            return 1 + WifiManager.calculateSignalLevel(rssi, 3);
        } catch (Exception e) {
            return OFFLINE;
        }
    }

    private void refreshNetwork() {
        // Called from onResume and from the network callbacks, which can run before buildTiles has
        // created the glyph.
        if (netIcon == null) return;
        int state = networkState();
        // Skips redrawing when the state is unchanged, since capability callbacks can fire often.
        if (state == netState) return;
        netState = state;
        if (state == ETHERNET) {
            netIcon.setImageDrawable(new LineIcon(LineIcon.ETHERNET));
        } else {
            // the full wifi outline at low alpha, with the current bars (or a
            // slash when offline) drawn over it
            LineIcon outline = new LineIcon(LineIcon.WIFI);
            // 71 out of 255, about 28% opacity, for the background outline.
            outline.setAlpha(71);
            // Three bars use the full wifi glyph, so it fully covers the faint outline.
            int[] bars = state == OFFLINE ? LineIcon.SLASH
                    : state == 1 ? LineIcon.WIFI_1
                    : state == 2 ? LineIcon.WIFI_2 : LineIcon.WIFI;
            netIcon.setImageDrawable(new LayerDrawable(
                    new Drawable[]{outline, new LineIcon(bars)}));
        }
        ((View) netIcon.getParent()).setContentDescription(state == OFFLINE
                ? Strings.t("Offline")
                : state == ETHERNET ? "Ethernet" : "Wi-Fi");
    }

    private void openNetworkSettings() {
        // wifi first, then wireless, then the main settings
        String[] actions = {Settings.ACTION_WIFI_SETTINGS,
                Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS};
        // Each settings screen is tried in turn; the first one that starts ends the loop.
        for (String action : actions) {
            try {
                startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Exception ignored) { }
        }
    }

    // The intents a quick icon may open, in order, keeping only those something
    // resolves: TCL's panel service first, then the stock settings screens.
    private List<Intent> quickIntents(String key) {
        List<Intent> out = new ArrayList<>();
        // Only sound and picture have a panel name; bluetooth goes straight to the settings
        // screens.
        String panel = key.equals("sound") ? "SoundPreset"
                : key.equals("picture") ? "picture" : null;
        if (panel != null)
            out.add(new Intent(TCL_SHOW_WINDOW)
                    .setClassName("com.tcl.settings", "com.tcl.settings.ShowWindowService")
                    .putExtra("Type", panel));
        switch (key) {
            case "bluetooth":
                out.add(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                // The second bluetooth candidate uses a plain action string and is kept only if an
                // activity resolves it.
                out.add(new Intent("com.google.android.intent.action.CONNECT_INPUT"));
                break;
            case "picture":
                out.add(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
                break;
            case "sound":
                out.add(new Intent(Settings.ACTION_SOUND_SETTINGS));
                break;
        }
        PackageManager pm = getPackageManager();
        List<Intent> live = new ArrayList<>();
        for (Intent i : out) {
            // The panel intent targets a service, so it is checked with resolveService; all the
            // others are activities. A name with nothing resolvable gets no button, through
            // quickList.
            boolean resolves = TCL_SHOW_WINDOW.equals(i.getAction())
                    ? pm.resolveService(i, 0) != null
                    : i.resolveActivity(pm) != null;
            if (resolves) live.add(i);
        }
        return live;
    }

    private void openQuick(String key) {
        // The first intent that starts without throwing wins; the panel is started as a service,
        // and the others as new-task activities.
        for (Intent i : quickIntents(key))
            try {
                if (TCL_SHOW_WINDOW.equals(i.getAction()))
                    startService(i);
                else
                    startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Exception ignored) { }
    }

    /**
     * Callback given the position of the chosen row or item.
     */
    interface Pick { void at(int index); }

    // A full-height side panel with a titled list. iconPkgs, when set, draws
    // each row's app icon; without it rows are text only.
    private void panel(String title, List<String> items, List<String> iconPkgs, Pick pick) {
        // A right-hand panel with a heading and a scrolling list. Picking a row dismisses the
        // dialog and then calls pick with the position.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Dialog_NoActionBar);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = px(48);
        box.setPadding(pad, px(92), pad, pad);
        TextView heading = text(px(40), 0xFFFFFFFF, semibold);
        heading.setText(title);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        heading.setPadding(px(24), 0, px(24), 0);
        box.addView(heading);

        ListView list = new ListView(this);
        list.setDivider(null);
        list.setVerticalScrollBarEnabled(false);
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        GradientDrawable selector = new GradientDrawable();
        selector.setCornerRadius(px(22));
        selector.setColor(0x38FFFFFF);
        list.setSelector(selector);
        PackageManager pm = getPackageManager();
        int iconSize = px(48);
        // One cached icon per row position, so recycled rows do not reload icons; iconPkgs must
        // line up with items index by index.
        Drawable[] icons = new Drawable[items.size()];
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int i) { return items.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View convert, ViewGroup parent) {
                // Recycled rows are reused; every property is set again below, because a recycled
                // row may have shown another item.
                TextView row = convert != null ? (TextView) convert
                        : text(px(30), 0xE6FFFFFF, regular);
                row.setText(items.get(i));
                row.setSingleLine(true);
                row.setEllipsize(TextUtils.TruncateAt.END);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinHeight(px(88));
                row.setPadding(px(24), 0, px(24), 0);
                Drawable icon = null;
                if (iconPkgs != null) {
                    if (icons[i] == null) {
                        try {
                            icons[i] = fit(pm.getApplicationIcon(iconPkgs.get(i)),
                                    iconSize, iconSize);
                        } catch (Exception ignored) {
                            // A transparent placeholder keeps the text indented like rows that
                            // have icons.
                            icons[i] = new ColorDrawable(0);  // the indent still shows
                        }
                        // setCompoundDrawablesRelative uses the drawable's own bounds, so they
                        // must be set here or the icon would not show.
                        icons[i].setBounds(0, 0, iconSize, iconSize);
                    }
                    icon = icons[i];
                }
                row.setCompoundDrawablesRelative(icon, null, null, null);
                row.setCompoundDrawablePadding(px(24));
                return row;
            }
        });
        // The dialog is dismissed before pick runs, so the callback can open another dialog or
        // rebuild the grid.
        list.setOnItemClickListener((p, view, i, id) -> {
            dialog.dismiss();
            pick.at(i);
        });
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        listLp.topMargin = px(36);
        box.addView(list, listLp);

        dialog.setContentView(box);
        Window win = dialog.getWindow();
        win.setBackgroundDrawable(new ColorDrawable(0xF7161113));
        // 640 units wide, full height, pinned to the end edge, with the screen behind dimmed by
        // half.
        win.setLayout(px(640), ViewGroup.LayoutParams.MATCH_PARENT);
        win.setGravity(Gravity.END);
        win.setDimAmount(0.5f);
        dialog.show();
    }

    // A small menu under the given view (above it when there is no room below),
    // at least as wide as the view and its longest item.
    private void dropdown(View anchor, String[] items, Pick pick) {
        // A borderless, undimmed menu placed at the anchor's screen position; each row dismisses
        // the menu and then calls pick with its index.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Dialog_NoActionBar);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = px(10);
        int rowH = px(64);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(px(22));
        bg.setColor(0xFF231D1F);
        bg.setStroke(Math.max(1, px(2)), 0x17FFFFFF);
        box.setBackground(bg);
        float widest = 0f;
        for (int i = 0; i < items.length; i++) {
            TextView row = text(px(26), 0xD9FFFFFF, regular);
            row.setText(Strings.t(items[i]));
            row.setSingleLine(true);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(px(22), 0, px(22), 0);
            // The width a row needs: its text plus 22 units of padding on each side plus the box
            // padding on each side.
            widest = Math.max(widest, row.getPaint().measureText(row.getText().toString())
                    + px(22) * 2 + pad * 2);
            GradientDrawable rowBg = new GradientDrawable();
            // concentric with the menu's corners
            rowBg.setCornerRadius(px(22) - pad);
            rowBg.setColor(0);
            row.setBackground(rowBg);
            row.setFocusable(true);
            row.setOnFocusChangeListener((v, focus) -> {
                rowBg.setColor(focus ? 0x38FFFFFF : 0);
                row.setTextColor(focus ? 0xFFFFFFFF : 0xD9FFFFFF);
            });
            int index = i;
            row.setOnClickListener(v -> {
                dialog.dismiss();
                pick.at(index);
            });
            box.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, rowH));
        }
        dialog.setContentView(box);
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        // The focused tile is scaled by 1.10; adding the height times scaleY to its on-screen top
        // gives the bottom of the enlarged tile.
        int anchorBottom = loc[1] + Math.round(anchor.getHeight() * anchor.getScaleY());
        int w = Math.max(Math.max(Math.round(anchor.getWidth() * anchor.getScaleX()), px(320)),
                (int) Math.ceil(widest));
        int h = items.length * rowH + pad * 2;
        // 64 units below the anchor, which leaves room for a banner tile's caption.
        int below = anchorBottom + px(64);
        // For example, on a 1080-high screen with four items, h = 4 × 64 + 20 = 276. An anchor
        // bottom of 1000 gives 1064, and 1064 + 276 is more than 1056, so the menu opens above, at
        // the anchor's top minus 276 minus 16.
        int y = below + h > getResources().getDisplayMetrics().heightPixels - px(24)
                ? loc[1] - h - px(16) : below;
        Window win = dialog.getWindow();
        win.setBackgroundDrawable(new ColorDrawable(0));
        win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        win.setGravity(Gravity.TOP | Gravity.START);
        WindowManager.LayoutParams attrs = win.getAttributes();
        attrs.x = loc[0];
        attrs.y = y;
        attrs.width = w;
        attrs.height = h;
        win.setAttributes(attrs);
        dialog.show();
    }

    // Move, Replace, Remove, and Uninstall (or App info for system apps).
    private void showEditMenu(String key) {
        // Only apps in the row have an edit menu; other keys return without showing one.
        int index = rowApps.indexOf(key);
        if (index < 0) return;
        // Decides both the item set and whether item 3 uninstalls or opens the app's details
        // screen.
        boolean removable = userInstalled(key);
        dropdown(tile(key), removable ? EDIT_ITEMS : EDIT_ITEMS_SYSTEM, item -> {
            if (item == 0) {
                startMove(key);
            } else if (item == 1) {
                showAddMenu(index);
            } else if (item == 3) {
                Uri uri = Uri.parse("package:" + key);
                try {
                    startActivity(removable ? new Intent(Intent.ACTION_DELETE, uri)
                            : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
                } catch (Exception ignored) { }
            } else {
                // The Remove branch (index 2): the app is dropped and the row saved; focus goes to
                // the app now in the same slot, or the new last one, or Add when the row is empty.
                // For example, removing index 5 of 6 focuses index 4.
                rowApps.remove(index);
                saveRow();
                focusedKey = rowApps.isEmpty()
                        ? ADD : rowApps.get(Math.min(index, rowApps.size() - 1));
                buildTiles();
            }
        });
    }

    // The app picker: adds an app, or replaces the one at `replace` when it is >= 0.
    private void showAddMenu(int replace) {
        // Collects launchable apps from leanback entries first, then regular launcher entries.
        // Apps already in the row, this launcher and the NOT_APPS packages are skipped, except the
        // store, which may be added.
        PackageManager pm = getPackageManager();
        // Keyed by label and sorted case-insensitively; when two packages share a label, only the
        // first one found is kept.
        TreeMap<String, String> byLabel = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String[] categories = {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER};
        for (String category : categories) {
            for (ResolveInfo ri : pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                String pkg = ri.activityInfo.packageName;
                if (rowApps.contains(pkg) || byLabel.containsValue(pkg)
                        || pkg.equals(getPackageName())
                        || (NOT_APPS.contains(pkg) && !pkg.equals(PLAY_STORE))) continue;
                String label = labelOf(pkg);
                if (!byLabel.containsKey(label)) byLabel.put(label, pkg);
            }
        }
        // With nothing left to add, a panel with a single OK row that does nothing is shown
        // instead.
        if (byLabel.isEmpty()) {
            panel(Strings.t("Every app is already here"), Collections.singletonList("OK"),
                    null, p -> { });
            return;
        }
        // Values and keys come from the same sorted map, so position p in the list of labels
        // matches position p here.
        List<String> pkgs = new ArrayList<>(byLabel.values());
        panel(replace < 0 ? Strings.t("Add an app")
                        : String.format(Strings.t("Replace %s"), labelOf(rowApps.get(replace))),
                new ArrayList<>(byLabel.keySet()), pkgs, p -> {
            // A new app goes to the end of the row; a replacement keeps the old app's slot.
            if (replace < 0) rowApps.add(pkgs.get(p));
            else rowApps.set(replace, pkgs.get(p));
            saveRow();
            // The chosen app gets focus after the rebuild.
            focusedKey = pkgs.get(p);
            buildTiles();
        });
    }

    private String labelOf(String pkg) {
        PackageManager pm = getPackageManager();
        try {
            // Falls back to the package name when the package has no readable label.
            pkg = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception ignored) { }
        return pkg;
    }

    private void saveRow() {
        // Once saved, "apps" is set, so appList uses exactly this list and no longer fills the
        // row. An empty row saves "", which splits to one empty piece, so the row stays empty.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("apps", TextUtils.join(",", rowApps)).apply();
    }

    private int gridX(int index) {
        // For example, index 7 is column 1, so at 1920 the x is 96 + 1 × (258 + 36) = 390.
        return px(MARGIN) + index % PER_ROW * (tileW + px(GAP));
    }

    private int gridY(int index) {
        // For example, index 7 is row 1, so the y is gridTop + 224.
        return gridTop + index / PER_ROW * px(ROW_STEP);
    }

    private View tile(String key) {
        // Returns the first view whose tag matches, or null.
        for (View t : tiles) if (t.getTag().equals(key)) return t;
        return null;
    }

    // outlines the tile and lets the arrows move it until OK, Back or Menu
    private void startMove(String key) {
        View t = tile(key);
        if (t == null) return;
        movingKey = key;
        // A white 4-unit outline marks the moving tile until moveKey clears it.
        GradientDrawable outline = new GradientDrawable();
        outline.setCornerRadius(px(22));
        outline.setStroke(px(4), 0xFFFFFFFF);
        ((FrameLayout) t).setForeground(outline);
        moveHint.setVisibility(View.VISIBLE);
        // Focus must be on this tile, because only its key listener hands keys to moveKey.
        t.requestFocus();
    }

    private boolean moveKey(String key, int code, boolean ok, boolean down) {
        // Left and Right move one slot; Up and Down move one row (6 slots); other keys give 0.
        int delta = code == KeyEvent.KEYCODE_DPAD_LEFT ? -1
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1
                : code == KeyEvent.KEYCODE_DPAD_UP ? -PER_ROW
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? PER_ROW : 0;
        if (delta != 0) {
            int from = rowApps.indexOf(key);
            int to = from + delta;
            // Moves happen only on key-down and only within the row. For example, with 8 apps,
            // Down from index 2 (target 8) is ignored but still consumed.
            if (down && to >= 0 && to < rowApps.size()) {
                // Removing and reinserting shifts every app between the two slots by one place.
                rowApps.add(to, rowApps.remove(from));
                // re-place every tile between the old and the new slot
                for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
                    View slot = (View) tile(rowApps.get(i)).getParent();
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) slot.getLayoutParams();
                    lp.leftMargin = gridX(i);
                    lp.topMargin = gridY(i);
                    slot.setLayoutParams(lp);
                }
                View moved = tile(key);
                // Posted so the page scrolls after the new layout has been applied.
                moved.post(() -> moved.requestRectangleOnScreen(
                        new Rect(0, 0, moved.getWidth(), moved.getHeight())));
            }
            return true;
        }
        // Every other key is swallowed during a move; only OK, Back and Menu end it.
        if (!ok && code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_MENU) return true;
        // The move ends on release: the outline and hint are removed and the new order is saved.
        if (!down) {
            movingKey = null;
            longPressed = false;
            ((FrameLayout) tile(key)).setForeground(null);
            moveHint.setVisibility(View.GONE);
            saveRow();
        }
        return true;
    }

    // input ids contain a '/', package names don't
    private static boolean isInput(String key) { return key.indexOf('/') > 0; }

    // The HDMI inputs sorted by id, so tile slots stay put between launches.
    private List<TvInputInfo> hdmiInputs() {
        // Returns top-level HDMI inputs (no parent id, not hidden), sorted by id string and capped
        // at MAX_INPUTS.
        List<TvInputInfo> out = new ArrayList<>();
        TvInputManager tim = (TvInputManager) getSystemService(TV_INPUT_SERVICE);
        if (tim == null) return out;
        for (TvInputInfo in : tim.getTvInputList())
            if (in.getType() == TvInputInfo.TYPE_HDMI &&
                    in.getParentId() == null && !in.isHidden(this))
                out.add(in);
        Collections.sort(out, (a, b) -> a.getId().compareTo(b.getId()));
        if (out.size() > MAX_INPUTS) out = out.subList(0, MAX_INPUTS);
        return out;
    }

    private String inputLabel(TvInputInfo input) {
        // The custom label set for the input comes first, then the input's own label, then "HDMI".
        CharSequence custom = input.loadCustomLabel(this);
        if (custom != null && custom.length() > 0) return custom.toString();
        CharSequence label = input.loadLabel(this);
        return label != null && label.length() > 0 ? label.toString() : "HDMI";
    }

    // non-system apps can be uninstalled; system apps get App info instead
    private boolean userInstalled(String pkg) {
        // An updated system app still has FLAG_SYSTEM set, so it gets App info rather than
        // Uninstall; a package that is not found counts as not removable.
        try { return 0 == (getPackageManager()
                .getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_SYSTEM); }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }

    // Leanback launch intent first, the regular one otherwise.
    private static Intent launchIntent(PackageManager pm, String pkg) {
        Intent i = pm.getLeanbackLaunchIntentForPackage(pkg);
        // Returns null when the package has neither launch intent; callers treat that as "not
        // launchable".
        return i != null ? i : pm.getLaunchIntentForPackage(pkg);
    }

    /**
     * Static, so they are loaded once per process and shared by every instance of this activity.
     */
    private static Typeface regular;
    private static Typeface semibold;

    // the device's own fonts when present, else the stock sans-serif
    private static void loadFonts() {
        // Already loaded; fonts are never reloaded.
        if (regular != null) return;
        regular = fromFile("/system/fonts/MILanPro_Normal.ttf",
                Typeface.create("sans-serif", Typeface.NORMAL));
        semibold = fromFile("/system/fonts/MILanPro_SemiBold.ttf",
                Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    private static Typeface fromFile(String path, Typeface fallback) {
        try {
            // Any failure to read the file falls back to the given system typeface.
            if (new File(path).exists()) return Typeface.createFromFile(path);
        } catch (Exception ignored) { }
        return fallback;
    }

    // draws the drawable centre-cropped into a bitmap of the given size
    // instead of squashing it
    private Drawable fit(Drawable src, int widthPx, int heightPx) {
        // The target bitmap always has the requested size.
        try {
            Bitmap bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
            int w = src.getIntrinsicWidth(), h = src.getIntrinsicHeight();
            // A drawable without an intrinsic size, such as a colour, fills the whole target.
            if (w <= 0 || h <= 0) { w = widthPx; h = heightPx; }
            // The larger of the two ratios covers the target and the overflow is cropped. For
            // example, a 100 × 100 icon into 258 × 145 scales by 2.58 to 258 × 258, with top =
            // -56, so 56 rows are cut at the top and the bottom.
            float scale = Math.max((float) widthPx / w, (float) heightPx / h);
            int dw = Math.round(w * scale), dh = Math.round(h * scale);
            int left = (widthPx - dw) / 2, top = (heightPx - dh) / 2;
            // This changes the source drawable's own bounds.
            src.setBounds(left, top, left + dw, top + dh);
            src.draw(new Canvas(bmp));
            return new BitmapDrawable(getResources(), bmp);
        } catch (Throwable e) {
            // On any failure, including running out of memory for the bitmap, the unfitted source
            // is returned.
            return src;
        }
    }

    // sizes are laid out for a 1920-wide screen
    private int px(int dp) {
        // Despite the parameter name, the input is a 1920-wide design unit. For example, at 1280
        // wide px(36) = round(24.0) = 24.
        return Math.round(dp * scale);
    }

    private TextClock clock(String pattern12, String pattern24, int sizePx, int color, Typeface font) {
        TextClock clock = new TextClock(this);
        clock.setFormat12Hour(pattern12);
        clock.setFormat24Hour(pattern24);
        // Sizes are already in pixels after px(), so the unit is set to raw pixels to avoid a
        // second scaling.
        clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        clock.setTextColor(color);
        clock.setTypeface(font);
        return clock;
    }

    private TextView text(int sizePx, int color, Typeface font) {
        TextView tv = new TextView(this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        tv.setTextColor(color);
        // A null font keeps the TextView's default typeface.
        if (font != null) tv.setTypeface(font);
        return tv;
    }

    private static FrameLayout.LayoutParams at(int x, int y, int w, int h) {
        // Places the view at (x, y) in a FrameLayout with the given size.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = x;
        lp.topMargin = y;
        return lp;
    }

    @Override
    public void onBackPressed() {
        // Back does nothing on the home screen
    }
}
