/*
 * Holds the views of one software list row plus the item bound to it. It switches the row's
 * progress bar and action label to match a download state. Each show method sets mainProgress's
 * primary and secondary progress and the text of actionText, so both must be assigned before any
 * show call or handled message. downloadHandler reads status messages and checks they concern
 * currentItem. It stores the status on the item through setScore, then calls the matching show
 * method. The handler is built with Handler's no-argument constructor, which binds it to the
 * Looper of the thread creating the holder.
 */
package com.evletix.model;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.util.Logger;
import com.evletix.util.MarketApi;

import java.util.HashMap;

/**
 * @category 软件信息ViewHolder
 */
public class SoftViewHolder {
	/** 头icon */
	public ImageView iconView;
	/** 标题 */
	public TextView titleText;
	/** 语言 */
	public TextView languageText;
	/** 大小 */
	public TextView sizeText;
	/** 右侧向右箭头 */
	public ImageView arrowIcon;
	/** 状态icon */
	public ImageView statusIcon;

	/** 任务状态 */
	public AppItem currentTask;
	HashMap<String, AppItem> tasks;

	/** row one layout */
	public LinearLayout rowOne;
	/** row two layout */
	public LinearLayout rowTwo;
	/** row three layout */
	public LinearLayout rowThree;

	public TextView labelOne;
	public TextView labelTwo;
	public TextView labelThree;
	public TextView labelFour;
	public TextView labelFive;
	public TextView labelSix;
	
	public LinearLayout rowFour;
	public LinearLayout rowFive;
	public LinearLayout rowSix;

	public LinearLayout rowSeven;

	public SoftItem itemOne;
	public SoftItem itemTwo;
	public SoftItem itemThree;
	public SoftItem itemFour;

	public LinearLayout rowEight;

	public TextView subtitleText;

	/** 第一个icon */
	public ImageView badgeIcon1;
	/** 第二个icon */
	public ImageView badgeIcon2;
	/** 第三个icon */
	public ImageView badgeIcon3;
	/** 第四个icon */
	public ImageView badgeIcon4;

	public ProgressBar progressBar1;
	public ProgressBar progressBar2;
	public ProgressBar progressBar3;
	public ProgressBar progressBar4;

	public LinearLayout rowNine;
	public LinearLayout rowTen;

	public LinearLayout rowEleven;

	public TextView detailText1;
	public TextView detailText2;
	public TextView detailText3;
	public TextView detailText4;

	public TextView detailText5;
	public TextView detailText6;
	public TextView detailText7;
	public TextView detailText8;
	public TextView detailText9;

	public TextView detailText10;
	public TextView detailText11;
	public TextView detailText12;
	public TextView detailText13;
	public TextView detailText14;
	public TextView detailText15;
	public TextView detailText16;
	public TextView detailText17;
	public TextView detailText18;

	public LinearLayout footerRow1;
	public LinearLayout footerRow2;
	public LinearLayout footerRow3;
	public LinearLayout footerRow4;

	/** header layout */
	public RelativeLayout headerLayout;
	/** 整行 */
	public RelativeLayout itemBody;
	/** 展开的操作栏 */
	public LinearLayout optionsLayout;
	/** 摘要 */
	public TextView percentText;
	/** 第一条信息 */
	public TextView nameText;
	/** 第二条信息 */
	public TextView versionText;
	/** 第三条信息 */
	public TextView statusText;

	/**
	 * The item the row currently shows. downloadHandler ignores every message while it is null.
	 * showDownloadState and showOpen only pick their item-dependent label when it is set.
	 */
	public SoftItem currentItem;
	
	public RelativeLayout leftLayout;
	public RelativeLayout rightLayout;
	public FrameLayout overlayFrame;
	public ImageView overlayIcon;
	public ImageView thumbnail;
	public ImageView ratingIcon;
	public TextView infoText1;
	public TextView infoText2;
	public TextView infoText3;
	public TextView infoText4;

	public ProgressBar mainProgress;
	public TextView actionText;
	public TextView hintText;

	public Button actionButton;
	public RelativeLayout bottomLeft;
	public RelativeLayout bottomRight;

	public ImageView sideIcon1;
	public ImageView sideIcon2;
	public ImageView sideIcon3;
	public ImageView sideIcon4;

	/**
	 * A full primary bar with an empty secondary bar marks finished-style states. The resuming and
	 * retrying states instead show partial progress on the secondary bar.
	 */
	public void showInstalling() {
		mainProgress.setProgress(100);
		mainProgress.setSecondaryProgress(0);
		actionText.setText("安装中");
	}

	public void showUpdating() {

		mainProgress.setProgress(100);
		mainProgress.setSecondaryProgress(0);
		actionText.setText("更新");
	}

	/**
	 * The order matters. The appfrom label is chosen only when currentItem is set, and isReader
	 * then overrides it. So isReader true with appfrom "18" shows 阅读. With currentItem null and
	 * isReader false, the label keeps its previous text.
	 */
	public void showDownloadState(boolean isReader, String appfrom) {

		mainProgress.setProgress(100);
		mainProgress.setSecondaryProgress(0);
		if (this.currentItem != null) {
			if ("18".equals(appfrom)) {
				actionText.setText("更新");
			} else {
				actionText.setText("下载");
			}
		}
		if (isReader) {
			actionText.setText("阅读");
		}
	}

	public void showWaiting(int process) {
		mainProgress.setProgress(process);
		mainProgress.setSecondaryProgress(0);
		actionText.setText("等待");
	}

	public void showPaused(int process) {
		mainProgress.setProgress(process);
		mainProgress.setSecondaryProgress(0);
		actionText.setText("暂停");
	}

	/**
	 * Puts the progress on the secondary bar and zeroes the primary one. Example: process 40 gives
	 * primary 0, secondary 40, whereas showWaiting(40) and showPaused(40) put 40 on the primary
	 * bar.
	 */
	public void showResuming(int process) {

		mainProgress.setProgress(0);
		mainProgress.setSecondaryProgress(process);
		actionText.setText("继续");
	}

	public void showInstall() {

		mainProgress.setProgress(100);
		mainProgress.setSecondaryProgress(0);

		actionText.setText("安装");
	}

	/**
	 * Starts from 打开. With currentItem set, isReader switches the label to 阅读 and appfrom "18"
	 * then switches it to 更新. That is the reverse of showDownloadState's precedence: isReader true
	 * with "18" ends on 更新. downloadHandler always passes an empty appfrom, so from there only
	 * isReader changes the label.
	 */
	public void showOpen(boolean isReader, String appfrom) {

		mainProgress.setProgress(100);
		mainProgress.setSecondaryProgress(0);
		actionText.setText("打开");
		if (this.currentItem != null) {

			if (isReader) {
				actionText.setText("阅读");
			}
			if ("18".equals(appfrom)) {
				actionText.setText("更新");
			}

		}
	}

	public void showRetrying(int process) {

		mainProgress.setProgress(0);
		mainProgress.setSecondaryProgress(process);
		actionText.setText("重试");
	}

	public void showFailed() {

		mainProgress.setProgress(0);
		mainProgress.setSecondaryProgress(0);
		actionText.setText("失败");
	}


	/**
	 * Reads the bundle keys softId, status and process. process is an Integer unboxed into the int
	 * parameters of showWaiting, showPaused, showRetrying and showResuming. Messages whose status
	 * reaches those methods must carry a non-null process.
	 */
	public Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// Despite the variable's name, this holds the softId value. It is matched against the
			// item's version, its channel, or both joined.
			String version = (String) msg.getData().get("softId");
			String downStatuss = (String) msg.getData().get("status");

			boolean isReader = false;
			Integer process = (Integer) msg.getData().get("process");

			if (downStatuss != null
					&& SoftViewHolder.this.currentItem != null) {
				// The row counts as a reader entry when getIconUrlLarge returns "11" or "21". That
				// flag only changes the label chosen by showOpen and showDownloadState.
				if (SoftViewHolder.this.currentItem.getIconUrlLarge() != null) {
					String appfrom = SoftViewHolder.this.currentItem
							.getIconUrlLarge();
					if (appfrom.equals("11") || appfrom.equals("21")) {
						isReader = true;
					}
				}


				// Example: version "2.1" and channel "abc" match a softId of "2.1", "abc" or
				// "2.1abc". getVersion and getChannel must be non-null, since equals is called on
				// them.
				if (SoftViewHolder.this.currentItem.getVersion().equals(version)
						|| SoftViewHolder.this.currentItem.getChannel().equals(
								version)
						|| (SoftViewHolder.this.currentItem.getVersion() + SoftViewHolder.this.currentItem
								.getChannel()).equals(version)) {
					Logger.logDebug("downStatuss" + downStatuss);
					// Messages whose what is not MarketApi.MODE_FIRST are dropped even when the
					// softId matches.
					if (msg.what == MarketApi.MODE_FIRST) {
						// Each known status string is stored on the item with setScore before the
						// view updates, e.g. "2" stores "2" and shows 等待. Any other string, such
						// as "8", stores "0" and falls back to showDownloadState.
						if ("2".equals(downStatuss)) {
							SoftViewHolder.this.currentItem.setScore("2");
							showWaiting(process);
						} else if ("3".equals(downStatuss)) {
							SoftViewHolder.this.currentItem.setScore("3");
							showPaused(process);
						} else if ("1".equals(downStatuss)) {

							SoftViewHolder.this.currentItem.setScore("1");
							showRetrying(process);
						} else if ("5".equals(downStatuss)) {

							SoftViewHolder.this.currentItem.setScore("5");
							showInstall();

						} else if ("6".equals(downStatuss)) {

							SoftViewHolder.this.currentItem.setScore("6");
							showOpen(isReader, "");

						} else if ("7".equals(downStatuss)) {
							SoftViewHolder.this.currentItem.setScore("7");
							showFailed();

						} else if ("4".equals(downStatuss)) {

							SoftViewHolder.this.currentItem.setScore("4");
							showResuming(process);
						} else if ("10".equals(downStatuss)) {

							SoftViewHolder.this.currentItem.setScore("10");
							showInstalling();
						} else if ("9".equals(downStatuss)) {

							SoftViewHolder.this.currentItem.setScore("9");
							showUpdating();
						} else {

							SoftViewHolder.this.currentItem.setScore("0");
							showDownloadState(isReader, "");
						}
					}
				}
			}
		}
	};


}
