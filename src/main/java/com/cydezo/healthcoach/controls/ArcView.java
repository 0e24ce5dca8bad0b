/*
 * A custom view that animates a stroked arc, growing it from a start angle by a fixed step on each
 * redraw until it passes an end angle. Constructors set the size, angle, step, colour and
 * direction fields, and initialize then builds the paint, the ovals and an indicator path from
 * those fields. onDraw adds the step to a signed sweep, draws the arc clamped to mEndAngle, and
 * calls invalidate to schedule the next frame until the sweep is past the end. The setters only
 * store values, so anything that initialize builds takes effect after refreshView, which also
 * restarts the animation from zero.
 */
package com.cydezo.healthcoach.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obbetia.connect.healthmanager.core.util.Constants;

import de.elmetix.healthcoach.R;

public class ArcView extends View {

  public enum Direction {
    CLOCKWISE(0), ANTI_CLOCKWISE(1);

    private int direction;

    private Direction(int val) {
      direction = val;
    }

    public int getDirection() {
      return direction;
    }
  }

  private Paint mFillCirclePaint = null;
  private Path mIndicatorPath = null;
  private PathMeasure mIndicatorPathMeasure = null;
  private RectF mRectFforArc;
  private RectF mDefaultCircleOval = null;
  private RectF mIndicatorCircleOval = null;
  /**
   * Signed accumulated sweep in degrees: it grows upward for CLOCKWISE and downward for
   * ANTI_CLOCKWISE.
   */
  private float mSweepAngle = 0;
  /**
   * Inset of the ovals' top-left corner; initialize adds another 10 to it.
   */
  private float mTopLeftPadding = 20.0f;
  private Direction direction = Direction.ANTI_CLOCKWISE;

  // Position and tangent for tracking progress of animation
  private float[] pos;
  private float[] tan;
  private float[] arcViewAttrs;
  private float distance;

  /*
   * Start and end angle of the arc. Note: Android Painter takes starting angle
   * with +X axis as origin.
   */
  private float mStartAngle = 70;
  private float mEndAngle = 0;

  // stroke width
  private float mStrokeWidth = 30;

  // Primary color
  private int mPrimaryColor = 0xFF00FF00;

  // Default circle radius
  private float mDefaultCircleRadius = 150;

  /**
   * Degrees added per frame. With a step of 2 and an end of 180, frame n has a sweep of 2n, so
   * invalidate runs through frame 90 and frame 91 (sweep 182, drawn as 180) is the last.
   */
  private float mSweepAngleIncrement = 2;

  public ArcView(Context context) {
    super(context);
    initialize();
  }

  /**
   * Attributes are read by styleable index, and each falls back to a resource default when it is
   * absent.
   */
  public ArcView(Context context, AttributeSet attrs) {
    super(context, attrs);
    Resources resources = this.getResources();
    TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ArcView);
    mStrokeWidth = styledAttributes.getDimension(8, resources.getDimension(R.dimen.default_arc_stroke_width));
    mDefaultCircleRadius = styledAttributes.getDimension(5, resources.getDimension(R.dimen.default_arc_radius));
    mStartAngle = styledAttributes.getInteger(7, resources.getInteger(R.integer.default_start_angle));
    mEndAngle = styledAttributes.getInteger(2, resources.getInteger(R.integer.default_end_angle));
    mSweepAngleIncrement = styledAttributes.getInteger(9, resources.getInteger(R.integer.default_sweep_angle_increment));
    mPrimaryColor = styledAttributes.getColor(4, resources.getInteger(R.color.default_arc_primary_color));
    // Only the exact text ANTI_CLOCKWISE selects anti-clockwise; a missing or different value
    // gives CLOCKWISE. The other constructors keep the field default, ANTI_CLOCKWISE.
    if (styledAttributes.getString(1) != null && styledAttributes.getString(1).equals(Direction.ANTI_CLOCKWISE.toString())) {
      this.direction = Direction.ANTI_CLOCKWISE;
    }
    else {
      this.direction = Direction.CLOCKWISE;
    }
    // Recycled once all attributes are read; initialize needs only the fields.
    styledAttributes.recycle();
    initialize();
  }

  public ArcView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  /**
   * Rebuilds all drawing objects from the current fields, so it must run after they are set.
   */
  private void initialize() {

    mFillCirclePaint = new Paint();

    // Basic paint settings for the arc stroke
    mFillCirclePaint.setAntiAlias(true);
    mFillCirclePaint.setDither(true);
    mFillCirclePaint.setStyle(Paint.Style.STROKE);
    mFillCirclePaint.setStrokeWidth(mStrokeWidth);
    mFillCirclePaint.setColor(mPrimaryColor);

    // With radius 150 this gives (30, 30, 300, 300).
    mDefaultCircleOval = new RectF(mTopLeftPadding + 10, mTopLeftPadding + 10, 2 * mDefaultCircleRadius, 2 * mDefaultCircleRadius);

    mRectFforArc = new RectF();

    // Inset by the stroke width on each side: radius 150 and stroke 30 give (60, 60, 270, 270).
    mIndicatorCircleOval = new RectF(mTopLeftPadding + 10 + mStrokeWidth, mTopLeftPadding + 10 + mStrokeWidth, 2 * mDefaultCircleRadius - mStrokeWidth, 2 * mDefaultCircleRadius - mStrokeWidth);

    mIndicatorPath = new Path();
    // The indicator path spans 181 degrees from the start angle, with the sign matching the
    // direction.
    if (direction == Direction.CLOCKWISE) {
      mIndicatorPath.addArc(mIndicatorCircleOval, mStartAngle, 181);
    }
    else if (direction == Direction.ANTI_CLOCKWISE) {
      mIndicatorPath.addArc(mIndicatorCircleOval, mStartAngle, -181);
    }
    mIndicatorPathMeasure = new PathMeasure(mIndicatorPath, false);

    distance = 0.0f;
    pos = new float[2];
    tan = new float[2];
    // Distance 0 yields the path's start point and its unit tangent there.
    mIndicatorPathMeasure.getPosTan(distance, pos, tan);

    arcViewAttrs = new float[2];
    // Offset start position, later used as the top-left corner of mRectFforArc.
    arcViewAttrs[0] = (float) (pos[0] + tan[0] - (0.25 * Constants.multiplicationFactor));
    arcViewAttrs[1] = (float) (pos[1] + tan[1] + (mDefaultCircleRadius / 20) + (0.75 * Constants.multiplicationFactor));
  }

  protected void onDraw(Canvas canvas) {

      // The step is added before drawing, so the first frame already shows one step of arc.
      if(direction == Direction.CLOCKWISE){
          mSweepAngle = mSweepAngle + mSweepAngleIncrement;
      }
      else if (direction == Direction.ANTI_CLOCKWISE) {
          mSweepAngle = mSweepAngle - mSweepAngleIncrement;
      }

      // With mEndAngle at 0 or below, nothing is drawn, and a nonzero step ends the loop after the
      // first frame.
      if (this.mEndAngle > 0) {
        float sweep = mSweepAngle;
        // The sweep is clamped to mEndAngle in either direction.
        if (sweep > mEndAngle) {
          sweep = mEndAngle;
        }
        else if (sweep < -mEndAngle) {
          sweep = -mEndAngle;
        }

        canvas.drawArc(mDefaultCircleOval, mStartAngle, sweep, false, mFillCirclePaint);

        // A square whose side equals the stroke width, placed at the indicator start.
        mRectFforArc.set(arcViewAttrs[0], arcViewAttrs[1], arcViewAttrs[0]+mStrokeWidth, arcViewAttrs[1]+mStrokeWidth);
      }
      // Frames continue only while the magnitude of the sweep has not passed the end angle.
      if(Math.abs(mSweepAngle) <= mEndAngle) {
        invalidate();
      }
  }


  public float getmSweepAngle() {
    return mSweepAngle;
  }

  /**
   * Only stores the value; no redraw is requested.
   */
  public void setmSweepAngle(float mSweepAngle) {
    this.mSweepAngle = mSweepAngle;
  }

  public float getmStartAngle() {
    return mStartAngle;
  }

  /**
   * onDraw reads this directly, but the indicator path keeps the value from the last initialize.
   */
  public void setmStartAngle(float mStartAngle) {
    this.mStartAngle = mStartAngle;
  }

  public float getmEndAngle() {
    return mEndAngle;
  }

  public void setmEndAngle(float mEndAngle) {
    this.mEndAngle = mEndAngle;
  }

  public float getmStrokeWidth() {
    return mStrokeWidth;
  }

  /**
   * The paint keeps the old width until initialize runs; mRectFforArc uses the new one at once.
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

  public float getmDefaultCircleRadius() {
    return mDefaultCircleRadius;
  }

  public void setmDefaultCircleRadius(float mDefaultCircleRadius) {
    this.mDefaultCircleRadius = mDefaultCircleRadius;
  }

  public void setDirection(Direction direction) {
    this.direction = direction;

  }

  public Direction getDirection() {
    return this.direction;
  }

  /**
   * Resetting the sweep and invalidating replays the animation from zero with the rebuilt
   * geometry.
   */
  public void refreshView(){
    this.mSweepAngle = 0;
    initialize();
    invalidate();
  }

}
