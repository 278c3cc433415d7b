/*
 * Synthesizes six short sound effects, writes each one as a 16-bit mono WAV file in the cache
 * directory "sfx2", and loads them into a six-stream SoundPool, all on a background thread. Cached
 * files are reused when they exist and are at least 100 bytes long, so synthesis normally runs
 * only on first launch or after the cache is cleared. The effect constants index both synth and
 * ids. play does nothing until the loader thread sets ready, and if any step throws, ready stays
 * false and every later play is silent.
 */
package ae.lormevo.letters;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Synthesized sound effects. All six are synthesized once on a background
 * thread into cache WAVs and loaded into a SoundPool.
 *
 * Until the pool is ready every play() is a silent no-op.
 */
final class Sfx {

    static final int POP = 0;      // short pitched blip
    static final int CHIME = 1;    // bright rising arpeggio
    static final int BOING = 2;    // springy low bounce
    static final int WHOOSH = 3;   // noise sweep
    static final int SPARKLE = 4;  // higher, faster arpeggio
    static final int TAP = 5;      // short click

    /**
     * The sample rate drives both the synthesis timing and the WAV header fields.
     */
    private static final int RATE = 22050;
    private final SoundPool pool;
    /**
     * Holds the SoundPool ids, indexed by effect constant; they are written on the loader thread
     * before ready is set.
     */
    private final int[] ids = new int[6];
    /**
     * volatile so that the thread calling play sees the flag written by the loader thread.
     */
    private volatile boolean ready;

    Sfx(Context ctx) {
        pool = new SoundPool.Builder()
            .setMaxStreams(6)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            .build();
        new Thread(new Runnable() {
            public void run() {
                try {
                    File dir = new File(ctx.getCacheDir(), "sfx2");
                    dir.mkdirs();
                    for (int i = 0; i < ids.length; i++) {
                        File f = new File(dir, i + ".wav");
                        // A file that is missing or shorter than 100 bytes is treated as damaged
                        // and synthesized again.
                        if (!f.exists() || f.length() < 100) write(f, synth(i));
                        ids[i] = pool.load(f.getPath(), 1);
                    }
                    ready = true;
                } catch (Exception e) {
                }
            }
        }, "letters-sfx").start();
    }

    /**
     * which must be one of the six constants; vol is applied to both channels, with priority 1, no
     * loop and normal speed.
     */
    void play(int which, float vol) {
        if (!ready) return;
        pool.play(ids[which], vol, vol, 1, 0, 1f);
    }

    void release() { pool.release(); }

    // ---- synthesis (off the UI thread; cached to WAV forever after) ----

    private static float[] synth(int which) {
        // A fixed seed makes the noise in POP and WHOOSH come out identical on every synthesis.
        Random rnd = new Random(7);
        // Durations are in seconds. CHIME's 0.9 s gives about 19845 samples at 22050 Hz.
        float dur = which == CHIME ? 0.9f : which == SPARKLE ? 0.7f
            : which == BOING ? 0.45f : which == WHOOSH ? 0.35f
            : which == TAP ? 0.06f : 0.16f;
        int n = (int) (RATE * dur);
        float[] out = new float[n];
        double phase = 0, lpf = 0;
        for (int i = 0; i < n; i++) {
            double t = i / (double) RATE;
            double s = 0;
            switch (which) {
            case POP: {
                // short pitched blip with fast pitch drop
                double f = 900 * Math.exp(-t * 28) + 160;
                phase += 2 * Math.PI * f / RATE;
                double env = Math.exp(-t * 26);
                // A noise burst that decays faster than the tone gives the blip its attack.
                double noise = (rnd.nextDouble() * 2 - 1) * 0.35 * Math.exp(-t * 60);
                s = (Math.sin(phase) * 0.8 + noise) * env;
                break;
            }
            case TAP: {
                // fixed phase step of about 1400 Hz, very fast decay
                phase += 0.3989324004558467;
                // At the end of the 0.06 s TAP the envelope is down to exp(-5.4), about 0.0045 of
                // its start.
                s = Math.sin(phase) * Math.exp(-t * 90) * 0.5;
                break;
            }
            case CHIME: case SPARKLE: {
                // rising arpeggio: G5 B5 D6 G6 (G6 C7 E7 G7 for sparkle)
                double[] notes = which == CHIME
                    ? new double[] { 784, 988, 1175, 1568 }
                    : new double[] { 1568, 2093, 2637, 3136 };
                double step = which == CHIME ? 0.09 : 0.06;
                for (int k = 0; k < notes.length; k++) {
                    // Each note starts k * step seconds later. For CHIME the fourth note enters at
                    // 0.27 s.
                    double tt = t - k * step;
                    if (tt < 0) continue;
                    // The envelope ramps up linearly over 1/400 s (2.5 ms) to avoid a click, then
                    // decays exponentially, faster for SPARKLE.
                    double env = Math.min(1, tt * 400) * Math.exp(-tt * (which == CHIME ? 4.5 : 7));
                    // Adds the second harmonic at a quarter of the amplitude; overlapping notes
                    // can exceed 1, which write clamps.
                    s += env * (Math.sin(2 * Math.PI * notes[k] * tt)
                        + Math.sin(4 * Math.PI * notes[k] * tt) * 0.25) * 0.28;
                }
                break;
            }
            case BOING: {
                // downward glide with an 11 Hz wobble, low and bouncy
                double f = Math.exp(-t * 2.2) * 320
                    + Math.sin(69.11503837897544 * t) * 70 * Math.exp(-t * 4.0);
                // Phase is integrated per sample because the frequency glides down from 320 Hz
                // while wobbling.
                phase += 2 * Math.PI * f / RATE;
                // A 5 ms linear attack (1/200 s) precedes the exponential decay.
                double env = Math.min(1, t * 200) * Math.exp(-t * 6.0);
                s = Math.sin(phase) * env * 0.7;
                break;
            }
            case WHOOSH: {
                // one-pole lowpass sweep over a noise source, bell-shaped
                double noise = rnd.nextDouble() * 2 - 1;
                // A half sine over the duration: zero at the start and end, 1 at the middle.
                double sweep = Math.sin(Math.PI * t / dur);
                // The filter coefficient rises from 0.02 to 0.27 at the peak, so the noise gets
                // brighter mid-sweep.
                lpf += (noise - lpf) * (0.02 + 0.25 * sweep);
                s = lpf * sweep * 1.4;
                break;
            }
            }
            out[i] = (float) s;
        }
        return out;
    }

    // ---- minimal 16-bit PCM mono WAV writer ----

    private static void write(File f, float[] s) throws Exception {
        // Each sample takes two bytes, placed after a 44-byte header.
        int dataLen = s.length * 2;
        byte[] b = new byte[44 + dataLen];
        // The RIFF size field counts everything after its first 8 bytes, hence 36 + dataLen.
        put(b, 0, "RIFF"); putLE(b, 4, 36 + dataLen, 4); put(b, 8, "WAVEfmt ");
        // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel.
        putLE(b, 16, 16, 4); putLE(b, 20, 1, 2); putLE(b, 22, 1, 2);
        // Byte rate is RATE * 2 and block align is 2, for one 16-bit channel.
        putLE(b, 24, RATE, 4); putLE(b, 28, RATE * 2, 4); putLE(b, 32, 2, 2);
        putLE(b, 34, 16, 2); put(b, 36, "data"); putLE(b, 40, dataLen, 4);
        for (int i = 0; i < s.length; i++) {
            // Samples are clamped to [-1, 1] and scaled to 30000, staying below the 16-bit limit
            // of 32767.
            int v = (int) (Math.max(-1f, Math.min(1f, s[i])) * 30000);
            putLE(b, 44 + i * 2, v, 2);
        }
        FileOutputStream fo = new FileOutputStream(f);
        // The stream is closed even when the write fails.
        try { fo.write(b); } finally { fo.close(); }
    }

    private static void put(byte[] b, int o, String s) {
        // Writes only the low byte of each char, which is enough for ASCII chunk tags.
        for (int i = 0; i < s.length(); i++) b[o + i] = (byte) s.charAt(i);
    }

    private static void putLE(byte[] b, int o, int v, int n) {
        // Writes the n low bytes of v in little-endian order; negative samples keep their
        // two's-complement bytes.
        for (int i = 0; i < n; i++) b[o + i] = (byte) (v >> (8 * i));
    }
}
