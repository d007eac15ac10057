package com.veldafen.akoiheart.utils;

import android.animation.ValueAnimator;
import android.view.View;

public class AnimationUtil {

    /**
     * Animates the view's height from its current height to targetHeight over duration ms. A
     * duration of 0 sets the height at once.
     */
    public static void collapseH(final View view, int duration, int targetHeight) {
        if (duration <= 0) {
            view.getLayoutParams().height = targetHeight;
            view.requestLayout();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), targetHeight);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.start();
    }
}
