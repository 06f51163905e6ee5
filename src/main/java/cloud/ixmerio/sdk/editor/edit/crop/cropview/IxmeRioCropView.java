/*
 * Lets the user move and resize a crop window over bitmapRect and draws it. A touch-down picks a
 * handle, a bit mask of the grabbed sides. Each move applies the pointer's offset to the window as
 * it was at touch-down and writes the result into the shared IxmeRioEdge coordinates, which onDraw
 * reads back. setBitmapRect and the ratio setters reset the window. With a fixed ratio, width over
 * height stays aspectRatioX over aspectRatioY. A tap without movement goes to the Listener.
 */
package cloud.ixmerio.sdk.editor.edit.crop.cropview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Crop overlay: dims what lies outside the window and draws its border, corners and guidelines.
 * Corners and edges resize the window, the inside moves it, always within bitmapRect. The window
 * is held in IxmeRioEdge.
 */
public class IxmeRioCropView extends View {

    /**
     * Called on ACTION_UP when the pointer never passed the touch slop, even when cropping is
     * disabled or no handle was grabbed.
     */
    public interface Listener {
        void onClick();
    }

    // Grabbed parts of the window, as a bit mask; MOVE means the whole window.
    private static final int L = 1, T = 2, R = 4, B = 8, MOVE = 15;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint();
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * A touch within 24 dp of a side grabs that side, and the area tested for a grab extends this
     * far beyond the window.
     */
    private final float touchRadius = 24 * density;
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

    private Rect bitmapRect;
    private int guidelines = 1;
    private boolean fixAspectRatio = false;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean enabledCrop = true;
    private Listener listener;

    /**
     * The grabbed part as an L/T/R/B mask, MOVE, or 0 for none.
     */
    private int handle;
    private boolean moved;
    /**
     * The pointer and window edges at touch-down; every drag step is measured from these rather
     * than from the last event.
     */
    private float downX, downY, l0, t0, r0, b0;

    public IxmeRioCropView(Context context) {
        this(context, null);
    }

    public IxmeRioCropView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(4 * density);
        guidePaint.setStrokeWidth(density);
        dimPaint.setColor(0xAA000000);
        setCropColor(Color.WHITE);
    }

    /** guidelines: 0 never shown, 1 while the window is touched, 2 always. */
    public void setInitialAttributeValues(int guidelines, boolean fixAspectRatio, int aspectRatioX, int aspectRatioY) {
        this.guidelines = guidelines;
        this.fixAspectRatio = fixAspectRatio;
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        resetCropOverlayView();
    }

    public void setAspectRatioX(int aspectRatioX) {
        this.aspectRatioX = aspectRatioX;
        resetCropOverlayView();
    }

    public void setAspectRatioY(int aspectRatioY) {
        this.aspectRatioY = aspectRatioY;
        resetCropOverlayView();
    }

    public void setCropColor(@ColorInt int color) {
        borderPaint.setColor(color);
        cornerPaint.setColor(color);
        guidePaint.setColor(color);
        // The alpha is set after the colour because setColor also replaces the alpha.
        guidePaint.setAlpha(0x99);
        invalidate();
    }

    public Rect getBitmapRect() {
        return bitmapRect;
    }

    /** The window starts over the whole new area (see resetCropOverlayView). */
    public void setBitmapRect(Rect bitmapRect) {
        this.bitmapRect = bitmapRect;
        resetCropOverlayView();
    }

    public boolean isEnabledCrop() {
        return enabledCrop;
    }

    public void setEnabledCrop(boolean enabledCrop) {
        this.enabledCrop = enabledCrop;
        // Clearing the handle stops a drag in progress, since ACTION_MOVE only drags with a
        // non-zero handle.
        handle = 0;
        invalidate();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The window fills bitmapRect or, with a fixed ratio, is the largest centred window of it. */
    public void resetCropOverlayView() {
        Rect b = bitmapRect;
        // With no area, or an empty one, the window stays where it was.
        if (b == null || b.isEmpty()) return;
        float l = b.left, t = b.top, r = b.right, bt = b.bottom;
        if (fixAspectRatio) {
            float ratio = ratio();
            // An area wider than the ratio keeps its full height and gets a narrower centred
            // window; otherwise the width is kept. E.g. a 400×200 area at ratio 1 gives a window
            // from 100 to 300 past the area's left.
            if (b.width() > b.height() * ratio) {
                float w = b.height() * ratio;
                l = b.exactCenterX() - w / 2;
                r = l + w;
            } else {
                float h = b.width() / ratio;
                t = b.exactCenterY() - h / 2;
                bt = t + h;
            }
        }
        setWindow(l, t, r, bt);
        invalidate();
    }

    private float ratio() {
        // The cast comes before the division, so 16 and 9 give about 1.78, not 1.
        return (float) aspectRatioX / aspectRatioY;
    }

    private float minSize() {
        // 40 dp, or the area's shorter side when that is smaller, so the minimum always fits. E.g.
        // density 2 and an area 60 pixels high give 60.
        return Math.min(40 * density, Math.min(bitmapRect.width(), bitmapRect.height()));
    }

    /**
     * The window lives in the static IxmeRioEdge values, so every instance reads and writes the
     * same window.
     */
    private static void setWindow(float l, float t, float r, float b) {
        IxmeRioEdge.LEFT.setCoordinate(l);
        IxmeRioEdge.TOP.setCoordinate(t);
        IxmeRioEdge.RIGHT.setCoordinate(r);
        IxmeRioEdge.BOTTOM.setCoordinate(b);
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(v, max));
    }

    /**
     * Returns 0 outside the window grown by touchRadius. Left is tested before right and top
     * before bottom, so on a very small window those sides win. A touch inside the window but near
     * no side gives MOVE.
     */
    private int findHandle(float x, float y) {
        float l = IxmeRioEdge.LEFT.getCoordinate(), t = IxmeRioEdge.TOP.getCoordinate();
        float r = IxmeRioEdge.RIGHT.getCoordinate(), b = IxmeRioEdge.BOTTOM.getCoordinate();
        boolean inX = x > l - touchRadius && x < r + touchRadius, inY = y > t - touchRadius && y < b + touchRadius;
        if (!inX || !inY) return 0;
        int h = 0;
        if (Math.abs(x - l) < touchRadius) h |= L;
        else if (Math.abs(x - r) < touchRadius) h |= R;
        if (Math.abs(y - t) < touchRadius) h |= T;
        else if (Math.abs(y - b) < touchRadius) h |= B;
        return h != 0 ? h : (x > l && x < r && y > t && y < b ? MOVE : 0);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                l0 = IxmeRioEdge.LEFT.getCoordinate();
                t0 = IxmeRioEdge.TOP.getCoordinate();
                r0 = IxmeRioEdge.RIGHT.getCoordinate();
                b0 = IxmeRioEdge.BOTTOM.getCoordinate();
                // No handle is taken while cropping is disabled or before an area is set, but the
                // gesture can still end as a tap.
                handle = enabledCrop && bitmapRect != null ? findHandle(x, y) : 0;
                // While a handle is held the parent may not intercept, so a scrolling parent can't
                // take over the drag.
                if (handle != 0 && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once set, moved stays true, so a pointer that comes back still isn't a tap. The
                // first drag step then jumps by the full distance from the down point.
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) moved = true;
                if (moved && handle != 0) {
                    drag(x - downX, y - downY);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved && listener != null) listener.onClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                handle = 0;
                invalidate();
                return true;
        }
        return false;
    }

    private void drag(float dx, float dy) {
        float bl = bitmapRect.left, bt = bitmapRect.top, br = bitmapRect.right, bb = bitmapRect.bottom;
        float min = minSize();
        if (handle == MOVE) {
            // MOVE clamps the offset so no side leaves the area and the size stays the same. E.g.
            // with l0 = bl + 30, a dx of -50 becomes -30.
            dx = clamp(dx, bl - l0, br - r0);
            dy = clamp(dy, bt - t0, bb - b0);
            setWindow(l0 + dx, t0 + dy, r0 + dx, b0 + dy);
            return;
        }
        float l = l0, t = t0, r = r0, b = b0;
        if (!fixAspectRatio) {
            // Free resizing moves only the grabbed sides, each stopped at the border and minSize
            // short of the opposite side. E.g. l0 100, r0 300, min 80 and dx 150 give a left of
            // 220.
            if ((handle & L) != 0) l = clamp(l0 + dx, bl, r0 - min);
            if ((handle & R) != 0) r = clamp(r0 + dx, l0 + min, br);
            if ((handle & T) != 0) t = clamp(t0 + dy, bt, b0 - min);
            if ((handle & B) != 0) b = clamp(b0 + dy, t0 + min, bb);
            setWindow(l, t, r, b);
            return;
        }
        float ratio = ratio();
        boolean horizontal = (handle & (L | R)) != 0, vertical = (handle & (T | B)) != 0;
        // Widths the pointer asks for and the room there is, away from the fixed opposite side;
        // an edge alone keeps the window centred across the drag.
        float wantW = (handle & L) != 0 ? r0 - l0 - dx : r0 - l0 + dx;
        float wantH = (handle & T) != 0 ? b0 - t0 - dy : b0 - t0 + dy;
        float roomW = !horizontal ? bitmapRect.width() : (handle & L) != 0 ? r0 - bl : br - l0;
        float roomH = !vertical ? bitmapRect.height() : (handle & T) != 0 ? b0 - bt : bb - t0;
        // With a corner grabbed, the larger of the asked width and the width matching the asked
        // height wins; with one side grabbed, the other axis follows from the ratio.
        float w = !vertical ? wantW : !horizontal ? wantH * ratio : Math.max(wantW, wantH * ratio);
        float maxW = Math.min(roomW, roomH * ratio);
        // w is raised to the minimum on both axes, then capped by the room in width and by the
        // room in height times the ratio. E.g. ratio 2, min 80 and room 500×200 give maxW = 400,
        // so a wish of 600 becomes 400 with h 200.
        w = Math.min(Math.max(w, Math.max(min, min * ratio)), maxW);
        float h = w / ratio;
        if (horizontal) {
            l = (handle & L) != 0 ? r0 - w : l0;
            r = l + w;
        } else {
            // When no horizontal side is grabbed, the width change is split around the old centre
            // and then shifted back inside the area. E.g. l0 + r0 = 400 and w 300 give l 50.
            l = clamp((l0 + r0 - w) / 2, bl, br - w);
            r = l + w;
        }
        if (vertical) {
            t = (handle & T) != 0 ? b0 - h : t0;
            b = t + h;
        } else {
            t = clamp((t0 + b0 - h) / 2, bt, bb - h);
            b = t + h;
        }
        setWindow(l, t, r, b);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (bitmapRect == null || bitmapRect.isEmpty()) return;
        float l = IxmeRioEdge.LEFT.getCoordinate(), t = IxmeRioEdge.TOP.getCoordinate();
        float r = IxmeRioEdge.RIGHT.getCoordinate(), b = IxmeRioEdge.BOTTOM.getCoordinate();
        int w = getWidth(), h = getHeight();
        // Four bands dim everything outside the window: full-width strips above and below it, and
        // side strips only as tall as the window, so nothing is dimmed twice.
        canvas.drawRect(0, 0, w, t, dimPaint);
        canvas.drawRect(0, b, w, h, dimPaint);
        canvas.drawRect(0, t, l, b, dimPaint);
        canvas.drawRect(r, t, w, b, dimPaint);
        if (guidelines == 2 || (guidelines == 1 && handle != 0)) {
            for (int i = 1; i < 3; i++) {
                float gx = l + (r - l) * i / 3, gy = t + (b - t) * i / 3;
                canvas.drawLine(gx, t, gx, b, guidePaint);
                canvas.drawLine(l, gy, r, gy, guidePaint);
            }
        }
        canvas.drawRect(l, t, r, b, borderPaint);
        // Corner arms are 20 dp, cut to half the window's smaller side so opposite arms can't
        // cross; o moves them outward by half their stroke, so they sit outside the border.
        float c = Math.min(20 * density, Math.min(r - l, b - t) / 2), o = cornerPaint.getStrokeWidth() / 2;
        for (float cx : new float[]{l - o, r + o}) {
            float sx = cx < (l + r) / 2 ? c : -c;
            for (float cy : new float[]{t - o, b + o}) {
                float sy = cy < (t + b) / 2 ? c : -c;
                canvas.drawLine(cx, cy, cx + sx, cy, cornerPaint);
                canvas.drawLine(cx, cy, cx, cy + sy, cornerPaint);
            }
        }
    }
}
