package ae.lormevo.mobile;

/**
 * Generic phone host for modules without their own phone layout. The module's
 * 1920x1080 view is recorded into a Picture every frame and drawn as scaled
 * panels in a scrolling column, between a title bar with a back chevron and a
 * bottom bar of five d-pad buttons. Taps are passed on in the view's own pixel
 * space through Module.tap, buttons and swipes through Module.key.
 */
public class PhoneHost extends android.view.View {
	/**
	 * The module view is measured and laid out at exactly this size, and Module.rows() refers to
	 * it.
	 */
	static final float DW = 1920, DH = 1080;   // the platform virtual canvas

	private final Module m;
	private final Runnable onClose;
	private final android.graphics.Paint p = new android.graphics.Paint(
			android.graphics.Paint.ANTI_ALIAS_FLAG);
	private final android.graphics.Paint fill = new android.graphics.Paint(
			android.graphics.Paint.ANTI_ALIAS_FLAG);
	private final android.graphics.RectF rect = new android.graphics.RectF();

	private android.graphics.Picture pic = new android.graphics.Picture();
	// Content panels for a scrolling phone layout.
	// [x0, y0, x1, y1, dx, dy, k]: a rectangle in view pixels, scaled by k, drawn at dx, dy.
	private final java.util.ArrayList<float[]> panels = new java.util.ArrayList<float[]>();
	private float barH, ctrlH, top, scroll, contentH, dp;

	/** Back goes to the module first; false if it had nothing to step back from. */
	boolean back() { return m.back(); }

	private int pressed = -1;
	private long pressedAt;
	private float downX, downY, lastY; private boolean dragging;
	private final android.graphics.Typeface SB, M;

	public PhoneHost(android.content.Context ctx, Module module, Runnable onClose) {
		super(ctx);
		this.m = module; this.onClose = onClose;
		dp = ctx.getResources().getDisplayMetrics().density;
		SB = font(ctx, "Nohemi-SemiBold"); M = font(ctx, "Nohemi-Medium");
		setBackgroundColor(0xFF06070A);
		// One layout pass at the virtual canvas size. The view is never attached;
		// it is only drawn into a Picture.
		module.view.measure(
				android.view.View.MeasureSpec.makeMeasureSpec((int) DW,
						android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec((int) DH,
						android.view.View.MeasureSpec.EXACTLY));
		module.view.layout(0, 0, (int) DW, (int) DH);

	}

	@Override protected void onDetachedFromWindow() {
		// Stops the pending 33ms redraw so nothing keeps invalidating a detached view.
		removeCallbacks(tick);
		super.onDetachedFromWindow();
	}

	private static android.graphics.Typeface font(android.content.Context ctx, String name) {
		// A missing or unreadable font asset falls back to the default bold face.
		try { return android.graphics.Typeface.createFromAsset(ctx.getAssets(), "fonts/" + name + ".ttf"); }
		catch (Exception e) { return android.graphics.Typeface.DEFAULT_BOLD; }
	}

	private final Runnable tick = new Runnable() { public void run() { invalidate(); } };

	/** In landscape the whole view fits the content area. In portrait each row
	 *  is scaled to the host width, rows are packed down the screen, and the
	 *  content scrolls when it is taller than the content area. */
	private void layoutPanels(int W, int H) {
		panels.clear();
		barH = 56f * dp; ctrlH = 76f * dp;
		top = barH;
		float content = H - barH - ctrlH;
		float frameTop = 0;
		// Landscape shows one letterboxed panel. With 2400x1080 at dp 2.75: bars 154 and 209,
		// content 717, scale = min(1.25, 0.664) = 0.664, width 1275, x = 562.
		if (W > H) {
			float scale = Math.min(W / DW, content / DH);
			panels.add(new float[]{ 0, 0, DW, DH,
					(W - DW * scale) / 2f, frameTop + (content - DH * scale) / 2f, scale });
			contentH = content;
			return;
		}
		float rowGap = 10 * dp, y = frameTop;
		float[][][] rows = m.layout();
		for (float[][] row : rows) {
			float pw = 0; for (float[] r : row) pw += r[2] - r[0];
			// The row's summed panel widths are scaled to W. The row height is that of the tallest
			// panel.
			float scale = W / pw, x = 0, rowH = 0;
			for (float[] r : row) {
				panels.add(new float[]{ r[0], r[1], r[2], r[3], x, y, scale });
				x += (r[2] - r[0]) * scale;
				rowH = Math.max(rowH, (r[3] - r[1]) * scale);
			}
			y += rowH + rowGap;
		}
		// The trailing gap is dropped. The clamp keeps scroll valid after rotation or a layout
		// change, and the outer max makes it 0 when the content is shorter than the area.
		contentH = y - rowGap - frameTop;
		scroll = Math.max(0, Math.min(scroll,
				contentH - (H - barH - ctrlH)));
	}

	@Override protected void onDraw(android.graphics.Canvas c) {
		int W = getWidth(), H = getHeight();
		if (W == 0) return;

		// Record the module view into a fresh Picture, then draw it panel by panel.
		pic = new android.graphics.Picture();
		android.graphics.Canvas pc = pic.beginRecording((int) DW, (int) DH);
		try { m.view.draw(pc); } catch (Exception ignored) { }
		pic.endRecording();

		layoutPanels(W, H);

		float content = H - barH - ctrlH;
		c.save();
		// The clip stops panels from drawing over the title and control bars.
		c.clipRect(0, barH, W, H - ctrlH);
		for (float[] pl : panels) {
			float k = pl[6], x = pl[4], y = top + pl[5] - scroll;
			float w = (pl[2] - pl[0]) * k, h = (pl[3] - pl[1]) * k;
			if (y > H || y + h < barH) continue;
			c.save();
			c.clipRect(x, y, x + w, y + h);
			// Translating then scaling maps view point (x0, y0) onto screen point (x, y).
			c.translate(x - pl[0] * k, y - pl[1] * k);
			c.scale(k, k);
			c.drawPicture(pic);
			c.restore();
		}
		c.restore();

		// A slim scroll indicator.
		if (contentH > content + 1) {
			float vis = content / contentH;
			float tabH = content * vis;
			// The tab height is proportional to the visible fraction, and its position to the
			// scroll. With content 700 and contentH 1400 the tab is 350 tall, and at full scroll
			// it starts at barH + 350.
			float y = barH + (content - tabH) * (scroll / (contentH - content));
			fill.setColor(0x44FFFFFF);
			rect.set(W - 4 * dp, y, W - 1.5f * dp, y + tabH);
			c.drawRoundRect(rect, 2 * dp, 2 * dp, fill);
		}

		drawBar(c, W);
		drawControls(c, W, H);
		// Redraw about 30 times a second so the recorded view stays current
		// and the pressed-button flash ends on time.
		removeCallbacks(tick);
		// Removing first keeps a single tick pending, even when invalidate also runs elsewhere.
		postDelayed(tick, 33);
	}

	private void drawBar(android.graphics.Canvas c, int W) {
		fill.setColor(0xFF06070A); c.drawRect(0, 0, W, barH, fill);
		p.setStyle(android.graphics.Paint.Style.STROKE); p.setStrokeWidth(2.2f * dp);
		p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
		p.setStrokeJoin(android.graphics.Paint.Join.ROUND); p.setColor(0xFFF4F1EA);
		float bx = 24 * dp, cy = barH / 2;
		c.drawLine(bx + 5 * dp, cy - 8 * dp, bx - 3 * dp, cy, p);
		c.drawLine(bx - 3 * dp, cy, bx + 5 * dp, cy + 8 * dp, p);   // back chevron
		p.setStyle(android.graphics.Paint.Style.FILL);
		text(c, m.title, 52 * dp, cy + 7 * dp, 19 * dp, SB, 0xFFF4F1EA, android.graphics.Paint.Align.LEFT);
		fill.setColor(m.accent);                                  // module accent dot
		c.drawCircle(W - 22 * dp, cy, 5 * dp, fill);
		fill.setColor(0x14FFFFFF); c.drawRect(0, barH - 1, W, barH, fill);
	}

	private void drawControls(android.graphics.Canvas c, int W, int H) {
		float top = H - ctrlH;
		fill.setColor(0xFF0B0C10); c.drawRect(0, top, W, H, fill);
		fill.setColor(0x14FFFFFF); c.drawRect(0, top, W, top + 1, fill);
		String[] lab = m.labels();
		// n buttons leave n + 1 gaps. With W = 1080 and dp = 3: gap 30, bw = (1080 - 180) / 5 =
		// 180.
		float gap = 10 * dp, bw = (W - gap * (lab.length + 1)) / lab.length, bh = ctrlH - 2 * gap - 4 * dp;
		for (int i = 0; i < lab.length; i++) {
			float x = gap + i * (bw + gap), y = top + gap;
			// The 180ms flash is ended by the next tick's redraw.
			boolean down = pressed == i && System.currentTimeMillis() - pressedAt < 180;
			rect.set(x, y, x + bw, y + bh);
			fill.setColor(down ? m.accent : 0xFF1A1C22);          // key-press flash
			c.drawRoundRect(rect, 16 * dp, 16 * dp, fill);
			text(c, lab[i], x + bw / 2f, y + bh / 2f + 6 * dp, lab[i].length() <= 2 ? 20 * dp : 15 * dp,
					M, 0xFFF4F1EA, android.graphics.Paint.Align.CENTER);
		}
	}

	private void text(android.graphics.Canvas c, String s, float x, float y, float size,
					  android.graphics.Typeface f, int color, android.graphics.Paint.Align a) {
		p.setStyle(android.graphics.Paint.Style.FILL); p.setTypeface(f);
		p.setTextSize(size); p.setColor(color); p.setTextAlign(a); c.drawText(s, x, y, p);
	}

	@Override public boolean onTouchEvent(android.view.MotionEvent e) {
		int W = getWidth(), H = getHeight();
		float x = e.getX(), y = e.getY();
		switch (e.getActionMasked()) {
			case android.view.MotionEvent.ACTION_DOWN:
				downX = x; downY = y; lastY = y; dragging = false; return true;
			case android.view.MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(y - downY) > 12 * dp && Math.abs(y - downY) > Math.abs(x - downX)
						&& downY > barH && downY < H - ctrlH) dragging = true;
				if (dragging) {
					float content = H - barH - ctrlH;
					scroll = Math.max(0, Math.min(Math.max(0, contentH - content), scroll - (y - lastY)));
					lastY = y; invalidate();
				}
				return true;
			case android.view.MotionEvent.ACTION_UP:
				float dx = x - downX, dy = y - downY;
				if (dragging) return true;                      // a scroll, not a tap
				// Bar and control hits are judged by where the finger went down, not where it
				// lifted.
				if (downY < barH && downX < 64 * dp) {          // the back chevron leaves
					onClose.run();
					return true;
				}
				if (downY < barH) return true;                  // the rest of the title bar
				if (downY > H - ctrlH) { pressControl(downX, W); return true; }
				// A horizontal swipe sends d-pad right or left to the module.
				if (Math.abs(dx) > 70 * dp && Math.abs(dx) > Math.abs(dy) * 1.4f) {
					m.key(dx < 0 ? android.view.KeyEvent.KEYCODE_DPAD_RIGHT
							: android.view.KeyEvent.KEYCODE_DPAD_LEFT);
					invalidate();
					return true;
				}
				// A tap with almost no travel activates the panel under the finger.
				if (Math.abs(dx) < 14 * dp && Math.abs(dy) < 14 * dp) tapContent(x, y);
				return true;
		}
		return super.onTouchEvent(e);
	}

	private void pressControl(float x, int W) {
		String[] lab = m.labels();
		float gap = 10 * dp, bw = (W - gap * (lab.length + 1)) / lab.length;
		// The bar is split into equal slots offset by half a gap, so a touch in a gap counts for a
		// neighbour. With gap 30 and bw 180, x = 220 lies in a gap and gives i = 0.
		int i = (int) ((x - gap / 2) / (bw + gap));
		if (i < 0 || i >= lab.length) return;
		pressed = i; pressedAt = System.currentTimeMillis();
		m.key(m.keys()[i]);
		performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
		invalidate();
	}

	private void tapContent(float x, float y) {
		for (float[] pl : panels) {
			float k = pl[6], px = pl[4], py = top + pl[5] - scroll;
			if (x < px || x > px + (pl[2] - pl[0]) * k
					|| y < py || y > py + (pl[3] - pl[1]) * k) continue;
			// This reverses the draw transform. The first panel under the finger takes the tap
			// even when the module declines it, and haptics fire only when it is handled.
			if (m.tap(pl[0] + (x - px) / k, pl[1] + (y - py) / k))   // into panel space
				performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
			invalidate();
			return;
		}
	}


}
