package vn.fentavio.okara.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Zoom-out step: each frame is handed to the listener given to the constructor.
 */
public class AnimationZoomOut extends Animation {
	private final IAnimaitonListenter listener;

	public AnimationZoomOut(IAnimaitonListenter listener) {
		this.listener = listener;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		listener.applyTransformation(interpolatedTime, t);
	}
}
