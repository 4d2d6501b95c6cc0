/*
 * Draws a round progress indicator: a full ring, an arc sweeping from the top, and a line of text
 * centred inside. setProgress and setText store a clamped or non-null value and call invalidate,
 * so onDraw repaints from those fields.
 */
package vn.fentavio.okara.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: an arc of 0 to 360 degrees over a grey ring, with a text (e.g.
 * "40%") in its middle.
 */
public class ProgressWheel extends View {
	private int progress = 0;
	private String text = "";
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		rimPaint.setStyle(Paint.Style.STROKE);
		// Stroke widths and text size are in dp scaled by density; density 2 gives a 12 px stroke.
		rimPaint.setStrokeWidth(6 * density);
		rimPaint.setColor(0x66FFFFFF);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(6 * density);
		barPaint.setColor(0xFF29B6F6);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(18 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** Progress in degrees, 0 to 360. */
	public void setProgress(int progress) {
		// Clamps to the sweep range: 400 becomes 360 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(360, progress));
		invalidate();
	}

	public void setText(String text) {
		// Null becomes empty, so drawText gets a string.
		this.text = text == null ? "" : text;
		invalidate();
	}

	public String getText() {
		return text;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = rimPaint.getStrokeWidth();
		// Insetting by the stroke width keeps the stroke, which is centred on the oval's edge,
		// inside the view.
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		// Starts at -90 degrees, the top, and sweeps clockwise by progress degrees over the ring.
		canvas.drawArc(bounds, -90, progress, false, barPaint);
		// Centres the text vertically. Ascent is negative, so with ascent -30 and descent 8 the
		// baseline lands 11 px below the middle.
		float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText(text, getWidth() / 2f, y, textPaint);
	}
}
