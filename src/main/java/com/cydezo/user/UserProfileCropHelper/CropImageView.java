/*
 * Pictures come in through setImageUriAsync or setImageBitmap and are kept as original.
 * updateShown bakes the rotation and flips into shown. layoutImage then fits shown, times zoom,
 * into imageRect and can reset the crop window. Touch, pinch and autoZoom edit window and
 * imageRect in view coordinates only. croppedImageAsync maps window back into pixels of shown
 * through windowInPicture. Until the view has a size, layoutImage does nothing, so onSizeChanged
 * places a picture that was set before the first layout.
 */
package com.cydezo.user.UserProfileCropHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.cydezo.common.utility.extendedControls.SHCThreading;
import com.cydezo.user.UserProfileCropHelper.common.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The profile picture cropper: shows a picture fitted into the view with a crop window over it. The window
 * is moved by dragging its middle (when center move is on), resized by dragging a corner or pinching (when
 * multi-touch is on), and keeps a fixed aspect ratio when set. The picture can be turned by 90 degrees and
 * flipped. croppedImageAsync cuts the window out of the picture (oval when the crop shape is OVAL), writes
 * it to the app's cache and hands the file to the OnCropImageCompleteListener.
 */
public class CropImageView extends View {

    public enum ScaleType { FIT_CENTER }

    public enum CropShape { RECTANGLE, OVAL }

    public enum Guidelines { OFF, ON }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** The outcome of a crop: the cropped picture and the file it was written to, or the error. */
    public static class CropResult {
        /**
         * Exactly one side is filled: bitmap and uri on success, error on failure.
         */
        private final Bitmap bitmap;
        private final Uri uri;
        private final Exception error;

        CropResult(Bitmap bitmap, Uri uri, Exception error) {
            this.bitmap = bitmap;
            this.uri = uri;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getError() {
            return error;
        }

        /** The path of the written file, or null when the crop wrote none. */
        public String getUriFilePath(Context context) {
            return uri == null ? null : uri.getPath();
        }
    }

    /**
     * Longest side, in pixels, a loaded picture may keep after sampling down.
     */
    private static final int MAX_SIDE = 2048;
    /**
     * Radius around each window corner, in dp, that still counts as grabbing it.
     */
    private static final float TOUCH_SLOP_DP = 24;
    /**
     * Smallest window side in dp that resizeWindow allows.
     */
    private static final float MIN_WINDOW_DP = 40;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Alpha 160 over black darkens the picture outside the window.
     */
    private final Paint dimPaint = new Paint();
    private final ScaleGestureDetector scaleDetector;
    private final float density;

    /**
     * The picture as loaded; rotation and flips are never written into it, only into shown.
     */
    private Bitmap original;
    private Bitmap shown;
    /**
     * Always kept in 0..359 by rotateImage.
     */
    private int degrees;
    private boolean flippedHorizontally;
    private boolean flippedVertically;
    private CropShape cropShape = CropShape.RECTANGLE;
    private Guidelines guidelines = Guidelines.ON;
    private boolean fixedAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean multiTouchEnabled;
    private boolean centerMoveEnabled = true;
    private boolean showCropOverlay = true;
    private boolean showProgressBar = true;
    private boolean autoZoomEnabled = true;
    private int maxZoom = 4;
    /**
     * Multiplies the fit-to-view scale in layoutImage; reset to 1 whenever a new picture,
     * rotation, flip or view size arrives.
     */
    private float zoom = 1;
    private boolean loading;
    private OnCropImageCompleteListener listener;

    /**
     * Where shown is drawn, in view coordinates; it can be larger than the view after autoZoom.
     */
    private final RectF imageRect = new RectF();
    /**
     * The crop window in view coordinates; the methods that move or resize it then call
     * keepWindowInImage to keep it inside imageRect.
     */
    private final RectF window = new RectF();
    private int dragCorner = -1; // 0..3 corner being dragged, 4 = whole window, -1 none
    /**
     * Previous finger position, so a centre drag moves the window by the change since the last
     * event.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        dimPaint.setColor(Color.argb(160, 0, 0, 0));
        // A pinch scales both sides by the same factor about the window's centre; resizeWindow
        // then applies the limits and ratio.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                resizeWindow(window.width() * detector.getScaleFactor(), window.height() * detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    /** Loads the picture off the main thread, scaled down so no side exceeds 2048 pixels. */
    public void setImageUriAsync(final Uri uri) {
        loading = true;
        invalidate();
        new SHCThreading<Void, Void, Bitmap>() {
            @Override
            public Bitmap doInBackground(Void... params) {
                try {
                    // The first pass reads only the size; the stream is opened again for the real
                    // decode because the first one has been read.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(in, null, bounds);
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // Doubles the sample size until the longest side fits: 5000x3000 gives 5000 >
                    // 2048, then 2500 > 2048, then 1250, so it decodes at 1/4, about 1250x750. If
                    // the size could not be read, outWidth is negative and the loop is skipped.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                        options.inSampleSize = Math.max(2, options.inSampleSize * 2);
                    }
                    try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                        return BitmapFactory.decodeStream(in, null, options);
                    }
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public void onPostExecute(Bitmap bitmap) {
                loading = false;
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                } else {
                    invalidate();
                }
            }
        }.execute();
    }

    public void setImageBitmap(Bitmap bitmap) {
        loading = false;
        original = bitmap;
        // Rotation starts from zero for each new picture, but the flip flags are kept, so a
        // picture loaded after a flip is shown flipped.
        degrees = 0;
        updateShown();
    }

    public void setScaleType(ScaleType scaleType) {
        // FIT_CENTER is the only placement: the whole picture is shown, centred.
        layoutImage(true);
    }

    public CropShape getCropShape() {
        return cropShape;
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        // Changing the ratio mode rebuilds the window at the largest size it allows.
        layoutImage(true);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        this.fixedAspectRatio = true;
        layoutImage(true);
    }

    public void setMultiTouchEnabled(boolean multiTouchEnabled) {
        this.multiTouchEnabled = multiTouchEnabled;
    }

    public void setCenterMoveEnabled(boolean centerMoveEnabled) {
        this.centerMoveEnabled = centerMoveEnabled;
    }

    public void setShowCropOverlay(boolean showCropOverlay) {
        this.showCropOverlay = showCropOverlay;
        invalidate();
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
        invalidate();
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
        // Turning auto zoom off returns to the fitted picture with a fresh window; turning it on
        // changes nothing until the next corner drag ends.
        if (!autoZoomEnabled) {
            zoom = 1;
            layoutImage(true);
        }
    }

    public void setMaxZoom(int maxZoom) {
        // Never below 1; the current zoom is not reduced here, only later targets are capped.
        this.maxZoom = Math.max(1, maxZoom);
    }

    public void setFlippedHorizontally(boolean flipped) {
        if (flippedHorizontally != flipped) {
            flippedHorizontally = flipped;
            updateShown();
        }
    }

    public void setFlippedVertically(boolean flipped) {
        if (flippedVertically != flipped) {
            flippedVertically = flipped;
            updateShown();
        }
    }

    public void flipImageHorizontally() {
        setFlippedHorizontally(!flippedHorizontally);
    }

    public void rotateImage(int degrees) {
        // Adds and normalises, so a negative turn wraps: from 0, rotating by -90 gives ((-90 %
        // 360) + 360) % 360 = 270.
        this.degrees = ((this.degrees + degrees) % 360 + 360) % 360;
        updateShown();
    }

    /** Cuts the window out off the main thread and reports the result to the listener. */
    public void croppedImageAsync() {
        if (shown == null) {
            return;
        }
        // The picture, window, shape and cache folder are read now on the main thread, so changes
        // made while the background work runs do not affect this crop.
        final Bitmap source = shown;
        final RectF crop = windowInPicture();
        final CropShape shape = cropShape;
        final File dir = getContext().getCacheDir();
        new SHCThreading<Void, Void, CropResult>() {
            @Override
            public CropResult doInBackground(Void... params) {
                try {
                    // Rounds to whole pixels and forces each side to at least 1, since a zero
                    // width or height makes createBitmap throw.
                    Bitmap cropped = Bitmap.createBitmap(source, Math.round(crop.left), Math.round(crop.top),
                            Math.max(1, Math.round(crop.width())), Math.max(1, Math.round(crop.height())));
                    if (shape == CropShape.OVAL) {
                        cropped = CropImage.toOvalBitmap(cropped);
                    }
                    // The millisecond stamp gives each crop its own file name; the oval goes to
                    // PNG because JPEG cannot hold the transparent corners.
                    File file = new File(dir, "cropped_" + System.currentTimeMillis() + (shape == CropShape.OVAL ? ".png" : ".jpg"));
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        cropped.compress(shape == CropShape.OVAL ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
                    }
                    return new CropResult(cropped, Uri.fromFile(file), null);
                } catch (Exception e) {
                    // Failures are not thrown to the caller; the listener gets them in the result.
                    return new CropResult(null, null, e);
                }
            }

            @Override
            public void onPostExecute(CropResult result) {
                if (listener != null) {
                    listener.onCropImageComplete(CropImageView.this, result);
                }
            }
        }.execute();
    }

    /** The crop window in pixels of the turned and flipped picture. */
    private RectF windowInPicture() {
        // Pixels of shown per view pixel: a 1000-pixel-wide picture drawn 500 wide gives 2, so a
        // window edge 50 view pixels right of imageRect.left maps to x = 100.
        float scale = shown.getWidth() / imageRect.width();
        RectF r = new RectF((window.left - imageRect.left) * scale, (window.top - imageRect.top) * scale,
                (window.right - imageRect.left) * scale, (window.bottom - imageRect.top) * scale);
        // Clips to the picture so rounding or an edge flush with imageRect cannot reach past the
        // bitmap.
        r.intersect(0, 0, shown.getWidth(), shown.getHeight());
        return r;
    }

    private void updateShown() {
        if (original == null) {
            shown = null;
        } else {
            Matrix matrix = new Matrix();
            // The rotation is applied before the flip, so flips act on the already turned picture
            // as it is seen.
            matrix.postRotate(degrees);
            matrix.postScale(flippedHorizontally ? -1 : 1, flippedVertically ? -1 : 1);
            // Filtering smooths the pixels when the matrix resamples the picture.
            shown = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        }
        zoom = 1;
        layoutImage(true);
    }

    /** Fits the picture (times the zoom) into the view; a new window covers the largest allowed area. */
    private void layoutImage(boolean newWindow) {
        if (shown == null || getWidth() == 0 || getHeight() == 0) {
            invalidate();
            return;
        }
        // The smaller of the two fit ratios keeps the whole picture visible: a 2000x1000 picture
        // in a 1080x1920 view gives min(0.54, 1.92) = 0.54, so it is drawn 1080x540, top at (1920
        // - 540) / 2 = 690.
        float scale = Math.min((float) getWidth() / shown.getWidth(), (float) getHeight() / shown.getHeight()) * zoom;
        float w = shown.getWidth() * scale;
        float h = shown.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        if (newWindow) {
            float ww = imageRect.width();
            float wh = imageRect.height();
            if (fixedAspectRatio) {
                float ratio = (float) aspectRatioX / aspectRatioY;
                // Trims whichever side is too long for the ratio: in the 1080x540 case with 1:1,
                // 1080/540 = 2 > 1, so the window becomes 540x540 and is centred on the picture.
                if (ww / wh > ratio) {
                    ww = wh * ratio;
                } else {
                    wh = ww / ratio;
                }
            }
            window.set(imageRect.centerX() - ww / 2, imageRect.centerY() - wh / 2, imageRect.centerX() + ww / 2, imageRect.centerY() + wh / 2);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size invalidates the old zoom and window, so both start over.
        zoom = 1;
        layoutImage(true);
    }

    /** Resizes the window about its centre, within the picture, keeping the ratio when fixed. */
    private void resizeWindow(float w, float h) {
        float min = MIN_WINDOW_DP * density;
        if (fixedAspectRatio) {
            // With a fixed ratio the height is taken from the width, so a pinch or drag changes
            // size but not shape.
            h = w * aspectRatioY / aspectRatioX;
        }
        // Each side is kept between the minimum and the picture's side.
        w = Math.max(min, Math.min(w, imageRect.width()));
        h = Math.max(min, Math.min(h, imageRect.height()));
        // Clamping may have broken the ratio, so the longer side is cut back: at 1:1, a request of
        // 800 in a 1080x540 picture clamps to 800x540, then w becomes 540.
        if (fixedAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            if (w / h > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        window.set(window.centerX() - w / 2, window.centerY() - h / 2, window.centerX() + w / 2, window.centerY() + h / 2);
        keepWindowInImage();
        invalidate();
    }

    private void keepWindowInImage() {
        // Pushes the window back by however far it sticks out on each side: window.left at -20
        // with imageRect.left at 0 gives dx = 20. Only one of the two terms is non-zero while the
        // window is no wider than the picture.
        float dx = Math.max(0, imageRect.left - window.left) - Math.max(0, window.right - imageRect.right);
        float dy = Math.max(0, imageRect.top - window.top) - Math.max(0, window.bottom - imageRect.bottom);
        window.offset(dx, dy);
    }

    /** Zooms the picture in (up to the maximum zoom) when the window has become small in the view. */
    private void autoZoom() {
        if (!autoZoomEnabled) {
            return;
        }
        // Aims for a window 60% of the view width: a 324-pixel window in a 1080 view at zoom 1
        // gives 0.6 * 1080 / 324 = 2. The result is held within 1 and maxZoom.
        float target = Math.max(1, Math.min(maxZoom, zoom * 0.6f * getWidth() / window.width()));
        // Small changes are skipped so the picture does not jitter after each drag.
        if (Math.abs(target - zoom) < 0.05f) {
            return;
        }
        float factor = target / zoom;
        // The window centre as a fraction of the picture, taken before the relayout changes
        // imageRect.
        float px = (window.centerX() - imageRect.left) / imageRect.width();
        float py = (window.centerY() - imageRect.top) / imageRect.height();
        float ww = window.width() * factor;
        float wh = window.height() * factor;
        zoom = target;
        // false keeps the window, which is then scaled and centred here: the 324 window grows to
        // 648, matching the picture's growth.
        layoutImage(false);
        // keep the same part of the picture under the window, and the window in the middle
        imageRect.offset(getWidth() / 2f - (imageRect.left + px * imageRect.width()),
                getHeight() / 2f - (imageRect.top + py * imageRect.height()));
        window.set(getWidth() / 2f - ww / 2, getHeight() / 2f - wh / 2, getWidth() / 2f + ww / 2, getHeight() / 2f + wh / 2);
        keepWindowInImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shown == null || !isEnabled()) {
            return false;
        }
        if (multiTouchEnabled) {
            // While a pinch is active it takes every event and any corner or centre drag is
            // dropped.
            scaleDetector.onTouchEvent(event);
            if (scaleDetector.isInProgress()) {
                dragCorner = -1;
                return true;
            }
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragCorner = cornerAt(x, y);
                // A corner wins over the middle, so touching near a corner inside the window
                // resizes rather than moves.
                if (dragCorner < 0 && centerMoveEnabled && window.contains(x, y)) {
                    dragCorner = 4;
                }
                lastX = x;
                lastY = y;
                // Keeps scrolling parents from stealing the gesture only when it grabbed the
                // window.
                getParent().requestDisallowInterceptTouchEvent(dragCorner >= 0);
                invalidate();
                // Returning false for a touch that hit nothing means the view gets no more events
                // of that gesture.
                return dragCorner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragCorner == 4) {
                    window.offset(x - lastX, y - lastY);
                    keepWindowInImage();
                } else if (dragCorner >= 0) {
                    // the opposite corner stays; the dragged one follows the finger
                    float ax = (dragCorner == 0 || dragCorner == 3) ? window.right : window.left;
                    float ay = (dragCorner < 2) ? window.bottom : window.top;
                    float w = Math.abs(x - ax);
                    // With a fixed ratio the finger's vertical position only picks the side, via
                    // the sign below; the height comes from the width.
                    float h = fixedAspectRatio ? w * aspectRatioY / aspectRatioX : Math.abs(y - ay);
                    // The centre lies halfway from the anchor towards the finger: anchor (500,
                    // 500) and finger (300, 350) give a 200x150 window from (300, 350) to (500,
                    // 500).
                    float cx = ax + Math.signum(x - ax) * w / 2;
                    float cy = ay + Math.signum(y - ay) * h / 2;
                    window.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
                    // If the finger crosses past the anchor, sort swaps the edges back into order.
                    window.sort();
                    // Applies the minimum, picture bounds and ratio; because resizeWindow works
                    // about the centre, the anchor corner can shift slightly when a limit applies.
                    resizeWindow(window.width(), window.height());
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a finished corner resize triggers autoZoom; moves and pinches leave the
                // zoom alone.
                if (dragCorner >= 0 && dragCorner < 4) {
                    autoZoom();
                }
                dragCorner = -1;
                invalidate();
                return true;
            default:
                return false;
        }
    }

    /** 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, or -1 when no corner is near. */
    private int cornerAt(float x, float y) {
        // Checked in order 0 to 3, so when a small window puts two corners within reach, the lower
        // index wins.
        float[][] corners = {{window.left, window.top}, {window.right, window.top},
                {window.right, window.bottom}, {window.left, window.bottom}};
        for (int i = 0; i < 4; i++) {
            if (Math.hypot(x - corners[i][0], y - corners[i][1]) <= TOUCH_SLOP_DP * density) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shown != null) {
            canvas.drawBitmap(shown, null, imageRect, bitmapPaint);
            if (showCropOverlay) {
                Path outside = new Path();
                // With even-odd filling, the area inside both the view rectangle and the window
                // shape is left out, so only the outside is dimmed.
                outside.setFillType(Path.FillType.EVEN_ODD);
                outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
                if (cropShape == CropShape.OVAL) {
                    outside.addOval(window, Path.Direction.CW);
                    canvas.drawPath(outside, dimPaint);
                    canvas.drawOval(window, borderPaint);
                } else {
                    outside.addRect(window, Path.Direction.CW);
                    canvas.drawPath(outside, dimPaint);
                    canvas.drawRect(window, borderPaint);
                }
                if (guidelines == Guidelines.ON) {
                    // Draws the two lines that split the window into thirds each way.
                    for (int i = 1; i < 3; i++) {
                        float gx = window.left + window.width() * i / 3;
                        float gy = window.top + window.height() * i / 3;
                        canvas.drawLine(gx, window.top, gx, window.bottom, borderPaint);
                        canvas.drawLine(window.left, gy, window.right, gy, borderPaint);
                    }
                }
            }
        } else if (loading && showProgressBar) {
            // A 270-degree arc starting at the top, drawn with the border paint, stands for the
            // progress indicator while nothing is shown yet.
            float r = 16 * density;
            canvas.drawArc(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r,
                    -90, 270, false, borderPaint);
        }
    }
}
