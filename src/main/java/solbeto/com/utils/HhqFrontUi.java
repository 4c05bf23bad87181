/*
 * Gives a view a press effect and then opens a screen. The view shrinks to 83% around its centre
 * over 100 ms, grows back over 50 ms, and then the given Intent is started. Both animations and
 * their sets are static and shared by all calls. The constructor sets the durations and adds the
 * animations to the sets, so an instance must be created before clickView is used.
 */
package solbeto.com.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class HhqFrontUi {

    private static final ScaleAnimation scalaAnimation1 = new ScaleAnimation(1.0f, 0.83f,
            1.0f, 0.83f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
    private static final ScaleAnimation scaleAnimation2  =  new ScaleAnimation(
            0.83f, 1.0f,
            0.83f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * Each construction adds the animations to the shared sets again.
     */
    public HhqFrontUi(){
        scalaAnimation1.setDuration(100);
        animationSet1.addAnimation(scalaAnimation1);

        scaleAnimation2.setDuration(50);
        animationSet2.addAnimation(scaleAnimation2);
    }

    private static final AnimationSet animationSet1 = new AnimationSet(true);
    private static final AnimationSet animationSet2 = new AnimationSet(true);

    public static void clickView(final Context mContext, final View view, final Intent intent){
        // Because the sets are shared, each call replaces the listener, so the most recent call
        // decides which intent is started.
        view.startAnimation(animationSet1);
        animationSet1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The grow-back phase starts only after the shrink ends, chaining the two phases.
                view.startAnimation(animationSet2);
                animationSet2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The activity starts only after both phases have ended.
                        mContext.startActivity(intent);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

}
