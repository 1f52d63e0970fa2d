/*
 * Translates the launcher's own UI labels into the device language. Each English label's position
 * in EN is its key, and t() returns the entry at that same position in the row chosen for the
 * current default locale. Rows are found by "language-country" first and then by bare language,
 * with an extra script check for Chinese. Labels with no row or no EN match come back unchanged in
 * English. datePattern() gives a matching date-format pattern for the same locale.
 */
package com.sybetec.tvhome;

import android.text.format.DateFormat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Minimal device-locale strings for the launcher's own UI, keyed by the
 * English text. Languages without a table fall back to English.
 */
final class Strings {
    private Strings() {}

    /**
     * Reads the default locale on each call, so a locale change takes effect without rebuilding
     * anything.
     */
    static String lang() { return Locale.getDefault().getLanguage(); }

    /**
     * Order is the contract: index i here must hold the same label in every row of ROWS, and every
     * row needs at least EN.length entries, or t() returns the wrong text or throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] EN = {
        "Settings", "Add app", "Network", "Offline", "Sound", "Picture",
        "Move", "Replace", "Remove from home", "Uninstall", "App info",
        "Use the arrows to move it, then press OK", "Every app is already here",
        "Add an app", "Replace %s"
    };

    /**
     * Keys are either a bare language code or "language-country"; t() tries the longer form first.
     */
    private static final Map<String, String[]> ROWS =
            new HashMap<>();
    static {
        ROWS.put("ar", new String[]{
            "الإعدادات", "إضافة تطبيق", "الشبكة", "غير متصل", "الصوت",
            "الصورة", "نقل", "استبدال", "إزالة من الشاشة الرئيسية",
            "إلغاء التثبيت", "معلومات التطبيق",
            "استخدم الأسهم لنقله، ثم اضغط OK", "كل التطبيقات موجودة هنا",
            "إضافة تطبيق", "استبدال %s"});
        ROWS.put("de", new String[]{
            "Einstellungen", "App hinzufügen", "Netzwerk", "Offline", "Ton",
            "Bild", "Verschieben", "Ersetzen", "Vom Startbildschirm entfernen",
            "Deinstallieren", "App-Info",
            "Mit den Pfeiltasten verschieben, dann OK drücken",
            "Alle Apps sind schon da", "App hinzufügen", "%s ersetzen"});
        ROWS.put("es", new String[]{
            "Ajustes", "Añadir app", "Red", "Sin conexión", "Sonido",
            "Imagen", "Mover", "Reemplazar", "Quitar del inicio",
            "Desinstalar", "Info. de la app",
            "Usa las flechas para moverla y pulsa OK", "Todas las apps ya están aquí",
            "Añadir una app", "Reemplazar %s"});
        ROWS.put("fr", new String[]{
            "Paramètres", "Ajouter une app", "Réseau", "Hors ligne", "Son",
            "Image", "Déplacer", "Remplacer", "Retirer de l'accueil",
            "Désinstaller", "Infos sur l'app",
            "Utilisez les flèches pour la déplacer, puis appuyez sur OK",
            "Toutes les apps sont déjà là", "Ajouter une app", "Remplacer %s"});
        ROWS.put("hi", new String[]{
            "सेटिंग्स", "ऐप जोड़ें", "नेटवर्क", "ऑफ़लाइन", "ध्वनि",
            "चित्र", "ले जाएँ", "बदलें", "होम से हटाएँ",
            "अनइंस्टॉल करें", "ऐप की जानकारी",
            "तीर से खिसकाएँ, फिर OK दबाएँ", "सभी ऐप पहले से यहाँ हैं",
            "ऐप जोड़ें", "%s बदलें"});
        // One array is shared by two keys so the Indonesian strings are kept only once.
        String[] indonesian = {
            "Setelan", "Tambah aplikasi", "Jaringan", "Offline", "Suara",
            "Gambar", "Pindahkan", "Ganti", "Hapus dari beranda", "Uninstal",
            "Info aplikasi", "Gunakan tombol panah untuk memindahkan, lalu tekan OK",
            "Semua aplikasi sudah ada di sini", "Tambah aplikasi", "Ganti %s"
        };
        ROWS.put("id", indonesian);
        ROWS.put("in", indonesian); // legacy
        ROWS.put("it", new String[]{
            "Impostazioni", "Aggiungi app", "Rete", "Offline", "Audio",
            "Immagine", "Sposta", "Sostituisci", "Rimuovi dalla home",
            "Disinstalla", "Info app",
            "Usa le frecce per spostarla, poi premi OK",
            "Tutte le app sono già qui", "Aggiungi un'app", "Sostituisci %s"});
        ROWS.put("ja", new String[]{
            "設定", "アプリを追加", "ネットワーク", "オフライン", "サウンド",
            "画像", "移動", "置き換え", "ホームから削除", "アンインストール",
            "アプリ情報", "矢印キーで移動して、OK を押してください",
            "すべてのアプリが追加済みです", "アプリを追加", "%s を置き換え"});
        ROWS.put("ko", new String[]{
            "설정", "앱 추가", "네트워크", "오프라인", "소리",
            "화면", "이동", "바꾸기", "홈에서 삭제", "제거",
            "앱 정보", "화살표로 옮긴 다음 OK를 누르세요",
            "모든 앱이 이미 있습니다", "앱 추가", "%s 바꾸기"});
        ROWS.put("nl", new String[]{
            "Instellingen", "App toevoegen", "Netwerk", "Offline", "Geluid",
            "Beeld", "Verplaatsen", "Vervangen", "Van startscherm halen",
            "Verwijderen", "App-info",
            "Verplaats met de pijltjes en druk dan op OK",
            "Alle apps staan er al", "Een app toevoegen", "%s vervangen"});
        ROWS.put("pl", new String[]{
            "Ustawienia", "Dodaj aplikację", "Sieć", "Offline", "Dźwięk",
            "Obraz", "Przenieś", "Zamień", "Usuń z ekranu głównego",
            "Odinstaluj", "Informacje o aplikacji",
            "Przesuń strzałkami, potem naciśnij OK",
            "Wszystkie aplikacje już tu są", "Dodaj aplikację", "Zamień %s"});
        ROWS.put("pt", new String[]{
            "Configurações", "Adicionar app", "Rede", "Sem conexão", "Som",
            "Imagem", "Mover", "Substituir", "Remover do início", "Desinstalar",
            "Informações do app",
            "Use as setas para mover e depois aperte OK",
            "Todos os apps já estão aqui", "Adicionar um app", "Substituir %s"});
        ROWS.put("ru", new String[]{
            "Настройки", "Добавить", "Сеть", "Нет сети", "Звук",
            "Изображение", "Переместить", "Заменить", "Убрать с главного экрана",
            "Удалить", "О приложении",
            "Перемещайте стрелками, затем нажмите OK",
            "Все приложения уже здесь", "Добавить приложение", "Заменить %s"});
        ROWS.put("tr", new String[]{
            "Ayarlar", "Uygulama ekle", "Ağ", "Çevrimdışı", "Ses", "Görüntü",
            "Taşı", "Değiştir", "Ana ekrandan kaldır", "Kaldır",
            "Uygulama bilgisi",
            "Ok tuşlarıyla taşıyın, sonra OK'e basın",
            "Tüm uygulamalar zaten burada", "Uygulama ekle", "Değiştir: %s"});
        ROWS.put("zh", new String[]{
            "设置", "添加应用", "网络", "未联网", "声音", "图像", "移动", "替换",
            "从主屏幕移除", "卸载", "应用信息",
            "用方向键移动，然后按 OK", "所有应用都已在这里", "添加应用", "替换 %s"});
        // Traditional Chinese rows are reached through the three country keys below, or through
        // "zh-TW" when t() sees the Hant script.
        String[] zht = {
            "設定", "新增應用程式", "網路", "離線", "音效", "影像", "移動", "取代",
            "從主畫面移除", "解除安裝", "應用程式資訊",
            "使用方向鍵移動，然後按 OK", "所有應用程式都已在這裡",
            "新增應用程式", "取代 %s"
        };
        ROWS.put("zh-TW", zht); ROWS.put("zh-HK", zht); ROWS.put("zh-MO", zht);
    }

    /**
     * Returns the translation of an exact EN label, or en itself. For example, under a de-AT
     * locale, "de-AT" has no row, so it falls back to "de", finds "Move" at index 6 and returns
     * "Verschieben". Placeholders such as "%s" are returned as they are, for the caller to format.
     */
    static String t(String en) {
        Locale c = Locale.getDefault();
        // Script-aware for Chinese: Hant maps to Traditional, Hans to Simplified.
        String full = c.getLanguage() + "-" + c.getCountry();
        // The script overrides the country, so zh-Hans-HK maps to Simplified "zh" rather than the
        // Traditional "zh-HK" row, and zh-Hant-SG maps to "zh-TW". Without a script, zh-CN finds
        // no row and falls back to "zh".
        if ("zh".equals(c.getLanguage())) {
            if ("Hant".equals(c.getScript())) full = "zh-TW";
            else if ("Hans".equals(c.getScript())) full = "zh";
        }
        String[] row = ROWS.get(full);
        if (row == null) row = ROWS.get(c.getLanguage());
        // Without a row for the language, every label stays English.
        if (row == null) return en;
        // A linear scan over the 15 labels; a text not in EN is returned unchanged even when a row
        // exists.
        for (int i = 0; i < EN.length; i++) if (EN[i].equals(en)) return row[i];
        return en;
    }

    /**
     * Returns a DateFormat/SimpleDateFormat-style pattern for a weekday, day and full month name.
     */
    static String datePattern() {
        // English uses this fixed day-before-month order instead of the locale's best pattern.
        if ("en".equals(lang())) return "EEEE, d MMMM";
        // The skeleton "EEEEdMMMM" lets the platform choose the field order and separators for the
        // locale.
        return DateFormat.getBestDateTimePattern(
                Locale.getDefault(), "EEEEdMMMM");
    }
}
