package vn.fentavio.okara.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Zoom-in step: each frame is handed to the listener given to the constructor.
 */
public class AnimationZoomIn extends Animation {
	private final IAnimaitonListenter listener;

	public AnimationZoomIn(IAnimaitonListenter listener) {
		this.listener = listener;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		listener.applyTransformation(interpolatedTime, t);
	}
}
