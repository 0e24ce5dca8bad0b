/*
 * Draws a fixed 180-degree track arc in the primary color. After refreshView, it animates a
 * secondary-color fill that grows from the start angle by mSweepAngleIncrement degrees per frame,
 * up to mEndAngle. It can also move an arrow bitmap along an inner 181-degree path. initialize
 * builds the paints, ovals, indicator path and PathMeasure once from the current field values.
 * onDraw then advances mSweepAngle and the arrow distance on every call, and calls invalidate
 * until the magnitude of the sweep passes mEndAngle. Direction decides whether sweeps are positive
 * (clockwise) or negative (anticlockwise).
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.obbetia.connect.healthmanager.core.R;
import com.obbetia.connect.healthmanager.core.util.Constants;

/**
 * Custom arcview that can be configured with various attributes
 *
 */
public class ArcView extends View {

    private Paint mDefaultCirclePaint = null;
    private Paint mFillCirclePaint = null;
    private Paint mPathCirclePaint = null;
    private Paint mArcCapPaint = null; //paint object for the arc cap
    private Paint mCapPaint = null;
    private Path mIndicatorPath = null; // path object for the indicator
    private PathMeasure mIndicatorPathMeasure = null; //path measure object for the indicator arc

    private RectF mDefaultCircleOval = null;
    private RectF mFillCircleOval = null;

    /**
     * The current fill sweep in degrees. It is positive for CLOCKWISE and negative for
     * ANTI_CLOCKWISE, changes on every onDraw, and is reset to 0 by refreshView.
     */
    private float mSweepAngle = 0;
    /**
     * Adding 10 to this value gives the top-left inset of the ovals, while the bottom-right corner
     * is 2 * radius. With padding 20 and radius 150, the track oval spans (30,30) to (300,300).
     */
    private float mTopLeftPadding = 20;

    private RectF mIndicatorCircleOval = null;
    private Bitmap mIndicatorBitmap = null;
    private Direction direction = Direction.ANTI_CLOCKWISE;
    private float mStartAngle = 70;
    /**
     * The largest fill sweep, as a magnitude in degrees. At 0 or below, no fill is drawn, and the
     * animation stops after the first frame.
     */
    private float mEndAngle = 0;
    private float mStrokeWidth = 30;
    private int mPrimaryColor = Color.BLACK;
    private int mSecondaryColor = Color.GREEN;
    private float mDefaultCircleRadius = 150;
    /**
     * The degrees added per frame. It also scales how far the arrow moves per frame.
     */
    private float mSweepAngleIncrement = 2;
    private BitmapDrawable mArrowDrawable = null;
    /**
     * The arrow is drawn only when this equals 1.
     */
    private int showArcArrow = 0;
    /**
     * False until refreshView sets it, so the fill and end cap are not drawn before then.
     */
    private boolean fillArc = false;
    /**
     * Holds the x and y of the top-left corner of the small start-cap oval, computed in initialize
     * from the start of the indicator path.
     */
    private float[] arcViewAttrs = null;

    private float pathLength;
    /**
     * The path length per degree. With pathLength 600 this is about 3.33, so an increment of 2
     * moves the arrow about 6.67 px per frame.
     */
    private float step;
    /**
     * The arrow's current arc-length position along mIndicatorPath, clamped to pathLength in
     * onDraw.
     */
    private float distance;
    private int mBitmapOffsetX;
    private int mBitmapOffsetY;
    /**
     * pos and tan are reused as output arrays for PathMeasure.getPosTan, so onDraw does not
     * allocate them.
     */
    private float[] pos;
    private float[] tan;
    private Matrix matrix;
    private RectF mRectFforArc = null;

    // This enum holds the values for direction, it can be
    // CLOCKWISE(0) or ANTI_CLOCKWISE(1)
    public enum Direction {
        CLOCKWISE(0), ANTI_CLOCKWISE(1);

        private int direction;

        private Direction(int direction) {
            this.direction = direction;
        }

        public int getDirection() {
            return direction;
        }
    }

    /**
     * Uses the field defaults: stroke 30, radius 150, start 70, end 0, direction ANTI_CLOCKWISE.
     * Without a later setmEndAngle, this view draws no fill.
     */
    public ArcView(Context context) {
        super(context);
        mArrowDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.default_arrow);
        // arcViewAttrs must exist before initialize, because initialize writes the cap position
        // into it.
        arcViewAttrs = new float[2];
        initialize();
    }

    /**
     * Only this constructor reads XML attributes; the other two use the field defaults and the
     * default arrow drawable.
     */
    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();

        // obtain a typed array of attributes that we can read
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ArcView);

        mStrokeWidth = typedArray.getDimension(R.styleable.ArcView_arcStrokeWidth, res.getDimension(R.dimen.default_arc_stroke_width));
        mDefaultCircleRadius = typedArray.getDimension(R.styleable.ArcView_arcRadius, res.getDimension(R.dimen.default_arc_radius));
        mStartAngle = typedArray.getInteger(R.styleable.ArcView_arcStartAngle, res.getInteger(R.integer.default_start_angle));
        mEndAngle = typedArray.getInteger(R.styleable.ArcView_arcEndAngle, res.getInteger(R.integer.default_end_angle));
        mSweepAngleIncrement = typedArray.getInteger(R.styleable.ArcView_arcSweepAngleIncrement, res.getInteger(R.integer.default_sweep_angle_increment));
        mPrimaryColor = typedArray.getColor(R.styleable.ArcView_arcPrimaryColor, res.getInteger(R.color.default_arc_primary_color));
        mSecondaryColor = typedArray.getColor(R.styleable.ArcView_arcSecondaryColor, res.getInteger(R.color.default_arc_secondary_color));
        // The attribute drawable is cast to BitmapDrawable, so another drawable type throws
        // ClassCastException.
        if (typedArray.getDrawable(R.styleable.ArcView_arcArrow) != null) {
            mArrowDrawable = (BitmapDrawable) typedArray.getDrawable(R.styleable.ArcView_arcArrow);
        } else {
            mArrowDrawable = (BitmapDrawable) res.getDrawable(R.drawable.default_arrow);
        }
        if (typedArray.getString(R.styleable.ArcView_arcDirection) != null) {
            // Only the exact enum name "ANTI_CLOCKWISE" selects anticlockwise. Any other string,
            // or a missing attribute, gives CLOCKWISE, unlike the code-only constructors, whose
            // default is ANTI_CLOCKWISE.
            if (typedArray.getString(R.styleable.ArcView_arcDirection).equals(Direction.ANTI_CLOCKWISE.toString())) {
                direction = Direction.ANTI_CLOCKWISE;
            } else {
                direction = Direction.CLOCKWISE;
            }
        } else {
            direction = Direction.CLOCKWISE;
        }
        showArcArrow = typedArray.getInteger(R.styleable.ArcView_showArcArrow, res.getInteger(R.integer.default_show_arc_arrow));
        arcViewAttrs = new float[2];
        // Recycled only after every attribute is read. initialize runs afterwards so the paints
        // and geometry use the attribute values.
        typedArray.recycle();
        initialize();
    }

    public ArcView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mArrowDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.default_arrow);
        arcViewAttrs = new float[2];
        initialize();
    }

    /**
     * Must run after all fields are set: the paints copy the stroke width and colors, and the path
     * and cap position use the start angle, radius and direction as they are at that moment.
     */
    private void initialize() {
        // Pre allocate and configure the objects to be drawn in various
        // functions of this view like onDraw().
        // This will cause the allocations to happen only once when the view is created.
        mDefaultCirclePaint = new Paint();
        mDefaultCirclePaint.setAntiAlias(true);
        mDefaultCirclePaint.setDither(true);
        mDefaultCirclePaint.setStyle(Paint.Style.STROKE);
        mDefaultCirclePaint.setStrokeWidth(mStrokeWidth);
        mDefaultCirclePaint.setColor(mPrimaryColor);
        mDefaultCirclePaint.setStrokeCap(Paint.Cap.ROUND);

        mFillCirclePaint = new Paint();
        mFillCirclePaint.setAntiAlias(true);
        mFillCirclePaint.setDither(true);
        mFillCirclePaint.setStyle(Paint.Style.STROKE);
        mFillCirclePaint.setStrokeWidth(mStrokeWidth);
        mFillCirclePaint.setColor(mSecondaryColor);

        mArcCapPaint = new Paint();
        mArcCapPaint.setAntiAlias(true);
        mArcCapPaint.setDither(true);
        mArcCapPaint.setStrokeWidth(mStrokeWidth);
        mArcCapPaint.setColor(mSecondaryColor);
        mArcCapPaint.setStyle(Paint.Style.FILL);

        mCapPaint = new Paint();
        mCapPaint.setAntiAlias(true);
        mCapPaint.setDither(true); // set the dither to true
        mCapPaint.setStrokeWidth(mStrokeWidth); // set the paint stroke width
        mCapPaint.setColor(mSecondaryColor); // set the paint color
        mCapPaint.setStyle(Paint.Style.STROKE); // set the paint stroke to stroke
        mCapPaint.setStrokeCap(Paint.Cap.ROUND); // set the paint cap to round


        mPathCirclePaint = new Paint();
        mPathCirclePaint.setAntiAlias(true);
        mPathCirclePaint.setDither(true); // set the dither to true
        mPathCirclePaint.setStyle(Paint.Style.STROKE); // set to STROKE
        mPathCirclePaint.setStrokeWidth(mStrokeWidth); // set the stroke width
        mPathCirclePaint.setColor(Color.TRANSPARENT); // set the color

        mDefaultCircleOval = new RectF(mTopLeftPadding + 10, mTopLeftPadding + 10,
                2 * mDefaultCircleRadius, 2 * mDefaultCircleRadius);
        mRectFforArc = new RectF();
        // Inset by one stroke width on each side of the track oval. With stroke 30 and the
        // defaults above, it spans (60,60) to (270,270).
        mIndicatorCircleOval = new RectF(mTopLeftPadding + 10 + mStrokeWidth, mTopLeftPadding + 10 + mStrokeWidth,
                2 * mDefaultCircleRadius - mStrokeWidth, 2 * mDefaultCircleRadius - mStrokeWidth);

        mIndicatorPath = new Path();
        // The indicator path covers 181 degrees, with its sign taken from the direction, so it
        // starts at mStartAngle and runs the same way as the fill.
        if (direction == Direction.CLOCKWISE) {
            mIndicatorPath.addArc(mIndicatorCircleOval, mStartAngle, 180 + 1); // add the circle to the path
        } else if (direction == Direction.ANTI_CLOCKWISE) {
            mIndicatorPath.addArc(mIndicatorCircleOval, mStartAngle, -180 - 1);
        }

        // Not forced closed, so the length is only that of the open arc.
        mIndicatorPathMeasure = new PathMeasure(mIndicatorPath, false); // do not force close the path
        pathLength = mIndicatorPathMeasure.getLength(); // measure the length of the path

        mIndicatorBitmap = mArrowDrawable.getBitmap();
        mBitmapOffsetX = mIndicatorBitmap.getWidth() / 2;
        mBitmapOffsetY = mIndicatorBitmap.getHeight() / 2;
        step = pathLength / 180;
        distance = 0;
        pos = new float[2];
        tan = new float[2];

        // Reads the point and tangent at the very start of the path. These place the start cap
        // below.
        mIndicatorPathMeasure.getPosTan(0, pos, tan);

        matrix = new Matrix();
        // The arrow bitmap is turned 180 degrees for anticlockwise travel, so it faces the
        // reversed tangent direction.
        if (direction == Direction.ANTI_CLOCKWISE) {
            matrix.postRotate(180);
            mIndicatorBitmap = Bitmap.createBitmap(mIndicatorBitmap, 0, 0,
                    mIndicatorBitmap.getWidth(), mIndicatorBitmap.getHeight(),
                    matrix, true);
        }

        // The cap's top-left corner is the path's start point, moved by its unit tangent and by
        // offsets from Constants.multiplicationFactor and radius / 20.
        arcViewAttrs[0] = (float) (pos[0] + tan[0] - Constants.multiplicationFactor * 0.25);
        arcViewAttrs[1] = (float) (pos[1] + tan[1] + mDefaultCircleRadius / 20 + Constants.multiplicationFactor * 0.75);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track is always 180 degrees, shifted 1 degree from mStartAngle in the sweep
        // direction.
        if (direction == Direction.CLOCKWISE) {
            // start angle is offset by 1 degree
            canvas.drawArc(mDefaultCircleOval, mStartAngle + 1, 180, false, mDefaultCirclePaint);
            // mSweepAngle changes on every draw, even before refreshView. This is why refreshView
            // resets it to 0.
            mSweepAngle += mSweepAngleIncrement;
        } else if (direction == Direction.ANTI_CLOCKWISE) {
            // start angle is offset by 1 degree
            canvas.drawArc(mDefaultCircleOval, mStartAngle - 1, -180, false, mDefaultCirclePaint);
            mSweepAngle -= mSweepAngleIncrement;
        }

        // The fill is drawn only when mEndAngle is positive and refreshView has enabled fillArc.
        if (mEndAngle > 0 && fillArc) {
            float sweepAngle = mSweepAngle;
            // Clamps the sweep. A positive value is capped at mEndAngle, and a negative one past
            // it becomes -mEndAngle - 1. For example, with end 120, a sweep of 124 becomes 120 and
            // -124 becomes -121.
            if (sweepAngle > mEndAngle) {
                sweepAngle = mEndAngle;
            } else {
                if (sweepAngle < 0) {
                    if (Math.abs(sweepAngle) > mEndAngle) {
                        sweepAngle = -mEndAngle - 1;
                    }
                }
            }
            // The cap oval is a square, one stroke width on each side, at the precomputed start
            // position.
            mRectFforArc.set(arcViewAttrs[0], arcViewAttrs[1], arcViewAttrs[0] + mStrokeWidth, arcViewAttrs[1] + mStrokeWidth);
            if (direction == Direction.CLOCKWISE) {
                canvas.drawArc(mDefaultCircleOval, mStartAngle, sweepAngle, false, mFillCirclePaint);
                // With the FILL paint and no center, a 181-degree arc draws a filled half-disc.
                // Its side flips with the direction to round off the start of the fill.
                canvas.drawArc(mRectFforArc, mStartAngle, -180 - 1, false, mArcCapPaint);
            } else if (direction == Direction.ANTI_CLOCKWISE) {
                canvas.drawArc(mDefaultCircleOval, mStartAngle + 1, sweepAngle, false, mFillCirclePaint);
                canvas.drawArc(mRectFforArc, mStartAngle, 180 + 1, false, mArcCapPaint);
            }
        }

        //For the indicator circle
        canvas.drawPath(mIndicatorPath, mPathCirclePaint); //draw the path
        // Keeps the arrow at the end of the path once the accumulated distance passes its length.
        if (Math.round(distance) > Math.round(pathLength)) {
            distance = pathLength;
        }
        if (showArcArrow == 1) {
            mIndicatorPathMeasure.getPosTan(distance, pos, tan);
            // pos[0] & pos[1] will now contain
            // the coordinates of the point.
            matrix.reset(); // reset the matrix
            // Converts the tangent to an angle in degrees. The bitmap is rotated around its
            // center, then translated so that its center lands on the path point.
            double deg = Double.valueOf(Math.atan2(tan[1], tan[0]) * 180.0 / Math.PI);
            float degrees = (float) deg;
            matrix.postRotate(degrees, mBitmapOffsetX, mBitmapOffsetY);
            matrix.postTranslate(pos[0] - mBitmapOffsetX, pos[1]
                    - mBitmapOffsetY);
            canvas.drawBitmap(mIndicatorBitmap, matrix, null);
            distance = distance + step * mSweepAngleIncrement;
        }

        // Requests another frame while the magnitude of the sweep is at most mEndAngle. With end
        // 120 and increment 2, frame 60 reaches 120 and still redraws, and frame 61 reaches 122
        // and stops.
        if (Math.abs(mSweepAngle) <= mEndAngle) {
            invalidate();
        } else if (Math.abs(mSweepAngle) > 180 && fillArc) {
            float sweepAngle = mSweepAngle;
            if (sweepAngle > mEndAngle) {
                sweepAngle = mEndAngle;
            } else {
                if (sweepAngle < 0) {
                    if (Math.abs(sweepAngle) > mEndAngle) {
                        sweepAngle = -mEndAngle - 1;
                    }
                }
            }
            // A 1-degree stroke with a round cap, drawn at the clamped end of the fill, rounds off
            // that end.
            canvas.drawArc(mDefaultCircleOval, mStartAngle + sweepAngle, 1, false, mCapPaint);
        }
    }

    public float getmSweepAngle() {
        return mSweepAngle;
    }

    /**
     * The next onDraw adds or subtracts the increment before drawing, so the first drawn fill is
     * this value moved by one step.
     */
    public void setmSweepAngle(float mSweepAngle) {
        this.mSweepAngle = mSweepAngle;
    }

    public Bitmap getmIndicatorBitmap() {
        return mIndicatorBitmap;
    }

    public void setmIndicatorBitmap(Bitmap mIndicatorBitmap) {
        this.mIndicatorBitmap = mIndicatorBitmap;
    }

    public float getmStartAngle() {
        return mStartAngle;
    }

    /**
     * onDraw reads this directly for the track and fill. The indicator path, arrow start and cap
     * position keep the angle that initialize used.
     */
    public void setmStartAngle(float mStartAngle) {
        this.mStartAngle = mStartAngle;
    }

    public float getmEndAngle() {
        return mEndAngle;
    }

    /**
     * Takes effect on the next draw. Once the animation has stopped, refreshView is what restarts
     * the redraws.
     */
    public void setmEndAngle(float mEndAngle) {
        this.mEndAngle = mEndAngle;
    }

    public float getmStrokeWidth() {
        return mStrokeWidth;
    }

    /**
     * Only stores the value. The paints and ovals keep the stroke width that initialize gave them.
     */
    public void setmStrokeWidth(float mStrokeWidth) {
        this.mStrokeWidth = mStrokeWidth;
    }

    public int getmPrimaryColor() {
        return mPrimaryColor;
    }

    public void setmPrimaryColor(int mPrimaryColor) {
        this.mPrimaryColor = mPrimaryColor;
    }

    public int getmSecondaryColor() {
        return mSecondaryColor;
    }

    public void setmSecondaryColor(int mSecondaryColor) {
        this.mSecondaryColor = mSecondaryColor;
    }

    public float getmDefaultCircleRadius() {
        return mDefaultCircleRadius;
    }

    public void setmDefaultCircleRadius(float mDefaultCircleRadius) {
        this.mDefaultCircleRadius = mDefaultCircleRadius;
    }

    public int getShowArcArrow() {
        return showArcArrow;
    }

    public void setShowArcArrow(int showArcArrow) {
        this.showArcArrow = showArcArrow;
    }

    /**
     * The only place that turns fillArc on. It restarts both the fill sweep and the arrow from
     * zero and begins a new animation.
     */
    public void refreshView() {
        fillArc = true;
        mSweepAngle = 0;
        distance = 0;
        invalidate();
    }
}
