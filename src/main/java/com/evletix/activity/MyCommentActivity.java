/*
 * Lets the user rate and comment on the app passed in the "softItem" intent extra. Submitting runs
 * MarketApi.addComment on a worker thread. On success, it builds an ItemCache describing the new
 * comment, places it in SoftCommentActivity.selectedComment, bumps the item's count and closes the
 * screen. The commit button's listener is removed while a submission is in flight and set again
 * afterwards.
 */
package com.evletix.activity;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.evletix.R;
import com.evletix.application.MyApp;
import com.evletix.util.AppUtils;
import com.evletix.util.DeviceInfo;
import com.evletix.util.MarketApi;
import com.evletix.util.ActivityStack;
import com.evletix.model.ItemCache;
import com.evletix.model.PersonInfo;
import com.evletix.model.SoftItem;

import java.util.Date;
import java.util.Map;

public class MyCommentActivity extends BaseSoftActivity {
	private Button backButton;
	EditText commentEdit;
	private Button commitButton;
	private RatingBar ratingBar;
	private ActivityStack activityTracker; 
	SoftItem softItem;
	String TAG="MyCommentActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		
		super.onCreate(savedInstanceState);
		this.activityTracker = ActivityStack.getInstance(this);
		activityTracker.register(TAG, this);
		this.context = this;
		this.setContentView(R.layout.my_comment_activity);
		// Read before initWaitDialog so the commit path has an item to submit; a missing extra
		// leaves softItem null.
		softItem= (SoftItem) getIntent().getParcelableExtra("softItem");
		this.initWaitDialog();
	}

	private void initWaitDialog() {
		backButton = (Button) this.findViewById(R.id.common_back);
		commentEdit=(EditText) this.findViewById(R.id.comment_edit);
		commitButton = (Button) this.findViewById(R.id.common_commit);
		ratingBar = (RatingBar) this.findViewById(R.id.comment_star);
		backButton.setOnClickListener(new CommentClickListener());
		commitButton.setOnClickListener(new CommentClickListener());
		ratingBar.setOnRatingBarChangeListener(new RatingChangeListener());
		// The star rating starts at 4. The change listener does nothing, so the rating is only
		// read at commit time.
		ratingBar.setRating(4);

		ColorStateList csl = getResources().getColorStateList(
				R.color.oncedown_text_selector);
		commitButton.setTextColor(csl);

	}

	private class RatingChangeListener implements
			RatingBar.OnRatingBarChangeListener {
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {

		}
	}

	private class CommentClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.common_back:
				MyCommentActivity.this.finish();
				break;

			case R.id.common_commit:
				// Empty or whitespace-only text is rejected before any network call is made.
				if (commentEdit.getText().toString().equals("")||commentEdit.getText().toString() == null||commentEdit.getText().toString().trim().equals("")) {
					AppUtils.showToast(MyCommentActivity.this, "评论内容不能为空");
				} else {
																			
									// Removing the listener blocks a second submit while the
									// request runs; every path below sets a new
									// CommentClickListener again.
									commitButton.setOnClickListener(null);
									new Thread(new Runnable() {

										public void run() {
											final Map<String, String> result = submitComment(
													commentEdit.getText()
													.toString().trim(),""+ratingBar.getRating());		
											 // submitComment returns null when addComment throws,
											 // so any exception is reported as a network problem,
											 // and the screen stays open for a retry.
											 if (result == null) {
													AppUtils.showToast(context, "网络不给力，请稍后再试！");
													commitButton
													.setOnClickListener(new CommentClickListener());
												} else {
													String ret = result.get("ret");
							                        String desc = result.get("desc");
													 // Only a ret of "1" counts as success; any other
													 // value shows desc, or a default failure message
													 // when desc is missing or empty.
													 if (ret != null && ret.equals("1")) {
								                        	ItemCache commentitem = new ItemCache();
								        				
								                        	PersonInfo info = PersonInfo.getInstance(context);
															// The comment's author is shown as the device model
															// when no user id is stored, and as the account
															// email otherwise.
															if (info.getUserId() == null) {
																DeviceInfo info2 = DeviceInfo
																		.initialize(context);
																commentitem.setDescription(info2.getModel());
															} else {
																commentitem.setDescription(info.getEmail());
															}
															commentitem.setTag(ratingBar.getRating()
																	+ "");
															
															commentitem.setRemark(commentEdit
																	.getText().toString().trim());
															
															commentitem.setNote(AppUtils
																	.formatDateMinute(new Date()));
															String str = softItem.getCommentCount();
							                        	    try {
							                        	      // The comment count is parsed as an integer and
							                        	      // increased by 1; if it is not a number, it is left
							                        	      // unchanged.
							                        	      int alert = Integer.parseInt(str);
							                        	      // For example, a count of "12" is stored as "13"
							                        	      // through setScreenshots.
							                        	      softItem.setScreenshots((alert+1)+"");        	      
							                        	    } catch (Exception e) {}
															SoftCommentActivity.selectedComment= commentitem;
															handler.post(new Runnable() {
																public void run() {											
																	AppUtils.uploadTaskAsync(context, "5",
																			"1", "", "");
																}
															});														
															MyApp.getInstance().networkReady = true;
															AppUtils.showToast(context, "发表成功");
							                        	}else{
							                        		if (desc == null || desc.equals("")) {
							                        			desc = "发表失败";
							                    			}
							                    			AppUtils.showToast(context, desc);
												        }
																												
													commitButton
													.setOnClickListener(new CommentClickListener());
													// After any non-null response, success or not, the
													// screen closes and removes itself from
													// ActivityStack; a null response keeps it open.
													MyCommentActivity.this.finish();		
													activityTracker.unregister(TAG);	                    			
												}	               	   								
											
										}
									}).start();
							
					
				}
				break;
			}
		}
	}	
	/**
	 * Calls MarketApi.addComment with the current softItem; any exception is printed and turned
	 * into a null result.
	 */
	public Map<String, String> submitComment(String remark,String rate){
		Map<String, String> result = null;
		try {
			result=  MarketApi.getInstance(context).addComment(context, softItem, remark, rate);
		} catch (Exception e) {
			e.printStackTrace();
		}									
		return result;
	}
	@Override
	public void initFragment() {
		
	}

}
