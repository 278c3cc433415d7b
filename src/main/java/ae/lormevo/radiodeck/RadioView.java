/*
 * Full-screen Android view that turns remote-control keys into radio actions and paints an
 * animated deck each frame. onKey changes the section, the focused station, the view mode and
 * playback through Radio, and stores choices in SharedPreferences under "station", "section" and
 * "view". onDraw smooths the VU levels and eases the fade values, runs the skipDead watchdog,
 * paints the backdrop, hands the scene to VinylScene or CassetteScene, adds the header chrome and
 * grain, then queues the next frame through nextFrame. start() loads the saved section and resumes
 * the last station. suspend() and unsuspend() work as a pair to stop and later replay what was
 * playing.
 */
package ae.lormevo.radiodeck;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.KeyEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class RadioView extends View {
	/**
	 * 24-hour format; the constructor fixes its time zone, so the clock ignores the device zone.
	 */
	private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
	private final Radio radio;
	private final SharedPreferences prefs;
	private final Ui ui = new Ui();
	/**
	 * Width divided by 1920, so every layout number is in a 1920-wide design space; a 1280-wide
	 * screen gives about 0.667.
	 */
	private float scale = 1f;

	private final CassetteScene cassette;
	private final VinylScene vinyl;

	private int section;
	/** 0 = vinyl, 1 = cassette. */
	private int view;
	/**
	 * Eased copy of view; 0.5 means halfway through the switch, which drives both the pill slide
	 * and the label colours.
	 */
	private float viewA;

	private long clockAt;
	private String clockStr = "";

	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint grain = new Paint();
	private final RectF rf = new RectF();
	private final Random rnd = new Random();

	/**
	 * Smoothed meter levels in 0..1, carried across frames.
	 */
	private float vuLevelLeft;
	private float vuLevelRight;
	/** Time of the last browse key; 0 when not browsing. */
	private long lastKey;
	/**
	 * Index into the current section's list; onDraw clamps it once the list is non-empty.
	 */
	private int focus;
	private float browseA;

	/**
	 * Only invalidates; nextFrame posts it to pace the redraw loop.
	 */
	private final Runnable frameTick = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};

	public RadioView(Context ctx, Radio radio, SharedPreferences prefs) {
		super(ctx);
		this.radio = radio;
		this.prefs = prefs;
		Ui.loadFonts(ctx);
		cassette = new CassetteScene(ui);
		vinyl = new VinylScene(ui);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setBackgroundColor(Ui.BG);
		clock.setTimeZone(TimeZone.getTimeZone("Asia/Dubai"));
		// Clamps the saved section into the current range, since the section list may have shrunk
		// since it was saved.
		section = Math.max(0, Math.min(prefs.getInt("section", 0), radio.sections.size() - 1));
		view = prefs.getInt("view", 0);
		// Starting viewA at view means the pill does not slide on the first frame.
		viewA = view;
		// Builds a 192x192 noise tile of random greys with alpha 0..10, tiled by the shader as
		// faint film grain.
		Bitmap b = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
		int[] px = new int[192 * 192];
		for (int i = 0; i < px.length; i++) {
			int v = rnd.nextInt(256);
			px[i] = Color.argb(rnd.nextInt(11), v, v, v);
		}
		b.setPixels(px, 0, 192, 0, 0, 192, 192);
		grain.setShader(new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
	}

	void nextFrame(long delayMs) {
		// Removing the pending tick first keeps at most one queued; nothing is posted while hidden
		// or detached, so the loop stops then.
		removeCallbacks(frameTick);
		if (getWindowVisibility() == VISIBLE && isAttachedToWindow()) {
			postDelayed(frameTick, delayMs);
		}
	}

	private boolean shownNow = true;

	@Override
	protected void onWindowVisibilityChanged(int v) {
		super.onWindowVisibilityChanged(v);
		shownNow = (v == VISIBLE);
		// nextFrame refused to post while hidden, so becoming visible needs this invalidate to
		// restart the loop.
		if (shownNow) {
			invalidate();
		} else {
			removeCallbacks(frameTick);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(frameTick);
		super.onDetachedFromWindow();
	}

	private Radio.Station suspended;

	public void suspend() {
		// Remembers the station only if it is really playing, so a paused station is not resumed
		// by unsuspend.
		if (radio.playing != null && !radio.paused) {
			suspended = radio.playing;
			radio.stop();
		}
	}

	public void unsuspend() {
		if (suspended != null) {
			Radio.Station s = suspended;
			// Cleared before replaying, so a second unsuspend does nothing; radio.play is used
			// directly, so prefs and deadRun are left as they are.
			suspended = null;
			radio.play(s);
		}
	}

	public void start() {
		// Starts loading, then polls every 300 ms for up to 40 retries (about 12 s after the first
		// 200 ms) and plays whatever is loaded by then.
		radio.load(radio.sections.get(section));
		lastKey = 0;
		final String last = prefs.getString("station", "");
		// wait for the section to load, then resume the last station
		postDelayed(new Runnable() {
			int tries;

			@Override
			public void run() {
				Radio.Section sec = radio.sections.get(section);
				if (!sec.loaded && tries++ < 40) {
					postDelayed(this, 300);
					return;
				}
				List<Radio.Station> list = sec.list;
				if (list.isEmpty()) return;
				int idx = 0;
				// Falls back to index 0 when the saved uuid is absent; with duplicate uuids the
				// last match wins.
				for (int i = 0; i < list.size(); i++) if (list.get(i).uuid.equals(last)) idx = i;
				focus = idx;
				play(list.get(idx));
			}
		}, 200);
		invalidate();
	}

	private void play(Radio.Station s) {
		// A user's pick gets the watchdog's full skip budget again, and the station and section
		// are saved together.
		deadRun = 0;
		radio.play(s);
		prefs.edit().putString("station", s.uuid).putInt("section", section).apply();
	}

	private void setView(int v) {
		view = v;
		prefs.edit().putInt("view", v).apply();
		invalidate();
	}

	private long watchedAt;
	private boolean watchedOk;
	private int deadRun;
	private Radio.Station watched;

	private void focusOnPlaying(List<Radio.Station> list) {
		int i = list.indexOf(radio.playing);
		// If the playing station is not in this list, focus stays where it was.
		if (i >= 0) focus = i;
	}

	/** True for 7 s after the last browse key. */
	private boolean browsing(long now) {
		// With lastKey at 0, now minus 0 is far above 7000, so this is false.
		return now - lastKey < 7000;
	}

	/**
	 * Returns true when the key is consumed. The view keys work in any state. Arrow axes differ by
	 * view: in cassette view up/down move focus and left/right change section, while in vinyl view
	 * they are swapped. When not browsing, a focus-moving arrow only opens the overlay, and in
	 * cassette view it also jumps focus to the playing station. A section change resets focus to 0
	 * and loads that section.
	 */
	public boolean onKey(int keyCode) {
		long now = System.currentTimeMillis();
		boolean browsing = browsing(now);

		List<Radio.Station> list = radio.sections.get(section).list;

		// 1 / red: vinyl, 2 / green: cassette
		if (keyCode == KeyEvent.KEYCODE_1 || keyCode == KeyEvent.KEYCODE_PROG_RED) {
			setView(0);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_2 || keyCode == KeyEvent.KEYCODE_PROG_GREEN) {
			setView(1);
			return true;
		}

		// cassette view: up/down move the focus, left/right switch sections
		if (view == 1) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					if (browsing && !list.isEmpty()) focus = Math.max(0, focus - 1);
					else focusOnPlaying(list);
					lastKey = now;
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (browsing && !list.isEmpty()) focus = Math.min(list.size() - 1, focus + 1);
					else focusOnPlaying(list);
					lastKey = now;
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					lastKey = now;
					// Wraps around; with 3 sections, 0 goes to (0 - 1 + 3) % 3 = 2.
					section = (section - 1 + radio.sections.size()) % radio.sections.size();
					focus = 0;
					radio.load(radio.sections.get(section));
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					lastKey = now;
					section = (section + 1) % radio.sections.size();
					focus = 0;
					radio.load(radio.sections.get(section));
					return true;
				default:
					break;
			}
		}
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				lastKey = now;
				if (browsing && !list.isEmpty()) {
					focus = Math.min(list.size() - 1, focus + 1);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				lastKey = now;
				if (browsing && !list.isEmpty()) focus = Math.max(0, focus - 1);
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				lastKey = now;
				section = (section - 1 + radio.sections.size()) % radio.sections.size();
				focus = 0;
				radio.load(radio.sections.get(section));
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				lastKey = now;
				section = (section + 1) % radio.sections.size();
				focus = 0;
				radio.load(radio.sections.get(section));
				return true;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_CHANNEL_UP:
				if (list.isEmpty()) return true;
				// Plays at once, even without browsing, and wraps; with 5 stations focus 4 goes to
				// 0.
				play(list.get(focus = (focus + 1) % list.size()));
				return true;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
				if (list.isEmpty()) return true;
				play(list.get(focus = (focus - 1 + list.size()) % list.size()));
				return true;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				radio.toggle();
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
				// Enter starts the focused station if it differs from the one playing; otherwise
				// it toggles. Setting lastKey 5200 ms back leaves 7000 - 5200 = 1800 ms of
				// browsing.
				if (browsing && !list.isEmpty()) {
					Radio.Station f = list.get(Math.min(focus, list.size() - 1));
					if (radio.playing != f) {
						play(f);
						// keep the browse overlay up briefly after starting
						lastKey = now - 5200;
						return true;
					}
				}
				radio.toggle();
				return true;
			case KeyEvent.KEYCODE_BACK:
				if (!browsing) return false; // let the Activity handle it
				lastKey = 0;                 // first press only closes the browse overlay
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		int W = getWidth(), H = getHeight();
		// Returns before nextFrame, so the loop waits for the next invalidate, for example after
		// layout.
		if (W == 0) return;
		scale = W / 1920f;
		ui.s = scale;

		long now = System.currentTimeMillis();
		// Elapsed seconds, capped at 0.1 so a stall does not jump the animations; the first frame
		// gets 0.
		float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1000f);
		lastFrame = now;

		Radio.Section sec = radio.sections.get(section);
		skipDead(now, sec);

		boolean playing = radio.playing != null && !radio.paused && !radio.buffering && radio.error == null;
		float lLeft, lRight;
		// Real spectrum: left is the mean of bands 1..13 (13 values) and right of bands 14..43 (30
		// values), so the needles show low and high bands rather than stereo channels. Otherwise
		// sine waves make a fake wobble: left 0.45..0.70, right 0.40..0.65.
		if (radio.realSpectrum) {
			float bLow = 0, bHigh = 0;
			for (int i = 1; i < 14; i++) bLow += radio.bands[i];
			for (int i = 14; i < 44; i++) bHigh += radio.bands[i];
			lLeft = bLow / 13f;
			lRight = bHigh / 30f;
		} else if (playing) {
			double t = now / 1000.0;
			lLeft = (float) (0.45 + 0.25 * Math.abs(Math.sin(t * 3.1) * Math.sin(t * 1.3)));
			lRight = (float) (0.40 + 0.25 * Math.abs(Math.sin(t * 4.2 + 1)));
		} else {
			lLeft = lRight = 0;
		}

		// Gain, then cap at 1; a fake left peak of 0.70 * 1.5 = 1.05 becomes 1.
		float targetL = playing ? Math.min(1f, lLeft * (radio.realSpectrum ? 0.9f : 1.5f)) : 0;
		float targetR = playing ? Math.min(1f, lRight * (radio.realSpectrum ? 1.15f : 1.9f)) : 0;
		// Rises at rate 14/s and falls at 3/s; at dt 0.016 a rise covers 22.4% of the gap per
		// frame and a fall only 4.8%.
		vuLevelLeft += (targetL - vuLevelLeft) * Math.min(1f, dt * (targetL > vuLevelLeft ? 14 : 3));
		vuLevelRight += (targetR - vuLevelRight) * Math.min(1f, dt * (targetR > vuLevelRight ? 14 : 3));

		boolean browsing = browsing(now);
		browseA = Ui.approach(browseA, browsing ? 1f : 0f, 9f, dt);
		viewA = Ui.approach(viewA, view, 10f, dt);
		// Clamps focus after a section load shrinks the list; an empty list leaves it untouched.
		if (sec.list.size() > 0) focus = Math.max(0, Math.min(focus, sec.list.size() - 1));

		backdrop(c, W, H);

		int N = radio.sections.size();

		// Scenes receive invalidator, which uses postInvalidate so it can request a redraw off the
		// UI thread.
		if (view == 1)
			cassette.draw(c, scale, now, dt, radio, sec, focus, browsing, browseA, vuLevelLeft, vuLevelRight, invalidator, radio.sections, section);
		else vinyl.draw(c, scale, now, dt, radio, sec, focus, browsing, browseA, vuLevelLeft, vuLevelRight, invalidator,
				/* titles of the neighbouring sections */
				radio.sections.get((section - 1 + N) % N).title,
				radio.sections.get((section + 1) % N).title);

		drawChrome(c, now);

		// film grain, shifted randomly each frame
		c.save();
		// Random offset of 0..191; drawing from -192 keeps the shifted tile covering the top-left
		// corner.
		c.translate(rnd.nextInt(192), rnd.nextInt(192));
		c.drawRect(-192, -192, W, H, grain);
		c.restore();

		// 16 ms gives about 60 frames per second.
		nextFrame(16);
	}

	private long lastFrame;

	/** Moves on to the next station when the current one never starts playing. */
	private void skipDead(long now, Radio.Section sec) {
		// A new station restarts the timer and the ok flag.
		if (radio.playing != watched) {
			watched = radio.playing;
			watchedAt = now;
			watchedOk = false;
		}
		// Once the station is neither buffering nor failing, it counts as alive and the skip run
		// resets.
		if (watched != null && !radio.buffering && radio.error == null) {
			watchedOk = true;
			deadRun = 0;
		}
		// Gives up after min(8, list size) skips in a row, so a fully dead section does not cycle
		// forever.
		if (deadRun >= Math.min(8, sec.list.size())) return;
		if (watched != null && !watchedOk && !radio.paused && !sec.list.isEmpty() && sec.list.contains(watched)) {
			// Skips after 2.5 s with an error, or after 15 s of not getting started, but only for
			// unpaused stations from this section.
			boolean fast = radio.error != null && now - watchedAt > 2500;
			boolean slow = now - watchedAt > 15000;
			if (fast || slow) {
				int dead = sec.list.indexOf(watched);
				// Wraps to the next station; only the uuid is saved, because the section has not
				// changed.
				focus = (dead + 1) % sec.list.size();
				deadRun++;
				radio.play(sec.list.get(focus));
				prefs.edit().putString("station", sec.list.get(focus).uuid).apply();
			}
		}
	}

	private RadialGradient glowG, floorG, vignG;
	private LinearGradient topShade;
	private int glowC, cachedW;

	private void backdrop(Canvas c, int W, int H) {
		Bitmap art = radio.artBlur;
		if (art != null) {
			// The blurred art is stretched 15% past each edge so its soft borders fall off screen,
			// then nearly covered by a dark wash with alpha 0xEC.
			rf.set(-W * 0.15f, -H * 0.15f, W * 1.15f, H * 1.15f);
			fill.setAlpha(255);
			c.drawBitmap(art, null, rf, fill);
			fill.setColor(0xEC070707);
			c.drawRect(0, 0, W, H, fill);
		}
		// gradients are rebuilt only when the art colour or the width changes
		if (glowG == null || glowC != radio.artColor || cachedW != W) {
			glowC = radio.artColor;
			glowG = new RadialGradient(W * 0.66f, H * 0.44f, W * 0.52f, new int[]{
					Ui.alpha(radio.artColor, 0.11f), Ui.alpha(radio.artColor, 0.035f), 0},
					new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);
			// These three depend only on size, so an art-colour change rebuilds only glowG.
			if (cachedW != W) {
				floorG = new RadialGradient(W * 0.62f, H * 1.02f, W * 0.5f,
						new int[]{0x1AFFB060, 0}, null, Shader.TileMode.CLAMP);
				vignG = new RadialGradient(W / 2f, H * 0.46f, W * 0.75f,
						new int[]{0, 0, 0xD9000000}, new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);
				topShade = new LinearGradient(0, 0, 0, W * 140 / 1920f, 0x66000000, 0, Shader.TileMode.CLAMP);
			}
			cachedW = W;
		}
		// An opaque paint colour keeps the alpha left over from earlier fills from dimming the
		// shader.
		fill.setColor(0xFF000000);
		fill.setShader(glowG);
		c.drawRect(0, 0, W, H, fill);
		fill.setColor(0xFF000000);
		fill.setShader(floorG);
		c.drawRect(0, H * 0.5f, W, H, fill);
		fill.setColor(0xFF000000);
		fill.setShader(vignG);
		c.drawRect(0, 0, W, H, fill);
		fill.setColor(0xFF000000);
		fill.setShader(topShade);
		c.drawRect(0, 0, W, 140 * scale, fill);
		// fill is shared with drawChrome, so the shader must be cleared before plain-colour
		// drawing.
		fill.setShader(null);
	}

	private void drawChrome(Canvas c, long now) {
		// Everything is placed in 1920-space and multiplied by scale.
		float pad = 58 * scale, top = 72 * scale;
		fill.setColor(0xFFF2A851);
		c.drawCircle(pad + 42 * scale, top - 5 * scale, 3.5f * scale, fill);
		ui.text(c, "RADIO DECK", pad + 58 * scale, top, 13, Ui.SEMI, 0xFFEFE9DF, Paint.Align.LEFT, 0.42f);

		// Formats the clock at most once per second.
		if (now - clockAt > 1000) {
			clockStr = clock.format(new Date(now));
			clockAt = now;
		}
		float cx = 1856 * scale, ly = top + 6 * scale;
		ui.text(c, clockStr, cx, ly, 32, Ui.LIGHT, 0xFFEFE9DF, Paint.Align.RIGHT, 0.02f);
		float clockW = ui.measure(clockStr, 32, Ui.LIGHT, 0.02f);
		fill.setColor(0x1FFFFFFF);
		// Draws a one-unit-wide divider left of the right-aligned clock; the pill is then placed
		// further left, two pw wide.
		c.drawRect(cx - clockW - 30 * scale, top - 20 * scale, cx - clockW - 29 * scale, top + 8 * scale, fill);

		// view switch: VINYL / CASSETTE pill
		float pw = 132 * scale, ph = 38 * scale, px = cx - clockW - 62 * scale - pw * 2, py = top - 25 * scale;
		rf.set(px, py, px + pw * 2, py + ph);
		fill.setColor(0x0DFFFFFF);
		c.drawRoundRect(rf, ph / 2, ph / 2, fill);
		fill.setStyle(Paint.Style.STROKE);
		fill.setStrokeWidth(scale);
		fill.setColor(0x1AFFFFFF);
		c.drawRoundRect(rf, ph / 2, ph / 2, fill);
		fill.setStyle(Paint.Style.FILL);
		// active: lit pill slides under the labels
		float segW = pw - 3 * scale;
		// viewA 0 puts the lit segment under VINYL and 1 under CASSETTE, so in-between values
		// slide it.
		float slide = px + 3 * scale + viewA * (pw - 0 * scale);
		rf.set(slide, py + 3 * scale, slide + segW - 3 * scale, py + ph - 3 * scale);
		fill.setColor(0xFF26231F);
		c.drawRoundRect(rf, rf.height() / 2, rf.height() / 2, fill);
		fill.setStyle(Paint.Style.STROKE);
		fill.setColor(Ui.alpha(0xFFF2A851, 0.45f));
		c.drawRoundRect(rf, rf.height() / 2, rf.height() / 2, fill);
		fill.setStyle(Paint.Style.FILL);
		for (int i = 0; i < 2; i++) {
			// Label brightness fades with distance from viewA; at viewA 0.25, VINYL gets 0.75 and
			// CASSETTE 0.25.
			float t = 1f - Math.min(1f, Math.abs(viewA - i));
			float cx2 = px + pw * i + pw / 2f;
			String label = i == 0 ? "VINYL" : "CASSETTE";
			/* key numeral and label are centred together in their half */
			float lw = ui.measure(label, 11, Ui.SEMI, 0.30f);
			float kw = ui.measure(i == 0 ? "1" : "2", 10, Ui.MONO, 0);
			float total = lw + kw + 8 * scale;
			float kx = cx2 - total / 2f;
			ui.text(c, i == 0 ? "1" : "2", kx, py + ph / 2 + 4 * scale, 10, Ui.MONO, Ui.mix(0xFF55504A, 0xFFF2A851, t), Paint.Align.LEFT, 0);
			ui.text(c, label, kx + kw + 8 * scale, py + ph / 2 + 4 * scale, 11, Ui.SEMI, Ui.mix(0xFF8E877C, 0xFFFFD69B, t), Paint.Align.LEFT, 0.30f);
		}
	}

	static String initials(String name) {
		// Delegates to Ui.initials.
		return Ui.initials(name);
	}

	private final Runnable invalidator = new Runnable() {
		@Override
		public void run() {
			postInvalidate();
		}
	};
}
