/*
 * Draws a horizontal bar with rounded ends and animates a fill in a second colour from the left
 * until the fill reaches mEndValue percent of the bar's inner width. The attribute constructor
 * reads the colours, stroke width, end value, step and padding, and then initialize builds four
 * paints from those fields. onMeasure sets width and mContentWidth, and onDraw needs both to place
 * the bar. Each onDraw paints the full track in the primary colour, advances mProgress by one
 * step, paints the fill over the track, and calls invalidate until it passes the target, so the
 * view redraws itself frame by frame. refreshView rebuilds the paints and restarts the fill from
 * zero.
 */
package com.obbetia.connect.healthmanager.core.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obbetia.connect.healthmanager.core.R;
import com.obbetia.connect.healthmanager.core.util.Constants;

public class LinearView extends ImageView {

    private Paint mDefaultLinePaint = null; //Linear paint when value greater than current filler
    private Paint mFillLinePaint = null; //Linear paint based on updated progress value
    private Paint mArcPaint = null; //Arc paint when value greater than current filler
    private Paint mFillArcPaint = null; //Arc paint when based on updated progress value

    /**
     * These defaults are used only by the constructors that do not read attributes; the attribute
     * constructor overwrites them.
     */
    private float mStrokeWidth = 30;
    /**
     * Radius of the round end caps, so the caps match the thickness of the line.
     */
    private float mHalfStrokeWidth;
    private int mPrimaryColor = Color.BLACK;
    private int mSecondaryColor = Color.GREEN;
    /**
     * The fill target as a percentage of mContentWidth; onDraw throws when this maps past the full
     * width and draws no fill when it is below 1.
     */
    private int mEndValue = 50; // same as percentage
    /**
     * Fill length in pixels from the centre of the left cap; it grows by one step on each frame.
     */
    private float mProgress;
    /**
     * Distance between the two cap centres, which is width minus the padding on both sides; it is
     * set in onMeasure and is zero until then.
     */
    private int mContentWidth = 0;
    /**
     * Size the view asks for when the parent leaves the size open or caps it with AT_MOST.
     */
    private int desiredWidth = 12;
    private int desiredHeight = 10;
    /**
     * Amount added to mProgress on each frame, scaled by Constants.multiplicationFactor; a larger
     * value finishes the animation in fewer redraws.
     */
    private float mIncrement = 2;
    /**
     * Distance of both cap centres from the side edges, and of the bar's centre line from the top
     * edge.
     */
    private float mPadding = 22;

    /**
     * Measured size stored by onMeasure; onDraw places the right cap from width.
     */
    private int height, width;

    /**
     * Reused on every frame so that onDraw does not allocate rects; initialize recreates them.
     */
    private RectF rectFBegin = null;
    private RectF rectFEnd = null;

    /**
     * The values are read before initialize runs because the paints copy the stroke width and
     * colours when they are created. The desired size comes only from resources, not from XML
     * attributes, and the increment is read as an integer.
     */
    public LinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LinearView);
        mPrimaryColor = typedArray.getColor(R.styleable.LinearView_linearPrimaryColor, resources.getColor(R.color.default_linear_primary_color));
        mSecondaryColor = typedArray.getColor(R.styleable.LinearView_linearSecondaryColor, resources.getColor(R.color.default_linear_secondary_color));
        desiredWidth = (int) resources.getDimension(R.dimen.default_linear_width);
        desiredHeight = (int) resources.getDimension(R.dimen.default_linear_height);
        mStrokeWidth = typedArray.getDimension(R.styleable.LinearView_linearStrokeWidth, resources.getDimension(R.dimen.default_linear_stroke_width));
        mHalfStrokeWidth = mStrokeWidth / 2;
        mEndValue = typedArray.getInteger(R.styleable.LinearView_linearEndValue, resources.getInteger(R.integer.default_linear_end_value));
        mIncrement = typedArray.getInteger(R.styleable.LinearView_linearProgressIncrement, resources.getInteger(R.integer.default_linear_progress_increment));
        mPadding = typedArray.getDimension(R.styleable.LinearView_linearPadding, resources.getDimension(R.dimen.default_linear_padding));

        // Recycled only after every attribute has been read; the array must not be used after this
        // call.
        typedArray.recycle( );
        initialize( );
    }

    /**
     * Keeps the field defaults (30 px stroke, black and green, 50 percent, padding 22) instead of
     * reading resources.
     */
    public LinearView(Context context) {
        super(context);
        initialize( );
    }

    /**
     * Does not read attrs or defStyleAttr for this view's own values, so it keeps the field
     * defaults like the one-argument constructor.
     */
    public LinearView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize( );
    }

    /**
     * Creates the rects and paints and resets the progress
     */
    private void initialize() {

        rectFBegin = new RectF( );
        rectFEnd = new RectF( );
        // Resetting progress here is what makes refreshView restart the fill animation from the
        // left.
        mProgress = 0f;

        //For  linear line
        mDefaultLinePaint = new Paint( );
        mDefaultLinePaint.setAntiAlias(true);
        mDefaultLinePaint.setDither(true);
        mDefaultLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mDefaultLinePaint.setStrokeWidth(mStrokeWidth);
        mDefaultLinePaint.setColor(mPrimaryColor);

        //For filled linear line
        mFillLinePaint = new Paint( );
        mFillLinePaint.setAntiAlias(true);
        mFillLinePaint.setDither(true);
        mFillLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mFillLinePaint.setStrokeWidth(mStrokeWidth);
        mFillLinePaint.setColor(mSecondaryColor);

        //For Draw Arcs for linear line
        mArcPaint = new Paint( );
        // The arc paints use FILL, so each drawArc below paints a solid half disc instead of an
        // outline.
        mArcPaint.setColor(mPrimaryColor);
        mArcPaint.setAntiAlias(true);
        mArcPaint.setDither(true);
        mArcPaint.setStrokeWidth(mStrokeWidth);
        mArcPaint.setStyle(Paint.Style.FILL);


        //For filling the arc for linear line
        mFillArcPaint = new Paint( );
        mFillArcPaint.setColor(mSecondaryColor);
        mFillArcPaint.setAntiAlias(true);
        mFillArcPaint.setDither(true);
        mFillArcPaint.setStrokeWidth(mStrokeWidth);
        mFillArcPaint.setStyle(Paint.Style.FILL);


    }

    /**
     * This method is responsible for calculating Integer value on the base of percentage
     */
    private int getIntegerFromPercentage(float percentage) {

        int temp = 0;
        // Zero or negative input returns 0.
        if (percentage > 0) {
            // The argument only decides whether this branch runs; the amount comes from
            // mContentWidth and mEndValue. The product is computed in int before the float
            // division. Example: a content width of 256 and an end value of 50 give round(12800 /
            // 100f) = 128 pixels.
            temp = Math.round(mContentWidth * mEndValue / 100f);
        }

        return temp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Stops on an end value that maps past the full width, which means roughly above 100. With
        // a content width of 256, an end value of 101 gives 259, which is more than 256, so it
        // throws; an end value of 100 gives exactly 256 and passes.
        if (getIntegerFromPercentage(mEndValue) > mContentWidth) {
            throw new RuntimeException("Percentage can not be more than 100%");
        }

        //This is for left arc
        rectFBegin.set((mPadding - mHalfStrokeWidth), (mPadding - mHalfStrokeWidth), (mPadding + mHalfStrokeWidth), (mPadding + mHalfStrokeWidth));
        // Sweeping 180 degrees from 90 fills the left half disc centred at (mPadding, mPadding),
        // which forms the rounded left end of the track.
        canvas.drawArc(rectFBegin, 90, 180, false, mArcPaint);

        //This is for linear line
        canvas.drawLine((mPadding - 2*Constants.multiplicationFactor), mPadding, ((float) width - mPadding + (2*Constants.multiplicationFactor)), mPadding, mDefaultLinePaint);

        //This is for end arc
        rectFEnd.set((width - mPadding - mHalfStrokeWidth), (mPadding - mHalfStrokeWidth), ((width - mPadding) + mHalfStrokeWidth), (mPadding + mHalfStrokeWidth));
        // Sweeping -180 degrees from 90 fills the right half disc centred at (width - mPadding,
        // mPadding). The track line drawn just before this runs 2 * Constants.multiplicationFactor
        // past each cap centre, so it overlaps the caps.
        canvas.drawArc(rectFEnd, 90, -180, false, mArcPaint);


        // An end value below 1 leaves only the primary-colour track, with no fill and no further
        // redraws.
        if (mEndValue >= 1) {

            // Progress advances before anything is drawn, so the first frame already shows one
            // step of fill, and a value given to setmProgress is also advanced once before it
            // appears.
            mProgress = mProgress + (mIncrement * Constants.multiplicationFactor);
            //This is for left arc
            rectFBegin.set((mPadding - mHalfStrokeWidth), (mPadding - mHalfStrokeWidth), (mPadding + mHalfStrokeWidth), (mPadding + mHalfStrokeWidth));
            // The left fill cap is drawn on every frame, so the fill has a rounded start even when
            // progress is tiny.
            canvas.drawArc(rectFBegin, 90, 180, false, mFillArcPaint);

            // While progress is short of the right cap centre, the fill ends at mPadding +
            // mProgress. Once progress reaches mContentWidth, the fill covers the whole track and
            // the right cap is filled as well.
            if (mProgress < mContentWidth) {

                //This is for linear line
                canvas.drawLine(mPadding - 2*Constants.multiplicationFactor, mPadding, (mPadding + mProgress), mPadding, mFillLinePaint);
            } else {

                //This is for linear line
                canvas.drawLine(mPadding - 2*Constants.multiplicationFactor, mPadding, ((float) width - mPadding + (2*Constants.multiplicationFactor)), mPadding, mFillLinePaint);

                //This is for end arc
                rectFEnd.set((width - mPadding - mHalfStrokeWidth), (mPadding - mHalfStrokeWidth), ((width - mPadding) + mHalfStrokeWidth), (mPadding + mHalfStrokeWidth));
                canvas.drawArc(rectFEnd, 90, -180, false, mFillArcPaint);
            }

            // Keeps scheduling redraws while progress is at or below the target. Example: with a
            // target of 128 and an effective step of 4, the frame at 128 calls invalidate, the
            // next frame draws at 132 and then stops, so the fill ends one step past the target.
            if (mProgress <= getIntegerFromPercentage(mEndValue)) {
                invalidate();
            }
        }
    }

    /**
     * Uses the EXACTLY size as given, caps the desired size by the AT_MOST size, and uses the
     * desired size when the size is unspecified. Height does not move the bar, whose centre line
     * sits mPadding below the top.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int height2Mode = MeasureSpec.getMode(heightMeasureSpec);
        int height2Size = MeasureSpec.getSize(heightMeasureSpec);

        //Measure Width
        if (widthMode == View.MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == View.MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (height2Mode == View.MeasureSpec.EXACTLY) {
            //Must be this size
            height = height2Size;
        } else if (height2Mode == View.MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, height2Size);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }


        // Recomputed on every measure, so the fill target follows the width the view was laid out
        // at. Example: a width of 300 and a padding of 22 give 256. The value is truncated to int
        // and is negative when width is less than twice the padding.
        mContentWidth = (int) ((float) width - (mPadding * 2));
        //MUST CALL THIS
        setMeasuredDimension(width, height);


    }


    /**
     * This would invoke onDraw() method and would refresh the view
     */
    public void refreshView() {
        // Rebuilds the paints from the current colour and stroke-width fields, so the colour and
        // stroke setters only show after this call, and restarts progress at zero.
        initialize( );
        invalidate( );
    }

    /*
    * GETTER AND SETTER methods
    */

    public float getmStrokeWidth() {
        return mStrokeWidth;
    }

    /**
     * The paints keep the old stroke width until refreshView rebuilds them.
     */
    public void setmStrokeWidth(float mStrokeWidth) {
        this.mStrokeWidth = mStrokeWidth;
    }


    public int getmPrimaryColor() {
        return mPrimaryColor;
    }

    /**
     * The paints pick up this colour only when refreshView rebuilds them.
     */
    public void setmPrimaryColor(int primarycolor) {
        this.mPrimaryColor = primarycolor;

    }

    public int getmSecondaryColor() {
        return mSecondaryColor;
    }

    public void setmSecondaryColor(int fillcolor) {
        this.mSecondaryColor = fillcolor;
    }

    public int getmEndValue() {
        return mEndValue;
    }

    /**
     * onDraw reads this on each frame, so a running animation uses the new target on its next
     * frame; this setter does not trigger a redraw itself.
     */
    public void setmEndValue(int endvalue) {
        this.mEndValue = endvalue;
    }


    public float getmProgress() {
        return mProgress;
    }

    /**
     * The next onDraw adds one step before it uses this value; refreshView resets it to zero.
     */
    public void setmProgress(float progress) {
        this.mProgress = progress;
    }

    public int getDesiredWidth() {
        return desiredWidth;
    }

    /**
     * Used only by the next measure pass.
     */
    public void setDesiredWidth(int desiredWidth) {
        this.desiredWidth = desiredWidth;
    }

    public int getDesiredHeight() {
        return desiredHeight;
    }

    public void setDesiredHeight(int desiredHeight) {
        this.desiredHeight = desiredHeight;
    }

    public float getmIncrement() {
        return mIncrement;
    }

    /**
     * Takes effect on the next frame that onDraw draws.
     */
    public void setmIncrement(float increment) {
        this.mIncrement = increment;
    }

    public float getmPadding() {
        return mPadding;
    }

    /**
     * onDraw reads this for the cap and line positions, but mContentWidth keeps the old padding
     * until the next measure.
     */
    public void setmPadding(float padding) {
        this.mPadding = padding;
    }
}
