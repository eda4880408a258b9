package com.ixsatix.utilities;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Push and pop transitions of the activity groups. They are built in code, because the group
 * screens start them without a Context at hand.
 */
public class HCUiCommons {

  private static final long SLIDE_DURATION = 300;

  /** A pushed screen slides in from the right edge. */
  public static Animation inFromRightAnimation() {
    return slide(1.0f, 0.0f);
  }

  /** The covered screen slides out to the left while the next one is pushed. */
  public static Animation outToLeftAnimation() {
    return slide(0.0f, -1.0f);
  }

  /** The screen below a popped one slides back in from the left. */
  public static Animation inFromLeftAnimation() {
    return slide(-1.0f, 0.0f);
  }

  /** A popped screen slides out to the right edge. */
  public static Animation outToRightAnimation() {
    return slide(0.0f, 1.0f);
  }

  /** A horizontal move in parent widths, e.g. 1.0 to 0.0 starts one parent width to the right. */
  private static Animation slide(float fromX, float toX) {
    Animation animation = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
    animation.setDuration(SLIDE_DURATION);
    animation.setInterpolator(new AccelerateInterpolator());
    return animation;
  }
}
