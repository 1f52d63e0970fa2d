package com.sybetec.tvhome;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.media.tv.TvInputInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Starts the home screen on a 1920x1080 TV set up with {@link TvDevice}, the way Android
 * starts a home app, prints its tiles in screen order and saves it as target/home.png.
 * Run it with {@code mvn -q test -Dtest=Start}; -Dapps, -Dquick and -Dstamp become the
 * launch intent's extras.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TvDevice tv = new TvDevice();
        tv.app("com.google.android.youtube.tv", "YouTube", true, false);
        tv.banner("com.google.android.youtube.tv", new ColorDrawable(0xFFC4302B));
        tv.app("org.videolan.vlc", "VLC", true, false);
        tv.app("com.example.notes", "Notes", false, false);
        tv.app("com.android.vending", "Google Play Store", true, true);
        tv.input("com.example.tvinput/.HdmiService/HW5", "HDMI 1", TvInputInfo.TYPE_HDMI, null);
        tv.input("com.example.tvinput/.HdmiService/HW6", "Game console", TvInputInfo.TYPE_HDMI,
                null);
        tv.settings(Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_SOUND_SETTINGS,
                Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_WIFI_SETTINGS);

        Intent home = home();
        for (String extra : new String[]{"apps", "quick", "stamp"})
            if (System.getProperty(extra) != null)
                home.putExtra(extra, System.getProperty(extra));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();

        for (View tile : tiles(activity))
            System.out.println(tile.getTag() + "\t" + label(tile));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The intent that Android starts a home app with. */
    static Intent home() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    /** The tiles and icons (the views tagged with their key), top to bottom, left to right. */
    static List<View> tiles(MainActivity activity) {
        List<View> out = new ArrayList<>();
        for (View v : all(activity.getWindow().getDecorView()))
            if (v.getTag() instanceof String) out.add(v);
        out.sort(Comparator.comparingInt((View v) -> at(v)[1]).thenComparingInt(v -> at(v)[0]));
        return out;
    }

    /** A tile's name: the icon's description, else the first text in the tile or its caption. */
    static String label(View tile) {
        if (tile.getContentDescription() != null) return tile.getContentDescription().toString();
        for (View v : all((View) tile.getParent()))
            if (v instanceof TextView) return ((TextView) v).getText().toString();
        return "";
    }

    /** The view and all below it, parents before their children. */
    static List<View> all(View v) {
        List<View> out = new ArrayList<>(Collections.singletonList(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Where a view is laid out in the window, without the focused tile's lift. */
    static int[] at(View v) {
        int[] at = new int[2];
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            at[0] += v.getLeft();
            at[1] += v.getTop();
        }
        return at;
    }
}
