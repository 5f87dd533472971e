/*
 * Image view overlay that records finger strokes as paths and draws them with a round-ended
 * stroke. A press starts currentPath, moves extend it, and lifting the finger copies it into
 * paths. onDraw paints the backing bitmap and, only while drawing is enabled, every saved path
 * plus the one in progress. Touch points are divided by scale and the canvas is multiplied by it,
 * so strokes line up with the finger; scale stays 1.0 here.
 */
package com.elvonia.core.imageannotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

public class DrawingView extends AppCompatImageView {

    private Paint drawPaint;
    private Path currentPath;
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint bitmapPaint;
    private ArrayList<Path> paths;
    private float scale = 1.0f;
    private boolean drawEnabled = false;
    private boolean inactive = true;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        currentPath = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        drawPaint = new Paint();
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setColor(0xFFFFFF00);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setStrokeWidth(5);

        paths = new ArrayList<>();
    }


    private void redrawCanvas() {
        // Replaces the bitmap with a blank one of the current size and replays every saved path
        // into it.
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        for (Path path : paths) {
            canvas.drawPath(path, drawPaint);
        }

        invalidate();
    }

    private void lineTo(float x, float y) {
        currentPath.lineTo(x, y);
    }

    private void startStroke(float x, float y) {
        currentPath.reset();
        currentPath.moveTo(x, y);
    }

    private void finishStroke() {
        // Copied because currentPath is reset and reused for the next stroke.
        paths.add(new Path(currentPath));
        currentPath.reset();
    }

    public void disableDrawing() {
        this.drawEnabled = false;
        this.inactive = true;
        invalidate();
    }

    public void enableDrawing() {
        this.drawEnabled = true;
        this.inactive = false;
        invalidate();
    }

    public void clearPaths() {
        // Does nothing when there are no strokes, so the bitmap is not rebuilt needlessly.
        if (!paths.isEmpty()) {
            paths.clear();
            redrawCanvas();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);

        // Disabling hides the strokes without deleting them; enableDrawing shows them again.
        if (drawEnabled) {
            for (Path path : paths) {
                canvas.drawPath(path, drawPaint);
            }
            canvas.drawPath(currentPath, drawPaint);
        }

        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height would make createBitmap throw, so the old bitmap is kept in that
        // case.
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawEnabled) {
            float x = event.getX() / scale;
            float y = event.getY() / scale;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    lineTo(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    finishStroke();
                    invalidate();
                    break;
            }
        }
        // Always true, so this view takes every gesture while it is visible, even with drawing
        // off; hiding it is how touches reach the views beneath.
        return true;
    }
}
