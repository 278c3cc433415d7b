/*
 * Renders a single activity to a PNG. The start, module, data and seconds system properties choose
 * the class, the module id, a folder to serve and how long to run; classes in ae.lormevo.mobile
 * get a phone screen and all others a TV screen. The activity is built from an intent, runs for
 * the set time, and its decor view is drawn and saved under target/.
 */
package ae.lormevo.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts one program as its host would and writes a picture of its window under target/. Not part
 * of the normal test run: mvn -B test -Dtest=Start -Dstart=CLASS [-Dmodule=ID] [-Ddata=FOLDER].
 * The launcher and its modules run on a phone screen, the TV apps on a 1920x1080 one; with a data
 * folder the stand-in in stubs/ serves it to the program.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test public void start() throws Exception {
        String name = System.getProperty("start", "ae.lormevo.mobile.MainActivity");
        String module = System.getProperty("module", "noor");
        // Classes are treated as phone apps by their package prefix alone.
        boolean phone = name.startsWith("ae.lormevo.mobile.");
        RuntimeEnvironment.setQualifiers(phone ? "w411dp-h891dp-port-xxhdpi" : "w1920dp-h1080dp-land-television-mdpi");
        if (System.getProperty("data") != null) stubs.Outside.serve(new File(System.getProperty("data")));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        // Only ModuleActivity gets the module extra, which also adds the module to the file name.
        if (name.equals("ae.lormevo.mobile.ModuleActivity")) intent.putExtra("module", module);
        @SuppressWarnings("unchecked")
        Activity act = Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup().get();
        // Runs for 5 seconds unless -Dseconds is given.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 5) * 1000;
        while (System.currentTimeMillis() < end) {
            // Idles the main looper and sleeps in turn, so both posted work and background threads
            // make progress.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }

        View root = act.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // For ae.lormevo.mobile.ModuleActivity with module noor the file is
        // target/start-mobile.ModuleActivity-noor.png.
        File png = new File("target", "start-" + name.replace("ae.lormevo.", "")
                + (intent.hasExtra("module") ? "-" + module : "") + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Start: wrote " + png.getAbsolutePath());
    }
}
