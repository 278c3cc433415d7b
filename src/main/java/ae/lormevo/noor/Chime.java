/*
 * Synthesizes a three-note bell sound, stores it as a 16-bit mono WAV in the app cache, and plays
 * it through a notification-type SoundPool. The constructor starts a thread that renders samples
 * and writes the file only when it is missing, then loads it and publishes the sample id. play
 * stays silent until that id is set.
 */
package ae.lormevo.noor;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A three-note bell chime (C5→E5→G5) synthesized once to a WAV in the cache, then
 * played through a SoundPool.
 */
final class Chime {
    private static final int RATE = 22050;
    private final SoundPool pool;
    /**
     * Stays -1 until the loader thread stores the id from load; volatile so play on another thread
     * sees that write.
     */
    private volatile int id = -1;

    Chime(final Context context) {
        pool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        new Thread(new Runnable() {
            public void run() { // synth + load off the caller's thread
                try {
                    File wav = new File(context.getCacheDir(), "chime1.wav");
                    // A cached file is reused, so synthesis runs only on first use; any exception
                    // is swallowed and leaves id at -1.
                    if (!wav.exists()) write(wav, synth());
                    id = pool.load(wav.getPath(), 1);
                } catch (Exception ignored) {
                }
            }
        }, "noor-chime").start();
    }

    void play() {
        if (id >= 0) pool.play(id, 0.8f, 0.8f, 1, 0, 1f);
    }

    void release() {
        pool.release();
    }

    // (onset seconds, frequency Hz) — a bright C5 → E5 → G5 arpeggio
    private static float[] synth() {
        double[][] notes = {{0.0, 523.25}, {0.55, 659.25}, {1.10, 783.99}};
        double decay = 1.6;
        float dur = 4.2f;
        // 4.2 s at 22050 Hz gives 92610 samples.
        int n = (int) (RATE * dur);
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            double t = i / (double) RATE, v = 0;
            for (double[] no : notes) {
                double u = t - no[0];
                if (u < 0) continue;
                // Attack ramps linearly to full in about 3.3 ms (1/300 s), then decays
                // exponentially.
                double env = Math.min(1, u * 300) * Math.exp(-decay * u);
                double f = no[1];
                v += env * (Math.sin(2 * Math.PI * f * u) * 0.6
                        + Math.sin(2 * Math.PI * f * 2 * u) * 0.18 * Math.exp(-2.5 * u)
                        + Math.sin(2 * Math.PI * f * 3.01 * u) * 0.07 * Math.exp(-3.5 * u));
            }
            // Partial amplitudes sum to at most 0.85 per note, so three notes peak at 2.55 and
            // scaling by 0.32 keeps samples under 0.82.
            out[i] = (float) (v * 0.32);
        }
        return out;
    }

    private static void write(File f, float[] pcm) throws Exception {
        // Two bytes per 16-bit sample: 92610 samples give 185220 data bytes after the 44-byte
        // header.
        int dataLen = pcm.length * 2;
        byte[] b = new byte[44 + dataLen];
        put(b, 0, "RIFF");
        le(b, 4, 36 + dataLen, 4);
        put(b, 8, "WAVEfmt ");
        le(b, 16, 16, 4);
        le(b, 20, 1, 2);
        le(b, 22, 1, 2);
        le(b, 24, RATE, 4);
        le(b, 28, RATE * 2, 4);
        le(b, 32, 2, 2);
        le(b, 34, 16, 2);
        put(b, 36, "data");
        le(b, 40, dataLen, 4);
        for (int i = 0; i < pcm.length; i++) {
            // Clamped and scaled by 30000 to stay inside the 16-bit range; le stores negative
            // values as two's-complement low bytes.
            int s = (int) (Math.max(-1f, Math.min(1f, pcm[i])) * 30000);
            le(b, 44 + i * 2, s, 2);
        }
        FileOutputStream o = new FileOutputStream(f);
        try {
            o.write(b);
        } finally {
            o.close();
        }
    }

    private static void put(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) b[off + i] = (byte) s.charAt(i);
    }

    // little-endian write of the low 'by' bytes of v
    private static void le(byte[] b, int off, int v, int by) {
        for (int i = 0; i < by; i++) b[off + i] = (byte) (v >> (8 * i));
    }
}
