/*
 * Records single Canvas calls as objects, so a frame can be built as a list now and replayed later
 * by calling onDraw on each item in order. Transform and clip items (Translate, Scale, Rotate,
 * Skew, Concat, Matrix, ClipRect) change canvas state, so they act on every later item in the same
 * replay until a Restore returns to the state a matching Save pushed. Several items keep their
 * Paint, Path, Matrix, arrays and some RectF arguments by reference, so changing those objects
 * after construction changes what is drawn. Nested names such as Matrix, Paint, Rect, Path, Bitmap
 * and Color hide the android.graphics types, which is why those are written fully qualified in
 * this class.
 */
package com.bradanor.velocityweather.Map;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.Log;

/**
 * <p>
 * The <code>DrawOperation</code> class is the common superclass for all draw operations.
 * </p>
 */

public abstract class DrawOperation {

    public DrawOperation() {
    }

    /**
     * Each subclass issues at most one drawing or state call on the canvas, apart from the decode
     * and recycle work that BitmapArray does around its draw.
     */
    public abstract void onDraw(Canvas canvas);

    /**
     * Shifts the origin for every later item until a Restore; Translate(10, 20) followed by
     * Circle(0, 0, 5, p) draws the circle centred at (10, 20) in the earlier coordinates.
     */
    public static class Translate extends DrawOperation {

        public final float dx;
        public final float dy;

        public Translate(float dx, float dy) {
            this.dx = dx;
            this.dy = dy;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.translate(dx, dy);
        }
    }

    /**
     * Shears later drawing so that x becomes x + sx*y and y becomes y + sy*x; Skew(0.5, 0) moves a
     * point at (0, 10) to (5, 10).
     */
    public static class Skew extends DrawOperation {

        public final float sx;
        public final float sy;

        public Skew(float sx, float sy) {
            this.sx = sx;
            this.sy = sy;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.skew(sx, sy);
        }
    }

    /**
     * Replaces the whole canvas matrix instead of combining with it, so any earlier Translate,
     * Scale, Rotate or Concat in the same replay is discarded; Concat is the item that stacks onto
     * them instead.
     */
    public static class Matrix extends DrawOperation {

        public final android.graphics.Matrix matrix;

        public Matrix(@NonNull android.graphics.Matrix matrix) {
            this.matrix = matrix;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.setMatrix(matrix);
        }
    }

    /**
     * Scales about the pivot (px, py), which stays fixed. Scale(2, 2, 100, 100) leaves (100, 100)
     * in place and moves (110, 100) to 100 + 2*10 = (120, 100).
     */
    public static class Scale extends DrawOperation {

        public final float sx;
        public final float sy;

        public final float px;
        public final float py;

        public Scale(float sx, float sy, float px, float py) {
            this.sx = sx;
            this.sy = sy;
            this.px = px;
            this.py = py;
        }

        /**
         * Pivot defaults to the origin, so this matches a plain two-argument Canvas.scale.
         */
        public Scale(float sx, float sy) {
            this.sx = sx;
            this.sy = sy;
            px = 0;
            py = 0;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.scale(sx, sy, px, py);
        }
    }

    /**
     * Pre-multiplies the current canvas matrix by this one, so it builds on earlier transforms in
     * the replay rather than replacing them as Matrix does.
     */
    public static class Concat extends DrawOperation {

        public final android.graphics.Matrix matrix;

        public Concat(@NonNull android.graphics.Matrix matrix) {
            this.matrix = matrix;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.concat(matrix);
        }
    }

    /**
     * Intersects the current clip with this rectangle, so the clip can only shrink; widening it
     * again needs a Restore back to a Save taken before this item.
     */
    public static class ClipRect extends DrawOperation {

        public final float left;
        public final float top;
        public final float right;
        public final float bottom;

        public ClipRect(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public ClipRect(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Copies the four edges out of rect, so later changes to that Rect do not move the clip.
         */
        public ClipRect(@NonNull android.graphics.Rect rect) {
            this.left = rect.left;
            this.top = rect.top;
            this.right = rect.right;
            this.bottom = rect.bottom;
        }

        /**
         * Copies the four edges out of rect, so later changes to that RectF do not move the clip.
         */
        public ClipRect(@NonNull RectF rect) {
            this.left = rect.left;
            this.top = rect.top;
            this.right = rect.right;
            this.bottom = rect.bottom;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.clipRect(left, top, right, bottom);
        }
    }

    /**
     * Rotates later drawing clockwise on screen by degrees about (px, py), and the one-argument
     * form rotates about the origin. Rotate(90) sends (10, 0) to (0, 10) in y-down coordinates.
     */
    public static class Rotate extends DrawOperation {

        public final float degrees;
        public final float px;
        public final float py;

        public Rotate(float degrees) {
            this.degrees = degrees;
            this.px = 0;
            this.py = 0;
        }

        public Rotate(float degrees, float px, float py) {
            this.degrees = degrees;
            this.px = px;
            this.py = py;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.rotate(degrees, px, py);
        }
    }

    /**
     * Pops the state pushed by the latest Save. Canvas throws IllegalStateException when there are
     * more restores than saves, so each Restore in a list needs an earlier Save.
     */
    public static class Restore extends DrawOperation {

        public Restore() {}

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.restore();
        }
    }

    /**
     * Pushes the current matrix and clip, so a later Restore can undo the transforms and clips
     * applied in between.
     */
    public static class Save extends DrawOperation {

        public Save() {}

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.save();
        }
    }

    /**
     * Draws with the text baseline at y; where the text sits relative to x follows the paint's
     * text alignment.
     */
    public static class Text extends DrawOperation {

        public final String text;
        public final float x;
        public final float y;
        public final android.graphics.Paint paint;

        public Text(@NonNull String text, float x, float y, android.graphics.Paint paint) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.drawText(text, x, y, paint);
        }
    }

    /**
     * rx and ry are the corner radii along each axis. The float constructor builds its own RectF,
     * while the RectF constructor keeps the caller's object.
     */
    public static class RoundRect extends DrawOperation {

        public final RectF rect;
        public final float rx;
        public final float ry;

        public final android.graphics.Paint paint;

        public RoundRect(float left, float top, float right, float bottom, float rx, float ry, android.graphics.Paint paint) {
            this.rect = new RectF(left, top, right, bottom);
            this.rx = rx;
            this.ry = ry;
            this.paint = paint;
        }

        public RoundRect(@NonNull RectF rectF, float rx, float ry, android.graphics.Paint paint) {
            this.rect = rectF;
            this.rx = rx;
            this.ry = ry;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.drawRoundRect(rect, rx, ry, paint);
        }
    }

    /**
     * Edges are copied out of any Rect or RectF argument, unlike RoundRect, Oval and Arc, whose
     * RectF constructors keep the caller's object.
     */
    public static class Rect extends DrawOperation {
        public final float left;
        public final float top;
        public final float right;
        public final float bottom;

        public final android.graphics.Paint paint;

        public Rect(float left, float top, float right, float bottom, android.graphics.Paint paint) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.paint = paint;
        }

        public Rect(@NonNull android.graphics.Rect rect, android.graphics.Paint paint) {
            this.left = rect.left;
            this.top = rect.top;
            this.right = rect.right;
            this.bottom = rect.bottom;
            this.paint = paint;
        }

        public Rect(@NonNull RectF rect, android.graphics.Paint paint) {
            this.left = rect.left;
            this.top = rect.top;
            this.right = rect.right;
            this.bottom = rect.bottom;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    /**
     * pts holds x,y pairs, one dot per pair; Points(3, 4, p) stores {3, 4} and draws a single dot.
     * An array passed in is kept by reference.
     */
    public static class Points extends DrawOperation {
        public final float[] pts;
        public final android.graphics.Paint paint;

        public Points(@NonNull float[] pts, android.graphics.Paint paint) {
            this.pts = pts;
            this.paint = paint;
        }

        public Points(float x, float y, android.graphics.Paint paint) {
            pts = new float[]{x, y};
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.drawPoints(pts, paint);
        }
    }

    /**
     * Both the path and the paint are held by reference, so later edits to the Path change what
     * this item draws.
     */
    public static class Path extends DrawOperation {
        public final android.graphics.Path path;
        public final android.graphics.Paint paint;

        public Path(@NonNull android.graphics.Path path, android.graphics.Paint paint) {
            this.path = path;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Fills the entire current clip with the paint, so an earlier ClipRect limits how much gets
     * covered.
     */
    public static class Paint extends DrawOperation {
        public final android.graphics.Paint paint;

        public Paint(android.graphics.Paint paint) {
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.drawPaint(paint);
        }
    }

    /**
     * Draws the ellipse inscribed in the bounds rectangle; equal width and height give a circle.
     */
    public static class Oval extends DrawOperation {
        public final RectF oval;
        public final android.graphics.Paint paint;

        public Oval(float left, float top, float right, float bottom, android.graphics.Paint paint) {
            this.oval = new RectF(left, top, right, bottom);
            this.paint = paint;
        }

        public Oval(@NonNull RectF oval, android.graphics.Paint paint) {
            this.oval = oval;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.drawOval(oval, paint);
        }
    }

    public static class Line extends DrawOperation {
        public final float startX;
        public final float startY;
        public final float stopX;
        public final float stopY;

        public final android.graphics.Paint paint;

        public Line(float startX, float startY, float stopX, float stopY, android.graphics.Paint paint) {
            this.startX = startX;
            this.startY = startY;
            this.stopX = stopX;
            this.stopY = stopY;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }
    }

    /**
     * Fills the current clip with a packed ARGB colour. The one-argument form blends with
     * SRC_OVER, so a translucent colour tints what is already drawn, whereas a mode such as SRC
     * replaces it.
     */
    public static class Color extends DrawOperation {
        public final int color;
        public final PorterDuff.Mode mode;

        public Color(int color) {
            this.color = color;
            this.mode = PorterDuff.Mode.SRC_OVER;
        }

        public Color(int color, PorterDuff.Mode mode) {
            this.color = color;
            this.mode = mode;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.drawColor(color, mode);
        }
    }

    public static class Circle extends DrawOperation {

        public final float cx;
        public final float cy;
        public final float radius;
        public final android.graphics.Paint paint;

        public Circle(float cx, float cy, float radius, android.graphics.Paint paint) {
            this.cx = cx;
            this.cy = cy;
            this.radius = radius;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    /**
     * Holds an already decoded bitmap and picks the drawBitmap form from the fields the
     * constructor set: the matrix if present, else src into dst, else the image's top-left corner
     * at (left, top).
     */
    public static class Bitmap extends DrawOperation {
        public final android.graphics.Bitmap bitmap;
        public final float left;
        public final float top;
        public final android.graphics.Rect src;
        public final RectF dst;
        public final android.graphics.Matrix matrix;
        public final android.graphics.Paint paint;
        public final boolean recycleAfterDraw;

        /**
         * dst is copied into a new RectF so onDraw takes the src-to-dst branch; left and top are
         * kept from dst but that branch does not read them.
         */
        public Bitmap(@NonNull android.graphics.Bitmap bitmap, @NonNull android.graphics.Rect src, @NonNull android.graphics.Rect dst, android.graphics.Paint paint, boolean recycleAfterDraw) {
            this.bitmap = bitmap;
            this.left = dst.left;
            this.top = dst.top;
            this.src = src;
            this.dst = new RectF(dst);
            this.matrix = null;
            this.paint = paint;
            this.recycleAfterDraw = recycleAfterDraw;
        }

        public Bitmap(@NonNull android.graphics.Bitmap bitmap, @NonNull android.graphics.Rect src, @NonNull RectF dst, android.graphics.Paint paint, boolean recycleAfterDraw) {
            this.bitmap = bitmap;
            this.left = dst.left;
            this.top = dst.top;
            this.src = src;
            this.dst = dst;
            this.matrix = null;
            this.paint = paint;
            this.recycleAfterDraw = recycleAfterDraw;
        }

        /**
         * Leaves src and dst null, so only the matrix decides placement and scale.
         */
        public Bitmap(@NonNull android.graphics.Bitmap bitmap, @NonNull android.graphics.Matrix matrix, android.graphics.Paint paint, boolean recycleAfterDraw) {
            this.bitmap = bitmap;
            this.left = 0;
            this.top = 0;
            this.src = null;
            this.dst = null;
            this.matrix = matrix;
            this.paint = paint;
            this.recycleAfterDraw = recycleAfterDraw;
        }

        /**
         * Sets matrix, src and dst to null, so onDraw draws the image unscaled with its corner at
         * (left, top).
         */
        public Bitmap(@NonNull android.graphics.Bitmap bitmap, float left, float top, android.graphics.Paint paint, boolean recycleAfterDraw) {
            this.bitmap = bitmap;
            this.left = left;
            this.top = top;
            this.src = null;
            this.dst = null;
            this.matrix = null;
            this.paint = paint;
            this.recycleAfterDraw = recycleAfterDraw;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            // Canvas rejects a recycled bitmap, so once the bitmap has been recycled this item
            // draws nothing instead of failing the whole replay.
            if (!bitmap.isRecycled()) {
                if (matrix != null) {
                    canvas.drawBitmap(bitmap, matrix, paint);
                } else if (dst != null) {
                    canvas.drawBitmap(bitmap, src, dst, paint);
                } else {
                    canvas.drawBitmap(bitmap, left, top, paint);
                }
            }
        }
    }

    /**
     * Keeps encoded image bytes and decodes them again on every draw, so no decoded bitmap is held
     * between draws. src may be null, in which case the whole image is scaled into dst.
     */
    public static class BitmapArray extends DrawOperation {
        public final byte[] data;
        public final float left;
        public final float top;
        public final android.graphics.Rect src;
        public final RectF dst;
        public final android.graphics.Matrix matrix;
        public final android.graphics.Paint paint;

        public BitmapArray(@NonNull byte[] data, android.graphics.Rect src, @NonNull android.graphics.Rect dst, android.graphics.Paint paint) {
            this.data = data;
            this.left = dst.left;
            this.top = dst.top;
            this.src = src;
            this.dst = new RectF(dst);
            this.matrix = null;
            this.paint = paint;
        }

        public BitmapArray(@NonNull byte[] data, android.graphics.Rect src, @NonNull RectF dst, android.graphics.Paint paint) {
            this.data = data;
            this.left = dst.left;
            this.top = dst.top;
            this.src = src;
            this.dst = dst;
            this.matrix = null;
            this.paint = paint;
        }

        public BitmapArray(@NonNull byte[] data, @NonNull android.graphics.Matrix matrix, android.graphics.Paint paint) {
            this.data = data;
            this.left = 0;
            this.top = 0;
            this.src = null;
            this.dst = null;
            this.matrix = matrix;
            this.paint = paint;
        }

        public BitmapArray(@NonNull byte[] data, float left, float top, android.graphics.Paint paint) {
            this.data = data;
            this.left = left;
            this.top = top;
            this.src = null;
            this.dst = null;
            this.matrix = null;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            if (data != null) {
                try {
                    // BitmapFactory returns null for bytes it cannot decode, and that case is
                    // skipped just below without drawing.
                    android.graphics.Bitmap decodedByte = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (decodedByte == null) {
                        return;
                    }
                    if (matrix != null) {
                        canvas.drawBitmap(decodedByte, matrix, paint);
                    } else if (dst != null) {
                        canvas.drawBitmap(decodedByte, src, dst, paint);
                    } else {
                        canvas.drawBitmap(decodedByte, left, top, paint);
                    }
                    // The decoded copy exists only for this draw, so it is freed right after use.
                    decodedByte.recycle();
                } catch (OutOfMemoryError e) {
                    Log.e("onDraw", "OutOfMemoryError");
                }
            }
        }
    }

    /**
     * Angles are in degrees, with 0 pointing to the right and sweepAngle running clockwise.
     * useCenter true draws a wedge through the oval's centre, false just the curved segment;
     * startAngle 0 with sweepAngle 90 and useCenter true fills the lower-right quarter.
     */
    public static class Arc extends DrawOperation {
        public final RectF oval;
        public final float startAngle;
        public final float sweepAngle;
        public final boolean useCenter;

        public final android.graphics.Paint paint;

        public Arc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean useCenter, android.graphics.Paint paint) {
            this.oval = new RectF(left, top, right, bottom);
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
            this.useCenter = useCenter;
            this.paint = paint;
        }

        public Arc(@NonNull RectF oval, float startAngle, float sweepAngle, boolean useCenter, android.graphics.Paint paint) {
            this.oval = oval;
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
            this.useCenter = useCenter;
            this.paint = paint;
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            canvas.drawArc(oval, startAngle, sweepAngle, useCenter, paint);
        }
    }

}
