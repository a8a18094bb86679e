/*
 * Draws the child views either normally or, while partly open, as two halves folded toward the
 * vertical center line. Each half is warped into a trapezoid by a polygon-to-polygon matrix and
 * shaded. An offscreen RGB_565 copy of the child drawing is refreshed on every fully open frame,
 * and also when more than a second has passed between frames. Folded frames are painted from that
 * copy, not from the live child. onSizeChanged must run before any drawing, because it allocates
 * the buffer and the source corner arrays. setPercentOpen drives the animation.
 */
package au.com.torleno.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FoldingFrameLayout extends FrameLayout {
    /**
     * 1.0 means fully open; smaller values fold further.
     */
    private float percentOpen = 1.0f;
    private Bitmap buffer;
    private Canvas bufferCanvas;
    private int width, height;
    /**
     * The drawing time of the previous frame, used to judge whether the buffer is stale.
     */
    private long lastDrawingTime;
    private Matrix matrixLeft = new Matrix(), matrixRight=new Matrix();
    private Paint lightenPaint = new Paint(), darkenPaint=new Paint();
    private Rect leftRect, rightRect;
    private float[] boundsLeft;
    private float[] boundsRight;

    public FoldingFrameLayout(Context context) {
        super(context);
    }

    public FoldingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FoldingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // The buffer is rebuilt on every size change so that it always matches the view size.
        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bufferCanvas = new Canvas(buffer);
        // The corners run top-left, top-right, bottom-right, bottom-left. The polygons built in
        // drawChild must list their corners in this same order.
        boundsLeft = new float[] { 0.0f, 0.0f, width / 2.0f, 0.0f, width / 2.0f, height,
                0.0f, height };
        boundsRight = new float[] { width / 2.0f, 0.0f, width, 0.0f, width, height,
                width / 2, height };
        lightenPaint.setColor(Color.WHITE);
        darkenPaint.setColor(Color.BLACK);
        leftRect = new Rect(0, 0, width / 2, height);
        rightRect = new Rect(width / 2, 0, width, height);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (percentOpen == 1.0f) {
            // fully open: keep the buffer current and draw normally
            lastDrawingTime = drawingTime;
            // The child is drawn into the buffer first, so the buffer holds the last open frame
            // when folding starts.
            super.drawChild(bufferCanvas, child, drawingTime);
            return super.drawChild(canvas, child, drawingTime);
        } else {
            if (drawingTime - lastDrawingTime > 1000) {
                // buffer may be stale, refresh it before folding
                super.drawChild(bufferCanvas, child, drawingTime);
            }
            lastDrawingTime = drawingTime;
            // The overlay gets stronger as the view closes. At 0.5 the alpha is 64 - 32 = 32, at 0
            // it is 64, and when fully open it is 0.
            lightenPaint.setAlpha(64 - (int) (64.0f * percentOpen));
            darkenPaint.setAlpha(64 - (int) (64.0f * percentOpen));

            // For example, with a width of 800 and percentOpen 0.5 this is 200, so the left half
            // spans x from 200 to 400.
            float widthOpen = width/2.0f * percentOpen;

            // The outer edge keeps its full height, while the center edge is inset top and bottom
            // by (1 - percentOpen) * width / 4. With a width of 800 at 0.5 that inset is 100 px,
            // which gives the fold its perspective.
            float[] polyLeft = new float[] { width / 2.0f - widthOpen, 0.0f, width / 2.0f,
                    (1f - percentOpen) * width / 4.0f, width / 2.0f,
                    height - (1f - percentOpen) * width / 4.0f, width / 2.0f - widthOpen, height, };
            matrixLeft.setPolyToPoly(boundsLeft, 0, polyLeft, 0, 4);
            canvas.save();
            canvas.concat(matrixLeft);
            // Only the left half of the buffer is drawn through the matrix, then lightened.
            canvas.drawBitmap(buffer, leftRect, leftRect, null);
            canvas.drawRect(leftRect, lightenPaint);
            canvas.restore();

            float[] polyRight = new float[] { width / 2.0f,
                    (1f - percentOpen) * width / 4.0f, width / 2.0f + widthOpen, 0.0f,
                    width / 2.0f + widthOpen, height, width / 2.0f,
                    height - (1f - percentOpen) * width / 4.0f, };
            matrixRight.setPolyToPoly(boundsRight, 0, polyRight, 0, 4);
            canvas.save();
            canvas.concat(matrixRight);
            // The right half mirrors the left but is darkened with the same alpha.
            canvas.drawBitmap(buffer, rightRect, rightRect, null);
            canvas.drawRect(rightRect, darkenPaint);
            canvas.restore();
            return false;
        }
    }

    public void setPercentOpen(float percentOpen) {
        // Dividing by 0.96 lets any input of 0.96 or more reach fully open, and the result is
        // capped at 1. For example, 0.48 becomes 0.5.
        this.percentOpen = Math.min(1.0f, percentOpen / 0.96f);
        invalidate();
    }
}
