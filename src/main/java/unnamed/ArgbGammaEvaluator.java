/*
 * Blends two packed ARGB colors for Android property animation. Each RGB channel is turned from
 * 0–255 into a 2.2-power linear value, interpolated there and raised back by 1/2.2, while alpha is
 * interpolated directly; getInstance returns one shared, stateless instance.
 */
package unnamed;

import android.animation.TypeEvaluator;

public class ArgbGammaEvaluator implements TypeEvaluator {
    private static final ArgbGammaEvaluator INSTANCE = new ArgbGammaEvaluator();

    public static ArgbGammaEvaluator getInstance() {
        return INSTANCE;
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        int startInt = (Integer) startValue;
        float startA = ((startInt >> 24) & 0xff) / 255.0f;

        int endInt = (Integer) endValue;

        // Convert from sRGB to linear
        float startR = (float)Math.pow(((startInt >> 16) & 0xff) / 255.0f, 2.2);
        float startG = (float)Math.pow(((startInt >> 8) & 0xff) / 255.0f, 2.2);
        float startB = (float)Math.pow((startInt & 0xff) / 255.0f, 2.2);

        float endR = (float)Math.pow(((endInt >> 16) & 0xff) / 255.0f, 2.2);
        float endG = (float)Math.pow(((endInt >> 8) & 0xff) / 255.0f, 2.2);
        float endB = (float)Math.pow((endInt & 0xff) / 255.0f, 2.2);

        // Compute the interpolated color in linear space, then convert back to sRGB
        float r = (float)Math.pow(startR + fraction * (endR - startR), 1.0 / 2.2) * 255.0f;
        float g = (float)Math.pow(startG + fraction * (endG - startG), 1.0 / 2.2) * 255.0f;
        float b = (float)Math.pow(startB + fraction * (endB - startB), 1.0 / 2.2) * 255.0f;

        float endA = ((endInt >> 24) & 0xff) / 255.0f;
        float a = startA + fraction * (endA - startA);
        return (Math.round(a * 255.0f) << 24) | (Math.round(r) << 16) | (Math.round(g) << 8) | Math.round(b);
    }
}
