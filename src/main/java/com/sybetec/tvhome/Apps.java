package com.sybetec.tvhome;

/**
 * The built-in apps row, used while no list is configured: package names of
 * well-known TV streaming apps, in the order the row shows them. Those that
 * are not installed are left out.
 */
final class Apps {
    private Apps() {}

    static final String[] LIST = {
        "com.google.android.youtube.tv",
        "com.netflix.ninja",
        "com.amazon.amazonvideo.livingroom",
        "com.disney.disneyplus",
        "com.spotify.tv.android",
    };
}
