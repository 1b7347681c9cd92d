/*
 * A like button: tapping the icon while the network is available shows the liked image and plays a
 * pop animation. It also reports ACTION_LIKE to the listener. Without a network it reports
 * ACTION_LOGIN_REQUIRED and does nothing else. canLike is cleared when the animation starts, so
 * the icon ends on the pk_gou image unless setClickable(true) resets the flag first. setClickable
 * controls the icon's clickability, not the frame's, and restores the image that matches.
 */
package com.evletix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.util.NetworkUtil;

public class PlusOneAnimationView extends FrameLayout implements View.OnClickListener {

	private ImageView plusIcon;
	private TextView plusOneText;
	private TextView plusText;
	private Context context;
	private OnActionListener listener;
	private boolean canLike = true;
	public static final int ACTION_LIKE = 0;
	public static final int ACTION_LOGIN_REQUIRED = 1;


	public PlusOneAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.plusoneanimationlayout, this);
		plusOneText = (TextView) this.findViewById(R.id.plusone);
		plusText = (TextView) this.findViewById(R.id.plustv);
		plusIcon = (ImageView) this.findViewById(R.id.plusiv);
		plusIcon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// With no network the listener gets ACTION_LOGIN_REQUIRED, the icon is left unchanged and
		// no animation runs.
		if (!NetworkUtil.isNetworkAvailable(context)){
			if (listener != null) {
				listener.onAction(this,ACTION_LOGIN_REQUIRED);
			}
			return;
		}
		plusIcon.setImageResource(R.drawable.pk_zanle);
		// Both scales run at the same time over the set's 800 ms, about the icon's center. Their
		// effects multiply, so the icon grows from 0 to 1.5 times its size. It snaps back
		// afterwards because fillAfter is not set.
		AnimationSet animation = new AnimationSet(true);
		ScaleAnimation si = new ScaleAnimation(0, 1.5f, 0, 1.5f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		ScaleAnimation si2 = new ScaleAnimation(1.5f, 1f, 1.5f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.addAnimation(si);
		animation.addAnimation(si2);
		animation.setDuration(800);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				canLike = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// Normally false here because onAnimationStart cleared it, giving pk_gou. It is
				// only true if setClickable(true) ran during the animation.
				if (canLike) {

					plusIcon.setImageResource(R.drawable.pk_zan);
				} else {
					plusIcon.setImageResource(R.drawable.pk_gou);
				}
			}
		});
		plusIcon.startAnimation(animation);
		// The listener is told right away, not when the animation ends. Without a listener, only
		// an error log is written.
		if(listener==null){
			Log.e("devuser", "没注册clickcallback，无法回调");
		}else
		listener.onAction(this,ACTION_LIKE);
	}
	
	public void setOnActionListener(OnActionListener listener){
		this.listener=listener;
	}

	@Override
	public void setClickable(boolean c) {
		plusIcon.setClickable(c);
		// true makes the icon likeable again and restores pk_zan. false leaves the liked pk_zanle
		// image showing.
		if (c) {
			canLike = true;
			plusIcon.setImageResource(R.drawable.pk_zan);
		} else {
			plusIcon.setImageResource(R.drawable.pk_zanle);
		}
	}

	public void setTextBackground(int backgound) {
		// Takes a drawable or color resource id for the plus text's background.
		plusText.setBackgroundResource(backgound);

	}

	public void setIconResource(int icon){
		plusIcon.setImageResource(icon);
	}

	public interface OnActionListener{
		void onAction(View view,int actionCode);
	}
}
