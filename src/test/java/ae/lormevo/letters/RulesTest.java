/*
 * Checks the words each set speaks for an entry and the WAV files Sfx writes under the cache's
 * sfx2 folder. The sound test first plants a too-short file and a longer one, builds an Sfx and
 * waits for it through PhoneTest.sounds. It then parses each written file's 44-byte header
 * little-endian, field by field.
 */
package ae.lormevo.letters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The spoken phrasing of the sets and the sound files Sfx writes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test public void introsSayTheLetterAndItsWordOrCountUp() {
        assertEquals("B. Bear!", Alphabet.EN.intro(Alphabet.EN.letters[1]));
        assertEquals("باء. بطة", Alphabet.AR.intro(Alphabet.AR.letters[1]));
        // Numbers say the number and then count up to it: index 2 is three, counted one, two,
        // three.
        assertEquals("three! one, two, three.", Alphabet.NUM_EN.intro(Alphabet.NUM_EN.letters[2]));
        assertEquals("ثلاثة! واحد، اثنان، ثلاثة.", Alphabet.NUM_AR.intro(Alphabet.NUM_AR.letters[2]));
    }

    @Test public void sfxWritesMonoPcmWavesOfTheirLengthsAndKeepsWholeOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "sfx2");
        dir.mkdirs();
        // a cut-short file is written again, a whole one is kept
        Files.write(new File(dir, "0.wav").toPath(), new byte[10]);
        Files.write(new File(dir, "1.wav").toPath(), new byte[200]);
        Sfx sfx = new Sfx(app);
        PhoneTest.sounds(sfx);
        // Still 200 bytes, so Sfx kept the planted file rather than writing it again.
        assertEquals(200, new File(dir, "1.wav").length());
        int[] samples = {3528, 19845, 9922, 7717, 15435, 1323};   // 22050 a second
        for (int i : new int[] {Sfx.POP, Sfx.BOING, Sfx.WHOOSH, Sfx.SPARKLE, Sfx.TAP}) {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(dir, i + ".wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // Mono 16-bit is 2 bytes a sample: the 3528 entry is 0.16 s at 22050 Hz, 7056 data
            // bytes and a 7100-byte file.
            int data = samples[i] * 2;
            assertEquals(44 + data, b.capacity());
            byte[] tag = new byte[4];
            b.get(tag);
            assertArrayEquals("RIFF".getBytes(), tag);
            // The RIFF size counts everything after its own 8 bytes: 44 + data − 8.
            assertEquals(36 + data, b.getInt());
            b.get(tag);
            assertArrayEquals("WAVE".getBytes(), tag);
            b.get(tag);
            assertArrayEquals("fmt ".getBytes(), tag);
            // chunk size, PCM, mono, 22050 Hz, byte rate, block align, 16 bits
            assertEquals(16, b.getInt());
            assertEquals(1, b.getShort());
            assertEquals(1, b.getShort());
            assertEquals(22050, b.getInt());
            // Byte rate is 22050 samples × 1 channel × 2 bytes = 44100.
            assertEquals(44100, b.getInt());
            assertEquals(2, b.getShort());
            assertEquals(16, b.getShort());
            b.get(tag);
            assertArrayEquals("data".getBytes(), tag);
            assertEquals(data, b.getInt());
        }
        sfx.release();
    }
}
