/*
 * Wraps Android TextToSpeech for Arabic and English speech. A say call made before the engine
 * finishes initializing stores the phrase, and onInit speaks it once setup succeeds. After that,
 * each say switches the language and replaces whatever is being spoken. Other code can read the
 * arabicOk and englishOk flags to learn whether each language is available.
 */
package ae.lormevo.letters;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * Arabic/English voice via Android TextToSpeech. A phrase requested before
 * the engine is ready is kept and spoken once it initializes.
 */
final class Voice implements TextToSpeech.OnInitListener {
    private final TextToSpeech tts;
    private volatile boolean ok;
    /**
     * Both flags start true and stay true if initialization fails or the availability check
     * throws.
     */
    volatile boolean arabicOk = true, englishOk = true;
    private String pending; private boolean pendingAr;

    Voice(Context c) { tts = new TextToSpeech(c.getApplicationContext(), this); }

    @Override public void onInit(int status) {
        // On failure ok stays false, so later say calls keep replacing the pending phrase and
        // nothing is spoken.
        if (status != TextToSpeech.SUCCESS) return;
        try {
            // isLanguageAvailable returns negative codes when a language is missing or
            // unsupported.
            englishOk = tts.isLanguageAvailable(Locale.US) >= 0;
            arabicOk = tts.isLanguageAvailable(new Locale("ar")) >= 0;
            Log.i("Letters", "tts engine=" + tts.getDefaultEngine()
                + " en=" + englishOk + " ar=" + arabicOk);
        } catch (Exception ignored) {}
        tts.setSpeechRate(0.82f);
        tts.setPitch(1.12f);
        ok = true;
        // Only the most recent pending phrase survives; earlier ones were overwritten.
        if (pending != null) { say(pending, pendingAr); pending = null; }
    }

    void say(String text, boolean arabic) {
        if (!ok) { pending = text; pendingAr = arabic; return; }
        try {
            tts.setLanguage(arabic ? new Locale("ar") : Locale.US);
            // QUEUE_FLUSH drops any speech in progress, so each new phrase cuts off the previous
            // one.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "l");
        } catch (Exception ignored) {}
    }

    void stop() { try { tts.stop(); } catch (Exception ignored) {} }
    /**
     * The engine is stopped before shutdown, and any exception is swallowed.
     */
    void shutdown() { try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {} }
}
