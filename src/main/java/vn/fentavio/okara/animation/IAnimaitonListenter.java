/*
 * Gives a listener a float time and a Transformation, the same arguments that
 * Animation.applyTransformation takes.
 */
package vn.fentavio.okara.animation;

import android.view.animation.Transformation;

public interface IAnimaitonListenter {
    public void applyTransformation(float time, Transformation transform);
}
