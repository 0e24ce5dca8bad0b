package com.cydezo.common.utility.extendedControls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.dalnenor.bleapi.R;

public class SHCProgressIndicatorView extends View {

    private Paint backgroundPaint;
    private Paint progressPaint;
    private Paint progressAchievedPaint;
    /**
     * Stored as a fraction of the full width, already scaled so that 100% of the goal lands
     * exactly at goalPosition.
     */
    private float progress;

    // The position of the goal on the x-axis (0 to 1)
    private float goalPosition = 0.75f;

    // The flag to track if a goal is achieved
    private boolean isGoalAchieved = false;

    // A handler to update the progress periodically
    private final Handler mHandler = new Handler();

    // A flag to check if the progress bar should show an animation
    private boolean requiredAnimatedProgress;

    // A variable to hold the animation progress value
    private float animationProgress = 0.0f;

    // The step size for each animation update (0.01 means 1% progress)
    private static float ANIMATION_STEP = 0.01f;

    // The delay between each animation update (in milliseconds)
    private static int ANIMATION_DELAY = 15;

    // A runnable to update the animation progress value periodically
    private final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // Check if the animation progress has reached the desired value
            if (animationProgress < progress) {
                // Increase the animation progress by the defined step
                animationProgress += ANIMATION_STEP;
                // If the animation progress has exceeded the desired value, set it to the desired value
                if (animationProgress > progress) {
                    animationProgress = progress;
                }
                // Invalidate the view to redraw it with the new animation progress value
                invalidate();
                // Post a delayed message to run this runnable again after the defined delay
                mHandler.postDelayed(this, ANIMATION_DELAY);
            } else if (progress == 0) {
                invalidate();
            }
        }
    };

    /**
   * Initializes the SHCProgressIndicatorView with a given context.
   * @param context The context to initialize the view with.
   */
    public SHCProgressIndicatorView(Context context) {
        super(context);
        init();
    }

    /**
     * Initializes the SHCProgressIndicatorView with a given context and attributes.
     * @param context The context to initialize the view with.
     * @param attrs   The attributes to initialize the view with.
     */
    public SHCProgressIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Initializes the view by setting up the paint objects.
     */
    private void init() {
        // Set the initial progress to 0
        progress = 0.0f;

        // Set up the background paint
        backgroundPaint = new Paint();

        // Set the background color
        backgroundPaint.setColor(getContext().getResources().getColor(R.color.graph_x_axis_vertical_line, null));
        backgroundPaint.setStyle(Paint.Style.FILL);

        // Set up the progress paint
        progressPaint = new Paint();

        // Set the progress color
        progressPaint.setColor(getContext().getResources().getColor(R.color.common_device_LightBlue, null));
        progressPaint.setStyle(Paint.Style.FILL);

        // Set up the progress achieved paint
        progressAchievedPaint = new Paint();

        // Set the progress achieved color
        progressAchievedPaint.setColor(getContext().getResources().getColor(R.color.common_Petrol, null));
        progressAchievedPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Called when the view needs to be redrawn.
     * @param canvas The canvas to draw on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the background rectangle
        canvas.drawRoundRect(0, 31, getWidth(), getHeight(), 10, 10, backgroundPaint);

        // Calculate the width and height of the view
        float width = getWidth();
        float height = getHeight();

        // Calculate the progress width based on progress
        float progressWidth = (requiredAnimatedProgress ? (animationProgress > 1) ? 1 : animationProgress : (progress > 1) ? 1 : progress) * width;

        // Draw the progress rectangle
        canvas.drawRoundRect(0, 31, progressWidth, height, 10, 10, progressPaint);

        // If the goal is achieved, draw the progress achieved rectangle
        if (isGoalAchieved) {
            // The achieved colour covers the bar only up to the goal line; past the goal the
            // normal progress colour shows.
            float achievedWidth = Math.min((requiredAnimatedProgress ? animationProgress : progress), goalPosition) * width;
            canvas.drawRoundRect(0, 31, achievedWidth, height, 10, 10, progressAchievedPaint);
        }

        // Draw the goal marker
        float goalX = width * goalPosition;

        Drawable drawable = ResourcesCompat.getDrawable(getContext().getResources(),
                de.elmetix.healthcoach.R.drawable.illustration_goal, null);
        // The marker is 40 px wide and centred on the goal x position.
        drawable.setBounds((int) goalX - 20, 0, (int) goalX + 20, (int)height);
        drawable.draw(canvas);
    }

    /**
     * Sets the progress of the progress indicator.
     * @param progress The new progress value (between 0 and 100).
     */
    public void setProgress(float progress, boolean requiredAnimatedProgress) {
        // Stop the progress updates
        if (mHandler != null && animationRunnable != null){
            // Cancelling first keeps two animations from running at once when progress is set
            // again.
            mHandler.removeCallbacks(animationRunnable);
        }

        // Reset the animation progress to 0
        animationProgress = 0.0f;

        // Set the progress and check if the goal is achieved
        this.progress = (progress * (goalPosition / 100f));
        // Changing goalPosition later does not rescale progress or recompute this flag.
        isGoalAchieved = this.progress >= goalPosition;

        this.requiredAnimatedProgress = requiredAnimatedProgress;

        if (!this.requiredAnimatedProgress)
            invalidate();
        else
        {
            // Start the progress updates
            if (mHandler != null && animationRunnable != null){
                mHandler.post(animationRunnable);
            }
        }
    }

    /**
     * Sets the position of the goal on the x-axis.
     * @param position A value between 0 (left) and 1 (right) that represents the position of the goal.
     */
    public void setGoalPosition(float position) throws IllegalArgumentException {
        // Check that the position is within the valid range
        if (position < 0 || position > 1 ) {
            throw new IllegalArgumentException("Goal position must be within the range [0, 1]");
        }

        // Set the goal position and redraw the view
        goalPosition = position;
        invalidate();
    }

    /**
     * This method is called when the size of the view needs to be measured.
     * It is used to determine the width and height of the view based on the available space and other constraints.
     *
     * @param widthMeasureSpec The horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec The vertical space requirements as imposed by the parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the available width from the widthMeasureSpec.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Set a fixed height for this view.
        int height = 52;

        // Set the dimensions of this view.
        setMeasuredDimension(width, height);
    }

}
