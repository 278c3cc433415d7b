package ae.lormevo.worldtv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;

/**
 * World of TV on a TV. Started with no extras it hosts the TvView launcher; opened through
 * launch() it is the full-screen player of a queue of channels.
 */
public class MainActivity extends Activity {

    /**
     * The Lib behind the screen in front, taken by each screen as it resumes. The player works on
     * this one, so its dead marks and history reach the list the channels came from.
     */
    static volatile Lib current;
    /**
     * Lib.Ch is neither Parcelable nor Serializable, so the queue is handed over here and only
     * the start index travels in the Intent.
     */
    static List<Lib.Ch> handoff;

    private Lib lib;
    private TvView view;

    // Player: the queue (null in the launcher), the playing index and its MediaPlayer.
    List<Lib.Ch> queue;
    int at;
    MediaPlayer mp;
    private SurfaceView screen;
    private SurfaceHolder holder;

    /** Opens the player on queue, starting at index start. */
    static void launch(Context ctx, List<Lib.Ch> queue, int start) {
        handoff = queue;
        Intent i = new Intent(ctx, MainActivity.class).putExtra("index", start);
        // Outside an Activity there is no task to start into.
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    // Redraws once a second, for the clock.
    private final Runnable tick = new Runnable() { public void run() {
        view.invalidate();
        view.postDelayed(this, 1000);
    } };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getIntent().hasExtra("index")) {
            lib = current;
            queue = handoff;
            at = b != null ? b.getInt("index") : getIntent().getIntExtra("index", 0);
            screen = new SurfaceView(this);
            // The surface can come before or after the player, so whichever is second joins them.
            screen.getHolder().addCallback(new SurfaceHolder.Callback() {
                public void surfaceCreated(SurfaceHolder h) { holder = h; if (mp != null) mp.setDisplay(h); }
                public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}
                public void surfaceDestroyed(SurfaceHolder h) { holder = null; }
            });
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(0xFF000000);
            root.addView(screen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            setContentView(root);
            return;
        }
        lib = new Lib(this);
        view = new TvView(this, lib);
        // Lib calls this from its worker threads. Only a redraw: reload() would reset the focus.
        lib.onChange = new Runnable() { public void run() { view.postInvalidate(); } };
        setContentView(view);
        lib.load();
    }

    // A recreated player, after a rotation say, goes on with the channel it had reached.
    @Override protected void onSaveInstanceState(Bundle o) { super.onSaveInstanceState(o); o.putInt("index", at); }

    @Override protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);   // immersive
        if (queue != null) return;
        // Both are single static slots, which the phone module may have taken meanwhile.
        Img.target = view;
        current = lib;
        view.requestFocus();
        view.post(tick);
    }

    @Override protected void onPause() {
        if (view != null) view.removeCallbacks(tick);
        lib.flush();
        super.onPause();
    }

    // The player plays only while it is visible.
    @Override protected void onStart() { super.onStart(); if (queue != null) play(); }
    @Override protected void onStop() { release(); super.onStop(); }

    @Override protected void onDestroy() {
        if (queue == null) { lib.onChange = null; lib.stop(); }
        super.onDestroy();
    }

    @Override public boolean onKeyDown(int code, KeyEvent e) {
        if (queue == null) {
            if (view.onKey(code)) return true;
        } else switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_CHANNEL_UP: case KeyEvent.KEYCODE_MEDIA_NEXT:
                zap(1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_CHANNEL_DOWN: case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                zap(-1); return true;
        }
        return super.onKeyDown(code, e);
    }

    /** The launcher steps back out of its grid first; the player just closes. */
    @Override public void onBackPressed() { if (view == null || !view.back()) super.onBackPressed(); }

    /* ---------------------------------------------------------------- player */

    private void play() {
        release();
        final Lib.Ch c = queue.get(at);
        // The headers Lib.open probes the stream with.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", c.agent != null ? c.agent : "WorldOfTV/1.0 (Android TV)");
        if (c.referer != null) headers.put("Referer", c.referer);
        mp = new MediaPlayer();
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer p) { p.start(); lib.watched(c); }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer p, int what, int extra) {
                Log.w("WorldOfTV", "error " + what + "/" + extra + " " + c.url);
                failed(c);
                return true;
            }
        });
        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(MediaPlayer p, int w, int h) { fit(w, h); }
        });
        try {
            mp.setDataSource(this, Uri.parse(c.url), headers);
            if (holder != null) mp.setDisplay(holder);
            mp.prepareAsync();
        } catch (Exception x) {
            Log.w("WorldOfTV", "play " + c.url, x);
            failed(c);
        }
    }

    /** A channel that fails is marked dead and the next live one plays; with none left, the player closes. */
    private void failed(Lib.Ch c) {
        lib.markDead(c);
        if (!zap(1)) finish();
    }

    /**
     * Steps through the queue by dir, wrapping around, past channels known to be dead. False when
     * every channel is.
     */
    private boolean zap(int dir) {
        for (int n = 1; n <= queue.size(); n++) {
            int i = Math.floorMod(at + dir * n, queue.size());
            Lib.Health h = lib.health.get(queue.get(i).url);
            if (h == null || h.state != 3) { at = i; play(); return true; }
        }
        return false;
    }

    // The picture keeps its shape, centred in the screen. Audio-only streams report 0 x 0.
    private void fit(int w, int h) {
        View root = (View) screen.getParent();
        if (w == 0 || h == 0 || root.getWidth() == 0) return;
        float k = Math.min(root.getWidth() / (float) w, root.getHeight() / (float) h);
        screen.setLayoutParams(new FrameLayout.LayoutParams((int) (w * k), (int) (h * k), Gravity.CENTER));
    }

    private void release() {
        if (mp == null) return;
        mp.release();
        mp = null;
    }
}
