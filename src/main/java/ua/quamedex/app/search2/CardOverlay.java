/*
 * Paints a card's foreground from four public fields that the caller sets. draw reads
 * shadowVisible and shadowAlpha for the frame, and animating and progress for the sweeping band.
 * Setting a field does not trigger a redraw on its own; only setAlpha invalidates the drawable.
 * setAlpha is also the only shown method that writes shadowAlpha.
 */
package ua.quamedex.app.search2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A result card's foreground: the focus glow, a light frame whose alpha is shadowAlpha (drawn while
 * shadowVisible), and, while a raise animates, a light band that sweeps across the card with progress.
 */
public final class CardOverlay extends Drawable {
    public float progress;
    public float shadowAlpha;
    public boolean shadowVisible;
    public boolean animating;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CardOverlay(float density) {
        this.density = density;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (shadowVisible) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f * density);
            // The RGB 0x4FC3F7 gets an alpha byte from shadowAlpha, capped at 1; shadowAlpha 0.5
            // gives round(127.5) = 128, so alpha 0x80.
            paint.setColor(0x4FC3F7 | (Math.round(255 * Math.min(1f, shadowAlpha)) << 24));
            // Inset by half the 3dp stroke so the stroke's outer edge stays inside the bounds.
            float inset = 1.5f * density;
            canvas.drawRoundRect(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset, 6f * density, 6f * density, paint);
        }
        if (animating && progress < 1f) {
            paint.setStyle(Paint.Style.FILL);
            // The band fades as it travels: alpha 48 at progress 0, and 24 at progress 0.5.
            paint.setColor(0xFFFFFF | (Math.round(48 * (1f - progress)) << 24));
            float x = b.left + progress * b.width();
            // The band is a fifth of the width, clipped at the right edge; width 200 at progress
            // 0.9 starts at left+180 and ends at right.
            canvas.drawRect(x, b.top, Math.min(b.right, x + b.width() / 5f), b.bottom, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Maps the framework's 0..255 alpha onto shadowAlpha's 0..1, so 255 draws the frame fully
        // opaque.
        shadowAlpha = alpha / 255f;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
