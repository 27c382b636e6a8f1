package com.quatalor.embedded.browsersdk;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.quatalor.core.R;

/**
 * Class for animating the progress bars in the Fillr content view
 */

public class FEAnimations {

    /**
     * Only a LinearLayout is searched for the bars; any other view type gets no animation.
     */
    private View mProgressbar;

    public FEAnimations(View mProgressbar) {
        this.mProgressbar = mProgressbar;
    }

    /**
     * Initialise the progress bars in the content view
     */
    public void initProgressbars() {
        // only the linear progress bar layout holds the bars
        if (mProgressbar instanceof LinearLayout) {
            ProgressBar pro_bar_1 = (ProgressBar) mProgressbar.findViewById(R.id.progbar_one);
            ProgressBar pro_bar_2 = (ProgressBar) mProgressbar.findViewById(R.id.progbar_two);
            ProgressBar pro_bar_3 = (ProgressBar) mProgressbar.findViewById(R.id.progbar_three);

            //initialize the bars with 0 progress
            pro_bar_1.setProgress(0);

            // The max matches the end value passed to startAnimation, so the bar is full exactly
            // when the 3 s ramp ends.
            pro_bar_1.setMax(100);

            //start progress bar animations
            startAnimation(pro_bar_1, 100, false);
            // The third bar runs the same ramp but turns indeterminate once its value passes 50.
            startAnimation(pro_bar_3, 100, true);
        }
    }

    /**
     * Start the progressbar animations
     *
     * @param progBar       Progressbar on which the animation is to be run
     * @param maxValue      Maximum progress allowed for the current bar
     * @param bothAnimation Whether the bar switches to indeterminate mode once the progress passes 50
     */
    private void startAnimation(final ProgressBar progBar, int maxValue, final boolean bothAnimation) {
        // Runs one 0..maxValue integer ramp and writes each step into the bar.
        ValueAnimator animator = new ValueAnimator();  // create ValueAnimator Object
        animator.setObjectValues(0, maxValue);//set start and end value
        // instead of adding a handler and change progress,
        // we should use  update listener to change progress
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer animatedValue = (Integer) animation.getAnimatedValue();
                progBar.setProgress(animatedValue);
                if (bothAnimation) {
                    // The test is strict: 50 stays determinate and 51 or more is indeterminate.
                    // Falling back to 50 or below switches it back.
                    if (animatedValue > 50) {
                        progBar.setIndeterminate(true);
                    } else {
                        progBar.setIndeterminate(false);
                    }
                }
            }
        });

        // lets use evaluator to get int values
        animator.setEvaluator(new TypeEvaluator<Integer>() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                // This skips adding startValue, so it matches the real interpolation only because
                // every ramp starts at 0. For example, fraction 0.42 on 0..100 gives 42.
                return Math.round((endValue - startValue) * fraction);
            }

        });
        animator.setDuration(3000); // duration in ms
        // lets start animation
        animator.start();
    }
}
