/*
 * Draws one timed lyric line and paints a colored highlight across it, left to right, in step with
 * a MediaPlayer's position. setLine measures the line, sizes the view and picks a fill color from
 * the line's gender. It then renders the text in that color with a white outline into an offscreen
 * bitmap, and reports a change of singer through a gender shared by all instances. onDraw draws
 * the line in white with a black outline, works out from the word timings how much of it has been
 * sung and copies that width of the colored bitmap over it. shouldShowNextLine tells the caller
 * when half the line is done.
 */
package vn.fentavio.okara.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.TextView;

import vn.fentavio.okara.model.KaraokeLine;
import vn.fentavio.okara.model.KaraokeWord;

public class KaraokeTextView extends TextView {
	private static final String TAG = "KaraokeTextView";
	private static final float EXTRA_TEXT_WIDTH = 12;
	private static final int ADD_MORE_SPACE_WIDTH = 8;
	private MediaPlayer player;

	KaraokeLine line;
	/**
	 * A value of -1 means the line has not started. setLine resets it, and onDraw fires the start
	 * callbacks once, when the value first leaves -1.
	 */
	float highligtedTextWidth = -1;
	float totalTextWidth = 0;
	Canvas highligtedCanvas;
	Bitmap highligtedBitmap;
	Rect highligtedRect;
	Rect rect;
	OnHighlightListener highlightListener;
	private float x;
	private Align align = Align.LEFT;

	/**
	 * Static, so OnChangeSinger fires only when a line's gender differs from the last line set in
	 * any instance; each construction resets it to NONE.
	 */
	public static KaraokeLine.Gender lastGender = KaraokeLine.Gender.NONE;

	public enum Align {
		LEFT, RIGHT;
	}

	public interface OnHighlightListener {
		void OnHighlight(KaraokeTextView view);

		/**
		 * Invoke when the current line is sung by a singer of a different
		 * gender. Ex: male -> female
		 * 
		 * @param view
		 *            the view showing the new line
		 * @param currentGender
		 *            the gender of the new singer
		 */
		void OnChangeSinger(KaraokeTextView view,
				KaraokeLine.Gender currentGender);

		/**
		 * Invoke when the highlight effect of a line starts
		 * 
		 * @param view
		 *            the view being highlighted
		 */
		void OnInvisibleSinger(KaraokeTextView view);
	}

	private Paint mTextPaintOutline;

	public KaraokeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();

	}

	public OnHighlightListener getHighlightListener() {
		return highlightListener;
	}

	public void setOnHighlightListener(OnHighlightListener listener) {
		this.highlightListener = listener;
	}

	public MediaPlayer getPlayer() {
		return player;
	}

	public void setPlayer(MediaPlayer player) {
		this.player = player;
	}

	public KaraokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public KaraokeTextView(Context context) {
		super(context);

		initPaint();

	}

	private void initPaint() {
		// In edit mode the paints and rects stay unset; onDraw returns early in that mode before
		// using them.
		if (isInEditMode())
			return;
		getPaint().setAntiAlias(true);
		setTypeface(Typeface.createFromAsset(getContext().getAssets(),
				"fonts/Roboto-Light.ttf"));
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(25f);

		rect = new Rect();
		highligtedRect = new Rect();
		highligtedCanvas = new Canvas();

		mTextPaintOutline = new Paint();
		mTextPaintOutline.setTypeface(Typeface.createFromAsset(getContext()
				.getAssets(), "fonts/Roboto-Light.ttf"));
		mTextPaintOutline.setTypeface(Typeface.DEFAULT_BOLD);
		mTextPaintOutline.setAntiAlias(true);
		// Copied after setTextSize, so the outline strokes the same glyph size as the fill.
		mTextPaintOutline.setTextSize(this.getPaint().getTextSize());
		mTextPaintOutline.setColor(0xFF000000);
		mTextPaintOutline.setStyle(Paint.Style.STROKE);

		// The stroke is centred on the glyph edge, so about half its width shows outside the fill
		// drawn on top of it.
		mTextPaintOutline.setStrokeWidth(4);

		lastGender = KaraokeLine.Gender.NONE;

	}

	public void setAlign(Align align) {
		this.align = align;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (isInEditMode()) {
			super.onDraw(canvas);
			return;
		}
		if (line == null || player == null) {
			super.onDraw(canvas);
			return;
		}
		
		int startTime = line.getStart();

		int currPos = player.getCurrentPosition();
		if (currPos >= startTime) {
			// After the line's end, the whole line counts as highlighted.
			if (currPos >= startTime + line.getDuration()) {
				highligtedTextWidth = totalTextWidth;
			} else {
				KaraokeWord lastWord = null;
				String highlighted = "";
				for (KaraokeWord word : line.getWords()) {
					// Joins the text of every word whose start has passed, in list order, and
					// keeps the last such word.
					if (word.getStart() < currPos) {
						highlighted += word.getText();
						lastWord = word;
					}
				}
				if (lastWord != null) {
					float highlightedWidth = getPaint().measureText(highlighted);
					float lastWordWidth = getPaint().measureText(lastWord.getText());

					// Preceding text 100 px, last word 40 px, starting at 2000 and lasting 500,
					// position 2250: 140 - 40 + 250 * 40 / 500 = 120. A zero-length word never
					// reaches the division, because its start is already below currPos.
					if (currPos <= lastWord.getStart() + lastWord.getDuration()) {
						// width of the previous text plus the sung part of the last word
						highlightedWidth = highlightedWidth - lastWordWidth
								+ (currPos - lastWord.getStart())
								* lastWordWidth / lastWord.getDuration();
					}
					// Runs once per line: the first time a width is found after setLine, it
					// reports the start of the highlight.
					if (highligtedTextWidth == -1 && highlightedWidth >= 0) {
						highligtedTextWidth = 0;
						if (highlightListener != null) {
							highlightListener.OnHighlight(this);
							highlightListener.OnInvisibleSinger(this);
						}
					}
					this.highligtedTextWidth = highlightedWidth;
				}
			}

		}

		if (highligtedTextWidth >= totalTextWidth) {
			// Extends the copied area past the text, so the trailing outline of the last glyph is
			// covered too.
			highligtedTextWidth = totalTextWidth + EXTRA_TEXT_WIDTH;
		}

		x = 0;
		if (align.equals(Align.LEFT)) {
			x = 2;
		} else {
			// RIGHT places the end of the text 6 px from the view's right edge.
			x = getWidth() - totalTextWidth - 6;
		}

		getPaint().setColor(0xFFFFFFFF);
		mTextPaintOutline.setColor(0xFF000000);
		// rect.height() - rect.bottom equals -rect.top, so the top of the tallest glyph lands 4 px
		// below the view's top.
		float y = rect.height() - rect.bottom + 4;

		canvas.drawText(line.getText(), x, y, mTextPaintOutline);
		canvas.drawText(line.getText(), x, y, getPaint());

		if (highligtedTextWidth > 0) {
			// Source and destination are the same rect, so bitmap pixels copy one-to-one from the
			// left edge to x plus the highlighted width.
			highligtedRect.set(0, 0, (int) (x + highligtedTextWidth), rect.height() + 6);
			canvas.drawBitmap(highligtedBitmap, highligtedRect, highligtedRect, getPaint());
			if (highlightListener != null) {
				highlightListener.OnHighlight(this);
			}
		}
		super.onDraw(canvas);
	}

	public boolean shouldShowNextLine() {
		// While the width is -1, the ratio is negative, so this stays false until half the line
		// has been sung.
		return highligtedTextWidth / totalTextWidth >= 0.5;
	}

	public KaraokeLine getLine() {
		return line;
	}

	public float getHighligtedWidth() {
		return highligtedTextWidth;
	}

	public float getTotalWidth() {
		return totalTextWidth;
	}

	public void setLine(KaraokeLine line) {
		// The same line object keeps its progress and bitmap.
		if (this.line == line) {
			return;
		}
		this.highligtedTextWidth = -1;
		// set default width
		totalTextWidth = getPaint().measureText(line.getText());
		setWidth((int) totalTextWidth + ADD_MORE_SPACE_WIDTH);

		this.line = line;

		rect.setEmpty();
		getPaint().getTextBounds(this.line.getText(), 0, this.line.getText().length(),
				rect);

		float y = rect.height() - rect.bottom;
		// This shared text paint keeps this color only for a non-null gender other than MALE,
		// FEMALE or TOTAL. onDraw resets the paint to white on every draw.
		getPaint().setColor(Color.rgb(22, 40, 217));

		if (highligtedBitmap != null) {
			// Released before a new bitmap is built, since each line has its own width.
			highligtedBitmap.recycle();
			highligtedBitmap = null;
		}

		KaraokeLine.Gender currentGender = line.getGender();
		if (currentGender != null) {
			if (currentGender.equals(KaraokeLine.Gender.MALE)) {
				getPaint().setColor(Color.BLUE);
			} else if (currentGender.equals(KaraokeLine.Gender.FEMALE)) {
				getPaint().setColor(Color.RED);
			} else if (currentGender.equals(KaraokeLine.Gender.TOTAL)) {
				getPaint().setColor(Color.MAGENTA);
			}
			if (!lastGender.equals(currentGender)) {
				if (highlightListener != null) {
					highlightListener.OnChangeSinger(this, currentGender);
				}
				lastGender = currentGender;
			}
		} else {
			getPaint().setColor(Color.BLUE);
		}

		// White outline in the colored copy, the reverse of the black outline onDraw uses for the
		// unsung text.
		mTextPaintOutline.setColor(0xFFFFFFFF);
		float width = totalTextWidth + EXTRA_TEXT_WIDTH + 2;
		// Before layout the height is 0, so the text's own height is taken: onDraw draws from the
		// bitmap rect.height() + 6 high once the line is sung.
		highligtedBitmap = Bitmap.createBitmap((int) width, Math.max(getHeight(), rect.height()) + 8,
				Bitmap.Config.ARGB_8888);

		highligtedCanvas.setBitmap(highligtedBitmap);
		// Drawn at x 2 and baseline y + 4, the same offsets onDraw uses for LEFT, so the colored
		// copy lies exactly over the white text.
		highligtedCanvas.drawText(this.line.getText(), 2, y + 4, mTextPaintOutline);
		highligtedCanvas.drawText(this.line.getText(), 2, y + 4, getPaint());

		invalidate();
	}
}
