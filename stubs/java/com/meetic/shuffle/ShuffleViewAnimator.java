// Stand-in for Shuffle's ShuffleViewAnimator (the library is not served here): says whether the
// cards left in the stack move up when the first card is pushed to each side.
package com.meetic.shuffle;

public class ShuffleViewAnimator {
    private boolean pushLeftScaleUp, pushRightScaleUp, pushTopScaleUp, pushBottomScaleUp;

    public ShuffleViewAnimator setPushLeftAnimateViewStackScaleUp(boolean scaleUp) {
        pushLeftScaleUp = scaleUp;
        return this;
    }

    public ShuffleViewAnimator setPushRightAnimateViewStackScaleUp(boolean scaleUp) {
        pushRightScaleUp = scaleUp;
        return this;
    }

    public ShuffleViewAnimator setPushTopAnimateViewStackScaleUp(boolean scaleUp) {
        pushTopScaleUp = scaleUp;
        return this;
    }

    public ShuffleViewAnimator setPushBottomAnimateViewStackScaleUp(boolean scaleUp) {
        pushBottomScaleUp = scaleUp;
        return this;
    }

    boolean scalesUp(com.meetic.dragueur.Direction direction) {
        switch (direction) {
            case LEFT:
                return pushLeftScaleUp;
            case RIGHT:
                return pushRightScaleUp;
            case TOP:
                return pushTopScaleUp;
            default:
                return pushBottomScaleUp;
        }
    }
}
