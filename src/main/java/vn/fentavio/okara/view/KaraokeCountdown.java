/*
 * Draws one copy of a bitmap for each second left in a countdown of duration milliseconds that
 * begins at startTime on a MediaPlayer's clock. The count starts at duration / 1000, which is 4
 * for the default of 4000 ms. countDown must be called repeatedly: it reads the player position,
 * recomputes the count once startTime has passed and redraws only when the count changes.
 */
package vn.fentavio.okara.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;

import vn.fentavio.okara.R;

public class KaraokeCountdown extends View {
	private static final String TAG = "KaraokeCountdown";
	Bitmap bitmap;
	Paint paint;
	private int num = 0;
	private int duration;
	private int startTime;
	private int lastNum = 0;
	private MediaPlayer player;

	public KaraokeCountdown(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public KaraokeCountdown(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public KaraokeCountdown(Context context) {
		super(context);
		initPaint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each copy sits one bitmap width right of the previous one, at the top: with num 3 and a
		// 20-pixel bitmap, they are drawn at x 0, 20 and 40.
		for (int i = 0; i < num; i++) {
			canvas.drawBitmap(bitmap, i * bitmap.getWidth(), 0, paint);
		}
		super.onDraw(canvas);
	}

	/**
	 * Init paint for count down line effects
	 */
	private void initPaint() {
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.item_demnguoc);
		paint = new Paint();
		duration = 4000;
		num = duration / 1000;
	}

	public void reset() {
		duration = 4000;
		num = duration / 1000;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
		// Integer division drops the remainder: 4500 ms gives 4 copies.
		num = duration / 1000;
	}

	public MediaPlayer getPlayer() {
		return player;
	}

	public void setPlayer(MediaPlayer player) {
		this.player = player;
	}

	public void countDown() {
		// Returns at once after the count reaches zero or below, or when no player is set.
		if (num <= 0 || player == null) {
			return;
		}
		int currPos = player.getCurrentPosition();
		if (currPos >= startTime) {
			// Duration 4000, startTime 10000, position 11500: ceil((4000 - 1500) / 1000) =
			// ceil(2.5) = 3. Past the end the count drops to zero or below, and the loop in onDraw
			// draws nothing.
			num = (int) Math.ceil(((float) duration - (currPos - startTime)) / 1000f);
		}
		// lastNum starts at 0, so the first nonzero count always triggers a redraw.
		if (lastNum != num) {
			invalidate();
			lastNum = num;
		}
	}
}
