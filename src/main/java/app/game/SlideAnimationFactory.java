/*
 * Builds a vertical slide-in relative to the parent that starts one parent height above (fromTop)
 * or below and ends at the rest position, with decelerating or accelerating easing. stayEnd sets
 * fillAfter so the view holds its end state.
 */
package app.game;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class SlideAnimationFactory {

    public Animation createSlide( boolean fromTop, long duration, boolean stayEnd,boolean decelerate){

    float yFrom, yTo;

    if(fromTop) {
        yFrom= -1.0f; yTo = 0;
    }
    else {
        yFrom= 1.0f; yTo = 0;
    }
    Animation animate = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, yFrom, Animation.RELATIVE_TO_PARENT,  yTo);
    animate.setDuration(duration);

    if(decelerate)
        animate.setInterpolator(new DecelerateInterpolator());
    else
        animate.setInterpolator(new AccelerateInterpolator());

    animate.setFillAfter(stayEnd);
    return animate;
}
}
