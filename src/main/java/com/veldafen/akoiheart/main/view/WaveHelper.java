/*
 * Drives one wave layer of a WaveView. A helper is built with one of four layer types, which fixes
 * its start water level and its active and inactive colours. start paints the active colour and
 * plays an AnimatorSet that scrolls the wave sideways forever, moves the water level to the middle
 * and sets the wave height, ramping the height up first when started as an alarm. cancel ends that
 * set and resets the view to a flat wave at the start level in the inactive colour.
 * setAlarmWaveColors swaps in red tones and can restore the normal colours, using mIsWaving to
 * pick which ones.
 */
package com.veldafen.akoiheart.main.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.gelitenight.waveview.library.WaveView;

import java.util.ArrayList;
import java.util.List;

public class WaveHelper {

    public static final int TYPE_MOVEMENT_FRONT = 0,
            TYPE_MOVEMENT_BACK = 1, TYPE_PEE_FRONT = 2, TYPE_PEE_BACK = 3;
    public static final String ALARM_FRONT_COLOR="#ed1c24",
            ALARM_BACK_COLOR="#feb3b3";

    public static final String MOVEMENT_FRONT_ACTIVE_COLOR="#278ae4",
                                MOVEMENT_BACK_ACTIVE_COLOR="#aed9fe";
    public static final String DEFAULT_FRONT_COLOR="#cccccc",
                                DEFAULT_BACK_COLOR="#f1f1f1";

    public static final String PEE_FRONT_ACTIVE_COLOR="#479ae6",
                                PEE_BACK_ACTIVE_COLOR="#aed9fe";


    /**
     * Parsed once from the hex constants by setInitColors. For a type outside 0..3 both stay 0,
     * which is a fully transparent colour.
     */
    private int mActiveColor, mInActiveColor;

    private WaveView mWaveView;
    private AnimatorSet mAnimatorSet, mStopAnimatorSet;
    private boolean mIsAlarm = false;
    /**
     * Only start sets this true and only cancel sets it false. setAlarmWaveColors(false) reads it
     * to choose the active or the inactive colour.
     */
    private boolean mIsWaving = false;
    private int mType;
    /**
     * Used both as the level animation's start value and as the level that initWaveViewState
     * restores.
     */
    private float mStartLevel;

    public WaveHelper(WaveView waveView, int type) {
        mWaveView = waveView;
        // Front types start at 0.4 and so visibly rise to 0.5 during the level animation. Back
        // types start at 0.5 and stay there.
        if (type == TYPE_MOVEMENT_FRONT || type == TYPE_PEE_FRONT)
            mStartLevel = 0.4f;
        else mStartLevel = 0.5f;
        mType = type;
        // Runs after mType is assigned, because the colour choice switches on it.
        setInitColors();
    }

    public boolean isWaving(){
        return mIsWaving;
    }

    private void setInitColors() {
        switch (mType) {
            case TYPE_MOVEMENT_FRONT:
                mActiveColor = Color.parseColor(MOVEMENT_FRONT_ACTIVE_COLOR);
                mInActiveColor = Color.parseColor(DEFAULT_FRONT_COLOR);
                break;
            case TYPE_MOVEMENT_BACK:
                mActiveColor = Color.parseColor(MOVEMENT_BACK_ACTIVE_COLOR);
                mInActiveColor = Color.parseColor(DEFAULT_BACK_COLOR);
                break;
            case TYPE_PEE_FRONT:
                mActiveColor = Color.parseColor(PEE_FRONT_ACTIVE_COLOR);
                mInActiveColor = Color.parseColor(DEFAULT_FRONT_COLOR);

                break;
            case TYPE_PEE_BACK:
                mActiveColor = Color.parseColor(PEE_BACK_ACTIVE_COLOR);
                mInActiveColor = Color.parseColor(DEFAULT_BACK_COLOR);
                break;
            default:
                break;
        }
    }

    /**
     * Front types pass the colour as the second argument and 0 (transparent) as the first. Any
     * other type, including an unknown one, passes it as the first argument and leaves the second
     * transparent.
     */
    private void setWaveColors(boolean isActive){
        switch (mType) {
            case TYPE_PEE_FRONT:
            case TYPE_MOVEMENT_FRONT:
                if (isActive) mWaveView.setWaveColor(0, mActiveColor);
                else mWaveView.setWaveColor(0, mInActiveColor);
                break;
            default:
                if (isActive) mWaveView.setWaveColor(mActiveColor, 0);
                else mWaveView.setWaveColor(mInActiveColor, 0);
                break;
        }
    }

    /**
     * Only the colour changes; a running animation is not touched. When turned off, the layer
     * returns to its active colour if start has run since the last cancel, and to its inactive
     * colour otherwise.
     */
    public void setAlarmWaveColors(boolean isActive){
        if (isActive){
            switch (mType) {
                case TYPE_PEE_FRONT:
                case TYPE_MOVEMENT_FRONT:
                    mWaveView.setWaveColor(0, Color.parseColor(ALARM_FRONT_COLOR));
                    break;
                default:
                    mWaveView.setWaveColor(Color.parseColor(ALARM_BACK_COLOR), 0);
                    break;
            }
        }else{
            setWaveColors(mIsWaving);
        }
    }

    /**
     * The colour is switched before the set is built and started, so the first animated frame is
     * already in the active colour. mAnimatorSet holds only the set built by the latest call, and
     * that is the one cancel ends.
     */
    public void start(boolean isAlarm) {
        mIsAlarm = isAlarm;
        setWaveColors(true);
        initAnimation();
        if (mAnimatorSet != null) {
            mAnimatorSet.start();
            mIsWaving = true;
        }

    }

    /**
     * Every animator in the list starts at the same moment. Each one targets a WaveView property
     * by name, so the names must match that view's setters, such as setWaveShiftRatio.
     */
    private void initAnimation() {
        List<Animator> animators = new ArrayList<>();

        // horizontal animation.
        // wave waves infinitely.
        ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(
                mWaveView, "waveShiftRatio", 0f, 1f);
        waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        // One shift from 0 to 1 takes 2.5 s at constant speed, so the wave scrolls evenly.
        waveShiftAnim.setDuration(2500);
        waveShiftAnim.setInterpolator(new LinearInterpolator());
        animators.add(waveShiftAnim);
        // vertical animation.
        // water level goes from the start level to center of WaveView
        ObjectAnimator waterLevelAnim = ObjectAnimator.ofFloat(
                mWaveView, "waterLevelRatio", mStartLevel, 0.5f);
        // The move takes 20 s with deceleration. A front layer goes from 0.4 to 0.5 quickly at
        // first and slows near the middle.
        waterLevelAnim.setDuration(20000);
        waterLevelAnim.setInterpolator(new DecelerateInterpolator());
        animators.add(waterLevelAnim);

        // The first animator grows the height from nearly flat to 0.1 over 10 s and plays once.
        // The second starts after the same 10 s and holds 0.1 forever, so the height stays full
        // once the ramp ends.
        if (mIsAlarm) {
            // amplitude animation.
            // wave grows from flat to full once, then stays full
            ObjectAnimator amplitudeAnim = ObjectAnimator.ofFloat(
                    mWaveView, "amplitudeRatio", 0.0001f, 0.1f);
            amplitudeAnim.setRepeatCount(0);
            amplitudeAnim.setRepeatMode(ValueAnimator.REVERSE);
            amplitudeAnim.setDuration(10000);
            amplitudeAnim.setInterpolator(new LinearInterpolator());
            animators.add(amplitudeAnim);

            ObjectAnimator amplitudeAnim2 = ObjectAnimator.ofFloat(
                    mWaveView, "amplitudeRatio", 0.1f, 0.1f);
            amplitudeAnim2.setRepeatCount(ValueAnimator.INFINITE);
            amplitudeAnim2.setRepeatMode(ValueAnimator.REVERSE);
            amplitudeAnim2.setDuration(10000);
            amplitudeAnim2.setStartDelay(10000);
            amplitudeAnim2.setInterpolator(new LinearInterpolator());
            animators.add(amplitudeAnim2);
        }else {
            // amplitude animation.
            // wave keeps full amplitude
            ObjectAnimator amplitudeAnim3 = ObjectAnimator.ofFloat(
                    mWaveView, "amplitudeRatio", 0.1f, 0.1f);
            amplitudeAnim3.setRepeatCount(ValueAnimator.INFINITE);
            amplitudeAnim3.setRepeatMode(ValueAnimator.REVERSE);
            amplitudeAnim3.setDuration(10000);
            amplitudeAnim3.setStartDelay(0);
            amplitudeAnim3.setInterpolator(new LinearInterpolator());
            animators.add(amplitudeAnim3);
        }
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(animators);
    }

    /**
     * The set is ended before the reset because ending it moves the animated properties to their
     * end values. Resetting afterwards overwrites them with the flat, start-level, inactive state.
     */
    public void cancel() {
        mIsWaving = false;
        if (mAnimatorSet != null) {
            mAnimatorSet.end();
        }
        initWaveViewState();

    }

    /**
     * Sets the idle look that cancel leaves: a flat wave at the start level in the inactive
     * colour. It does not stop a running set, whose next frame would overwrite these values.
     */
    public void initWaveViewState() {
        mWaveView.setAmplitudeRatio(0.0001f); // the wave become flat
        mWaveView.setWaterLevelRatio(mStartLevel);
        setWaveColors(false);
    }
}
