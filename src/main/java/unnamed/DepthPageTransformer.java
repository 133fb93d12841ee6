/*
 * Animates ViewPager page changes with a depth effect: a page from -1 to 0 is shown at full size,
 * a page from 0 to 1 fades, is held in place against the scroll and shrinks toward half size, and
 * pages beyond either side are hidden.
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.view.View;

public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static float minScale = 0.5f;

    public DepthPageTransformer() {
    }

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1) {
            view.setAlpha(0);
            view.setTranslationX(0);

        } else if (position <= 0) {
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);

        } else if (position <= 1) {
            view.setAlpha(1 - position);
            view.setTranslationX(pageWidth * -position);
            // Position 0.5 gives a scale of 0.5 + 0.5 * 0.5 = 0.75.
            float scaleFactor = minScale + (1 - minScale) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else {
            view.setAlpha(0);
            view.setScaleX(1);
            view.setScaleY(1);
        }
    }
}
