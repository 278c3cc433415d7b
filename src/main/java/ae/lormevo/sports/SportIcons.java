package ae.lormevo.sports;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Stroked sport icons (drawn in the given color so they tint) — no emoji/glyph
 * dependence, scale crisply at any size. Drawn inside a 0-24 viewport.
 * kinds: 0 bat + ball, 1 football(soccer), 2 basketball, anything else a ball with two
 * curved seams.
 *
 * Shares ONE render Path + one arc RectF, so draw() is synchronized.
 */
public final class SportIcons {

  private SportIcons() {}

  private static final android.graphics.RectF rect = new android.graphics.RectF();
  private static final android.graphics.Path path = new android.graphics.Path(); // reset() each use, zero allocs

  /**
   * Draw sport #kind in color centered at (cx,cy) sized box. Style, stroke width, cap and join
   * of p are restored afterwards; its color and shader are left changed.
   */
  public synchronized static void draw(Canvas c, int kind, float cx, float cy, float box, int color, Paint p) {
    // Example: box 48 gives s = 2. The translate places viewport point (12,12) on (cx,cy), so the
    // icon spans cx-24..cx+24.
    float s = box / 24f;
    c.save();
    c.translate(cx - 12f * s, cy - 12f * s);
    c.scale(s, s);
    // Only these four settings are restored. Color and shader are left as set here.
    Paint.Style ps = p.getStyle(); float sw = p.getStrokeWidth();
    android.graphics.Paint.Cap cap = p.getStrokeCap(); android.graphics.Paint.Join jn = p.getStrokeJoin();
    // Clearing the shader means the caller's shader is lost after the call.
    p.setShader(null);   // draw SOLID
    // The width is in viewport units, so it scales with box. Box 48 gives a 4 px stroke.
    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.0f);
    p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
    p.setColor(color);

    // The path is a shared static, which is why draw() is synchronized. reset() clears the
    // previous icon's segments.
    path.reset();
    switch (kind) {
      case 0: // bat + ball
        path.moveTo(6.13f, 21.13f); path.lineTo(15.13f, 12.13f);
        path.lineTo(11.87f, 8.87f); path.lineTo(2.87f, 17.87f); path.quadTo(3.0f, 21.0f, 6.13f, 21.13f);
        path.close();
        path.moveTo(13.5f, 10.5f); path.lineTo(20.0f, 4.0f);
        c.drawPath(path, p);
        c.drawCircle(18.5f, 18.5f, 2.5f, p);
        break;
      case 1: // football / soccer
        c.drawCircle(12, 12, 10, p);
        for (int i = 0; i < 5; i++) {
          // These are pentagon corners at radius 4, starting straight up (-90 degrees) in 72
          // degree steps. Each corner gets a spoke out to the rim at radius 10.
          double a = Math.toRadians(-90 + i * 72);
          float x1 = 12 + (float) Math.cos(a) * 4, y1 = 12 + (float) Math.sin(a) * 4;
          if (i == 0) path.moveTo(x1, y1); else path.lineTo(x1, y1);
          c.drawLine(x1, y1, 12 + (float) Math.cos(a) * 10, 12 + (float) Math.sin(a) * 10, p);
        }
        // close() joins the fifth corner back to the first.
        path.close(); c.drawPath(path, p);
        break;
      case 2: // basketball
        c.drawCircle(12, 12, 10, p);
        c.drawLine(12, 2, 12, 22, p);
        c.drawLine(2, 12, 22, 12, p);
        // Both rects reach past the 0-24 viewport. The 124 degree sweeps draw only the side of
        // each ellipse that faces the ball's centre.
        rect.set(-1.5f, 4.2f, 8.8f, 19.8f);
        c.drawArc(rect, -62f, 124f, false, p);
        rect.set(15.2f, 4.2f, 25.5f, 19.8f);
        c.drawArc(rect, 118f, 124f, false, p);
        break;
      default: // ball with two curved seams
        c.drawCircle(12, 12, 10, p);
        path.moveTo(6.1f, 4.1f); path.cubicTo(9.6f, 7.0f, 9.6f, 17.0f, 6.1f, 19.9f);
        path.moveTo(17.9f, 4.1f); path.cubicTo(14.4f, 7.0f, 14.4f, 17.0f, 17.9f, 19.9f);
        c.drawPath(path, p);
    }
    p.setStyle(ps); p.setStrokeWidth(sw); p.setStrokeCap(cap); p.setStrokeJoin(jn);
    c.restore();
  }
}
