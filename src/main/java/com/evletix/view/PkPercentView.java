/*
 * Shows a percentage as a label plus one of three clipped bar images. setPercent writes the label,
 * raises it in proportion to the value and clips the active bar. setPositive chooses between the
 * positive and negative bars. setFinished switches to the complete bar, and nothing here clears
 * finished again. Each bar's drawable must be a ClipDrawable, and the label's parent must use
 * RelativeLayout parameters.
 */
package com.evletix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;

@SuppressLint("ResourceAsColor")
public class PkPercentView extends FrameLayout {

	private ImageView positiveBar;
	private ImageView negativeBar;
	private ImageView completeBar;
	private TextView percentText;
	private Context context;
	private boolean positive = false;
	private boolean finished = false;

	public PkPercentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.pkprocess, this);
		percentText = (TextView) this.findViewById(R.id.percentTv);
		percentText.setTextColor(getResources().getColor(R.color.black));
		positiveBar = (ImageView) this.findViewById(R.id.percentIv);
		negativeBar = (ImageView) this.findViewById(R.id.percentIv_blue);
		completeBar = (ImageView) this.findViewById(R.id.percentIv_yellow);
	}

	public void setPercent(int percent) {

		percentText.setText(percent + "%");
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) percentText
				.getLayoutParams();
		// The label rises 0.5 dp per percent plus 2 pixels. Example: percent 60 at density 2
		// converts 30 dp to 60 px, giving a bottom margin of 62.
		layoutParams.setMargins(0, 0, 0, dpToPx(context, ((float) 50 / 100)
				* percent) + 2);
		percentText.setLayoutParams(layoutParams);
		// finished takes precedence over positive when choosing the bar. setFinished shows the
		// complete bar and hides the others.
		ImageView image = finished ? completeBar : positive ? positiveBar
				: negativeBar;
		ClipDrawable clip = (ClipDrawable) (image.getDrawable());
		// ClipDrawable levels run from 0 to 10000, so percent 60 becomes level 6000 and shows 60
		// percent of the bar.
		clip.setLevel(percent * 100);
	}

	public void setFinished() {

		this.finished = true;
		positiveBar.setVisibility(View.GONE);
		negativeBar.setVisibility(View.GONE);
		completeBar.setVisibility(View.VISIBLE);
	}

	public void setPositive(boolean positive) {

		this.positive = positive;
		positiveBar.setVisibility(positive ? View.VISIBLE : View.GONE);
		negativeBar.setVisibility(positive ? View.GONE : View.VISIBLE);
		completeBar.setVisibility(View.GONE);
	}

	public void setPercentColor(int color) {

		// Takes a color resource id, not a color value, and resolves it through the resources.
		percentText.setTextColor(getResources().getColor(color));
	}

	public static int dpToPx(Context context, float dp) {

		// Adding 0.5 before truncating rounds to the nearest pixel. Example: density 1.5 and 3 dp
		// give 4.5 + 0.5, which is 5.
		return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
	}

	public static int pxToDp(Context context, float dp) {

		// Divides the given pixel value by density and rounds. Example: 5 at density 1.5 gives
		// 3.33 + 0.5, truncated to 3.
		return (int) (dp / context.getResources().getDisplayMetrics().density + 0.5f);
	}

}
