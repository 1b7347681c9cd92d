package com.evletix.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF resource in a loop.
 */
public class GifView extends View {

	/** How the image fills the view: COVER scales it to the view's size. */
	public enum GifImageType {
		COVER
	}

	private Movie movie;
	private GifImageType imageType = GifImageType.COVER;
	private long startTime;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImageType(GifImageType type) {
		imageType = type;
		invalidate();
	}

	/** Loads the GIF resource and starts playing it from its first frame. */
	public void setGifImage(int resId) {
		// The start time is reset here, so every new GIF plays from its first frame.
		movie = Movie.decodeStream(getResources().openRawResource(resId));
		startTime = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// There is nothing to draw until a GIF is set, and a zero-sized one cannot be scaled to
		// the view.
		if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
			return;
		}
		int duration = movie.duration();
		// The time since setGifImage is wrapped into one loop. For example, 2500 ms into a 1000 ms
		// GIF shows the frame at 500 ms. A still image (duration 0) stays at time 0.
		movie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0);
		canvas.save();
		if (imageType == GifImageType.COVER) {
			// Each axis is scaled on its own, so the aspect ratio is not kept. A 100x50 GIF in a
			// 300x300 view is scaled by 3 and by 6.
			canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		}
		movie.draw(canvas, 0, 0);
		canvas.restore();
		// Only an animated GIF asks for the next frame. A still image is redrawn only when
		// something else invalidates the view.
		if (duration > 0) {
			invalidate();
		}
	}
}
