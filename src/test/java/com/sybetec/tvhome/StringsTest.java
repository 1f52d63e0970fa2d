/*
 * Checks that Strings.t picks a translation by the default locale. A full tag such as zh-TW is
 * tried before the bare language, and the script before the country. An unknown language or text
 * falls back to English. datePattern is fixed in English and follows the locale elsewhere.
 */
package com.sybetec.tvhome;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StringsTest {
    /**
     * Each test sets the JVM-wide default locale, so restore puts back the value captured here.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(before);
    }

    @Test
    public void theFullTagComesBeforeTheLanguageAndTheScriptBeforeTheCountry() {
        assertEquals("設定", in("zh-TW", "Settings"));
        assertEquals("设置", in("zh-CN", "Settings"));
        // zh-Hant-CN yields Traditional Chinese: the Hant script beats the CN country.
        assertEquals("設定", in("zh-Hant-CN", "Settings"));
        assertEquals("设置", in("zh-Hans-HK", "Settings"));
        assertEquals("Configurações", in("pt-BR", "Settings"));
    }

    @Test
    public void anUnknownLanguageOrTextStaysEnglish() {
        assertEquals("Settings", in("sv-SE", "Settings"));
        assertEquals("Bluetooth", in("de-DE", "Bluetooth"));
        // A translated text keeps its %s placeholder for the caller to fill.
        assertEquals("%s ersetzen", in("de-DE", "Replace %s"));
    }

    @Test
    public void datePatternIsFixedInEnglishAndTheLocalesOwnElsewhere() {
        Locale.setDefault(Locale.UK);
        assertEquals("EEEE, d MMMM", Strings.datePattern());
        Locale.setDefault(Locale.GERMANY);
        assertEquals("EEEE, d. MMMM", Strings.datePattern());
    }

    private static String in(String tag, String english) {
        Locale.setDefault(Locale.forLanguageTag(tag));
        return Strings.t(english);
    }
}
