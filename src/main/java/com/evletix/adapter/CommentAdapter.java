/*
 * Drives a ListView of comments on one app item and handles like, dislike and reply actions on
 * each of them. getView reuses row views through a CommentHolder tag, and bindComment fills each
 * row from an ItemCache: description is the user, note the time, remark the text, label the likes,
 * extra the dislikes, path the reply count, and color/type the vote flags. Each vote, reply-list
 * load or reply submit runs its network call on MyApp's executor and posts UI updates back through
 * MyApp.mainHandler. The listeners change the shared ItemCache objects and then call
 * notifyDataSetChanged so that rows are redrawn from the new values.
 */
package com.evletix.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.R;
import com.evletix.activity.BaseSoftActivity;
import com.evletix.activity.LoginActivity;
import com.evletix.application.MyApp;
import com.evletix.model.ItemCache;
import com.evletix.model.PersonInfo;
import com.evletix.model.SoftItem;
import com.evletix.util.AppUtils;
import com.evletix.util.MarketApi;
import com.evletix.util.NetworkUtil;
import com.evletix.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Data flows one way: the list in comments is the single source for rows, and every change made by
 * a listener is written into an ItemCache from that list before the adapter is notified.
 */
public class CommentAdapter extends SoftBaseAdapter {

	private Context adapterContext;
	private List<ItemCache> comments;
	private ListView commentListView;
	/**
	 * Shared by every listener and overwritten on each click with the user loaded from
	 * preferences; it is only read right after that load.
	 */
	private PersonInfo currentUser;
	SoftItem softItem;
	private String softId;
	String voteNone = "0"; // 不投票
	String voteGood = "1"; // 赞一个
	String voteBad = "2"; // 踩一个
	/**
	 * Every listener built with voteDone also gets canVote false, so this value only selects the
	 * "already voted" toast and is never sent to the server.
	 */
	String voteDone = "3"; // 已经投过票了，不能再发起投票，确保只能投一票
	View headerView;

	/**
	 * The list is kept by reference, so changes made by addEntries and insertComment are seen by
	 * the caller that passed it in, and the reverse is also true.
	 */
	public CommentAdapter(Context context, List<ItemCache> comments,
			ListView listView, SoftItem softItem, String softId) {
		this.adapterContext = context;
		this.comments = comments;
		this.commentListView = listView;
		this.softItem = softItem;
		this.softId = softId;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	public void setComments(List<ItemCache> comments) {
		this.comments = comments;
	}

	@Override
	public Object getItem(int position) {
		return getComment(position);
	}

	/**
	 * Returns null for positions at or past the end so getItem does not throw there; a negative
	 * position still throws from List.get.
	 */
	public ItemCache getComment(int position) {
		if (position >= comments.size()) {
			return null;
		}
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Turns a stored count into an int, with null or "" counted as 0, so "7" gives 7. Any other
	 * non-numeric text throws NumberFormatException from Integer.parseInt.
	 */
	private static int parseCount(Object value) {
		if (value == null || "".equals(value)) {
			return 0;
		}
		return Integer.parseInt(String.valueOf(value));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row gets a new holder, which bindViews stores as the view tag. A recycled row
		// reads that same tag back, so both branches bind through one holder.
		if (convertView == null) {

			convertView = View.inflate(adapterContext, R.layout.soft_info_comment_item_layout, null);

			final CommentHolder holder = new CommentHolder();

			bindViews(holder, convertView);

			bindComment(getComment(position), holder, position);
		} else {

			CommentHolder holder = (CommentHolder) convertView.getTag();
			bindComment(getComment(position), holder, position);
		}
		return convertView;
	}

	/**
	 * Every recycled row gets new text, new icons and new click listeners here, so nothing from
	 * the item the row showed before is left behind.
	 */
	public void bindComment(ItemCache comment, final CommentHolder holder, int position) {
		// 评论用户
		holder.usernameView.setText(comment.getDescription());
		// 评论时间
		holder.timeView.setText(comment.getNote());
		// 评论内容
		holder.contentView.setText(comment.getRemark());
		// 赞的个数
		if (comment.getLabel() != null && !"".equals(comment.getLabel())) {
			holder.goodButton.setText(comment.getLabel());
		} else {
			holder.goodButton.setText("0");
		}
		// 踩的个数
		if (comment.getExtra() != null && !"".equals(comment.getExtra())) {
			holder.badButton.setText(comment.getExtra());
		} else {
			holder.badButton.setText("0");
		}
		// 评论个数
		if (comment.getPath() != null && !"".equals(comment.getPath())) {
			holder.talkButton.setText(comment.getPath());
		} else {
			holder.talkButton.setText("0");
		}
		// Both icons are reset to the unselected drawables first because rows are recycled. The
		// branches below replace one of them only when this comment is already voted on.
		Drawable goodIcon = adapterContext.getResources().getDrawable(R.drawable.ic_good_f);
		goodIcon.setBounds(0, 0, goodIcon.getMinimumWidth(), goodIcon.getMinimumHeight());
		holder.goodButton.setCompoundDrawables(goodIcon, null, null, null);
		Drawable badIcon = adapterContext.getResources().getDrawable(R.drawable.ic_bad_f);
		badIcon.setBounds(0, 0, badIcon.getMinimumWidth(), badIcon.getMinimumHeight());
		holder.badButton.setCompoundDrawables(badIcon, null, null, null);
		// color "1" means the user liked the comment and type "1" means they disliked it. "0"/"0"
		// allows voting. "1"/"0" and "0"/"1" lock both buttons with voteDone. Any other pair, such
		// as "1"/"1", or a null flag gives listeners with canVote false, which show the generic
		// error toast when tapped.
		if (comment.getColor() != null && comment.getType() != null) {
			if ("0".equals(comment.getColor())
					&& "0".equals(comment.getType())) {
				holder.goodButton.setOnClickListener(new VoteListener(comment, voteGood, true,holder.goodButton,holder.badButton));
				holder.badButton.setOnClickListener(new VoteListener(comment, voteBad, true,holder.badButton,holder.goodButton));
			} else if ("1".equals(comment.getColor())
					&& "0".equals(comment.getType())) {
				holder.goodButton.setOnClickListener(new VoteListener(comment, voteDone, false,holder.goodButton,holder.badButton));
				holder.badButton.setOnClickListener(new VoteListener(comment, voteDone, false,holder.badButton,holder.goodButton));
				Drawable drawable = adapterContext.getResources().getDrawable(R.drawable.ic_good_t);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.goodButton.setCompoundDrawables(drawable, null, null, null);
				Drawable drawable2 = adapterContext.getResources().getDrawable(R.drawable.ic_bad_f);
				drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
				holder.badButton.setCompoundDrawables(drawable2, null, null, null);
			} else if ("0".equals(comment.getColor())&& "1".equals(comment.getType())) {
				holder.goodButton.setOnClickListener(new VoteListener(comment, voteDone, false,holder.goodButton,holder.badButton));
				holder.badButton.setOnClickListener(new VoteListener(comment, voteDone, false,holder.badButton,holder.goodButton));
				Drawable drawable = adapterContext.getResources().getDrawable(R.drawable.ic_good_f);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.goodButton.setCompoundDrawables(drawable, null, null, null);
				Drawable drawable2 = adapterContext.getResources().getDrawable(R.drawable.ic_bad_t);
				drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
				holder.badButton.setCompoundDrawables(drawable2, null, null, null);
			} else {
				holder.goodButton.setOnClickListener(new VoteListener(comment, voteGood, false,holder.goodButton,holder.badButton));
				holder.badButton.setOnClickListener(new VoteListener(comment, voteBad, false,holder.badButton,holder.goodButton));
			}
		} else {
				// Same outcome as the else branch above: a tap only shows the generic error toast.
				holder.goodButton.setOnClickListener(new VoteListener(comment, voteGood, false,holder.goodButton,holder.badButton));
				holder.badButton.setOnClickListener(new VoteListener(comment, voteBad, false,holder.badButton,holder.goodButton));
		}
		// 评论监听
		holder.talkButton.setOnClickListener(new CommentTalkListener(comment, voteNone,holder.talkButton,holder.goodButton,holder.badButton));
	}

	/**
	 * Must run before bindComment on a new row, because it fills the holder and sets it as the tag
	 * that later getView calls read back.
	 */
	void bindViews(CommentHolder holder, View convertView) {
		holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.ll_comment);
		holder.usernameView = (TextView) convertView.findViewById(R.id.tv_comment_username1);
		holder.timeView = (TextView) convertView.findViewById(R.id.tv_comment_time1);
		holder.contentView = (TextView) convertView.findViewById(R.id.tv_comment_context1);
		holder.goodButton = (Button) convertView.findViewById(R.id.ibtn_good);
		holder.badButton = (Button) convertView.findViewById(R.id.ibtn_bad);
		holder.talkButton = (Button) convertView.findViewById(R.id.ibtn_talk);
		convertView.setTag(holder);
	}

	/**
	 * Caches the row's child views so a recycled row skips repeated findViewById lookups.
	 */
	class CommentHolder {
		public TextView usernameView;
		public TextView timeView;
		public TextView contentView;
		public LinearLayout commentLayout;
		public Button goodButton;
		public Button badButton;
		public Button talkButton;
	}

	// 加入评论
	@Override
	public synchronized boolean addEntries(List<ItemCache> data) {
		// Appends only items the list does not already contain, using equals through contains. A
		// duplicate inside data is also skipped once its first copy is added. The adapter is
		// notified only if something was added, and the return value says whether it was.
		boolean newItems = false;

		// 将新增评论加入到评论列表中
		for (int i = 0; i < data.size(); i++) {
			if (comments.contains(data.get(i))) {
				continue;
			}
			comments.add(data.get(i));
			newItems = true;
		}
		if (newItems) {
			notifyDataSetChanged();
		}
		return newItems;
	}

	/**
	 * Index must be between 0 and the list size, as List.add(int, E) requires, or it throws
	 * IndexOutOfBoundsException. An item already in the list is ignored and returns false with no
	 * notify.
	 */
	public synchronized boolean insertComment(int index, ItemCache comment) {

		boolean updated = false;
		if (!comments.contains(comment)) {
			comments.add(index, comment);
			updated = true;
		}
		if (updated) {
			notifyDataSetChanged();
		}
		return updated;
	}

	public List<ItemCache> getComments() {
		return comments;
	}

	@Override
	public void setItems(List items) {
		// Replaces the backing list without notifying; the caller must call notifyDataSetChanged
		// to refresh rows.
		comments = (List<ItemCache>) items;
	}

	/**
	 * 
	 * @param comment
	 * 			      表示被评论或投票的条目
	 * @param replyid
	 * 			      表示评论的内容，投票时为 null
	 * @param voteType
	 * 			      表示操作类型
	 * @return 服务器返回的结果
	 */
	public HashMap<String, String> postComment(ItemCache comment,
			String replyid,String voteType) {

		// Every caller in this file runs it on an executor thread. They read the "ret" and "desc"
		// keys of the returned map, where "ret" equal to "1" means success.
		return MarketApi
				.getInstance(adapterContext).addComment(adapterContext, comment, replyid,voteType,softItem);
	}

	/**
	 * 执行投票的监听
	 *
	 */
	private class VoteListener implements View.OnClickListener {

		/**
		 * One listener per button and per state. Fields are swapped by creating new listeners
		 * rather than by changing this one.
		 */
		String voteType;
		private ItemCache comment;
		HashMap<String, String> result;
		String retCode;
		String retDesc;
		boolean voted = false;
		boolean canVote;
		Button goodButton;
		Button badButton;
		/**
		 * goodButton is the button this listener is attached to and badButton is the other one;
		 * the bad-vote callers pass them in swapped order, so the names follow that order.
		 */
		public VoteListener(ItemCache comment, String vType, boolean canVote,Button goodButton,Button badButton) {
			this.comment = comment;
			this.voteType = vType;
			this.canVote = canVote;
			this.goodButton = goodButton;
			this.badButton = badButton;
		}

		@Override
		public void onClick(View v) {
			// All checks and the request run off the main thread; only the result handling is
			// posted back to it.
			MyApp.getInstance().executor.execute(new Runnable() {
				@Override
				public void run() {
					// 只能投票一次
					if(!canVote){
						// canVote false ends the click here. voteDone shows "already voted" and
						// any other type shows the generic error.
						if(voteDone.equals(voteType)){
							AppUtils.showToast(MyApp.getInstance(), "您已经参与过了，不能重复参与");
						}else{
							AppUtils.showToast(MyApp.getInstance(), "操作异常");
						}
						return;
					}
					// 当前无网络
					if (!NetworkUtil.isNetworkAvailable(adapterContext)) {
						AppUtils.showToast(adapterContext, "暂无网络");
						return;
					}
					// 未登录用户
					currentUser = PreferenceHelper.getInstance(MyApp.getInstance())
							.loadUser(MyApp.getInstance());
					// A missing user or an empty user id counts as logged out, and the login
					// screen is opened instead of voting.
					if (currentUser == null
							|| currentUser.getUserId() == null
							|| "".equals(currentUser.getUserId())) {
						AppUtils.showToast(adapterContext, "请先进行登录");
						Intent intent = new Intent(adapterContext, LoginActivity.class);
						adapterContext.startActivity(intent);
						return;
					}

					// Both buttons are switched to locked listeners before the request, so taps
					// made while it runs only show the "already voted" toast.
					goodButton.setOnClickListener(new VoteListener(
							comment, voteDone, false,goodButton,badButton));
					badButton.setOnClickListener(new VoteListener(
							comment, voteDone, false,badButton,goodButton));
					// 提交投票
					result = postComment(comment, null,voteType);

					// The result is read on the main thread because it updates button text, icons
					// and listeners.
					MyApp.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// A null or empty map counts as failure, and so does any "ret" value
							// other than "1".
							if (result != null && result.size() > 0) {
								retCode = result.get("ret");
								retDesc = result.get("desc");

								if(result.get("ret").equals("1")){
									if (retDesc != null
											&& !"".equals(retDesc)) {
										AppUtils.showToast(MyApp.getInstance(),
												retDesc);
									} else {
										AppUtils.showToast(MyApp.getInstance(),
												"操作成功");
									}
									
									// Marks the vote as accepted so the listener restore below
									// ends in the locked voteDone state.
									voted = true;
									// 投票成功
									if (voteGood.equals(voteType)) {
										// This assumes the label holds a decimal count, for
										// example "4" becomes "5". bindComment shows "0" for a
										// null or empty label but never writes it back, so
										// parseCount here treats such a value as 0.
										int gNum = parseCount(comment.getLabel()) + 1;
										comment.setLabel(gNum+"");
										goodButton.setText(gNum+"");
										comment.setColor("1");
										Drawable drawable = adapterContext.getResources().getDrawable(R.drawable.ic_good_t);
										drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
										goodButton.setCompoundDrawables(drawable, null, null, null);
										Drawable drawable2 = adapterContext.getResources().getDrawable(R.drawable.ic_bad_f);
										drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
										badButton.setCompoundDrawables(drawable2, null, null, null);
									} else {
										// Bad-vote branch: goodButton here is the clicked dislike
										// button, so it gets the new dislike count and the
										// selected dislike icon. The other button gets the
										// unselected like icon. For example, extra "2" becomes
										// "3", and type "1" locks the comment on its next bind.
										int bNum = parseCount(comment.getExtra()) + 1;
										comment.setExtra(bNum+"");
										goodButton.setText(bNum+"");
										comment.setType("1");
										Drawable drawable = adapterContext.getResources().getDrawable(R.drawable.ic_bad_t);
										drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
										goodButton.setCompoundDrawables(drawable, null, null, null);
										Drawable drawable2 = adapterContext.getResources().getDrawable(R.drawable.ic_good_f);
										drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
										badButton.setCompoundDrawables(drawable2, null, null, null);
									}

								} else {
									if (retDesc != null
											&& !"".equals(retDesc)) {
										AppUtils.showToast(MyApp.getInstance(),
												retDesc);
									} else {
										AppUtils.showToast(MyApp.getInstance(),
												"操作失败");
									}
								}
								
							} else {
								AppUtils.showToast(MyApp.getInstance(), "操作失败");
							}
							// Restores the listeners from before the tap: the clicked button keeps
							// its vote type and the other button gets the opposite type, both with
							// the same canVote, so a failed vote can be retried.
							goodButton.setOnClickListener(new VoteListener(
									comment, voteType, canVote,goodButton,badButton));
							if(voteGood.equals(voteType)){
								badButton.setOnClickListener(new VoteListener(comment, voteBad, canVote,badButton,goodButton));
							}else{
								badButton.setOnClickListener(new VoteListener(comment, voteGood, canVote,badButton,goodButton));
							}
							// After a success the restored listeners are replaced again with
							// locked ones, and voted is cleared for any later use of this
							// listener.
							if (voted) {
								goodButton.setOnClickListener(new VoteListener(
										comment, voteDone, false,goodButton,badButton));
								badButton.setOnClickListener(new VoteListener(
										comment, voteDone, false,badButton,goodButton));
								voted = false;
							}
						}
					});
				}
			});
		}
	}


	/**
	 * 查看楼中楼评论的监听
	 * 
	 *
	 */
	private class CommentTalkListener extends BaseSoftActivity implements
			View.OnClickListener {
		/**
		 * Always 0 here, so the dialog loads only the first page of replies.
		 */
		int page = 0;
		private ItemCache comment;
		String extra;
		Button talkButton;
		Button goodButton;
		Button badButton;
		/**
		 * extra is passed to CommentSubmitListener and sent as the operation type of a reply.
		 */
		public CommentTalkListener(ItemCache comment, String extra, Button talkButton, Button goodButton, Button badButton) {
			this.comment = comment;
			this.extra = extra;
			this.talkButton = talkButton;
			this.goodButton = goodButton;
			this.badButton = badButton;
		}

		@Override
		public void onClick(View v) {
			
			// Network and login are checked on the executor thread before the reply list is
			// fetched there.
			MyApp.getInstance().executor.execute(new Runnable() {
				@Override
				public void run() {
					// 当前无网络
					if (!NetworkUtil.isNetworkAvailable(adapterContext)) {
						AppUtils.showToast(adapterContext, "暂无网络");
						return;
					}

					// 未登录用户
					currentUser = PreferenceHelper.getInstance(MyApp.getInstance())
							.loadUser(MyApp.getInstance());
					if (currentUser == null
							|| currentUser.getUserId() == null
							|| "".equals(currentUser.getUserId())) {
						AppUtils.showToast(adapterContext, "请先进行登录");
						Intent intent = new Intent(adapterContext, LoginActivity.class);
						adapterContext.startActivity(intent);
						return;
					}
					// Taps are ignored while the replies load and the dialog is built; the
					// listener is set again once the dialog is shown.
					talkButton.setOnClickListener(null);
					// 异步从服务器获取楼中楼评论
					listData2 = getListData(page);
					
					MyApp.mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Built on the main thread from the list fetched above. The header
							// repeats the comment's user, time, text and vote counts.
							Dialog dialog = new Dialog(adapterContext, R.style.my_dialog);
							dialog.setOnKeyListener(keyListener);
							
							LayoutInflater inflater = LayoutInflater.from(adapterContext);
							View myView = inflater.inflate(R.layout.commenttalk_layout, null);
							dialog.setContentView(myView);
							
							TextView usernameView = (TextView) myView.findViewById(R.id.tv_comment_username1);
							TextView timeView = (TextView) myView.findViewById(R.id.tv_comment_time1);
							TextView contentView = (TextView) myView.findViewById(R.id.tv_comment_context1);
							Button goodView = (Button) myView.findViewById(R.id.ibtn_good);
							Button badView = (Button) myView.findViewById(R.id.ibtn_bad);
							EditText input = (EditText) myView.findViewById(R.id.et_input_content);
							Button submitButton  = (Button) myView.findViewById(R.id.btn_commit);
							ListView listView = (ListView) myView.findViewById(R.id.new_lv);
							TextView nodata = (TextView)myView.findViewById(R.id.tv_nodata);
							
							// 评论用户
							usernameView.setText(comment.getDescription());
							// 评论时间
							timeView.setText(comment.getNote());
							// 评论内容
							contentView.setText(comment.getRemark());
							// 赞的个数
							if (comment.getLabel() != null && !"".equals(comment.getLabel())) {
								goodView.setText(comment.getLabel());
							} else {
								goodView.setText("0");
							}
							// 踩的个数
							if (comment.getExtra() != null && !"".equals(comment.getExtra())) {
								badView.setText(comment.getExtra());
							} else {
								badView.setText("0");
							}
							// 评论赞踩一次监听
							if (comment.getColor() != null && comment.getType() != null) {
								// Uses the same color/type rules as bindComment. These vote
								// listeners change the same ItemCache object, so the list row
								// shows the new values once the adapter is notified.
								if ("0".equals(comment.getColor())
										&& "0".equals(comment.getType())) {
									goodView.setOnClickListener(new VoteListener(comment, voteGood, true,goodView,badView));
									badView.setOnClickListener(new VoteListener(comment, voteBad, true,badView,goodView));
								} else if ("1".equals(comment.getColor())
										&& "0".equals(comment.getType())) {
									goodView.setOnClickListener(new VoteListener(comment, voteDone, false,goodView,badView));
									badView.setOnClickListener(new VoteListener(comment, voteDone, false,badView,goodView));
									Drawable drawable = adapterContext.getResources().getDrawable(R.drawable.ic_good_t);
									drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
									goodView.setCompoundDrawables(drawable, null, null, null);
									Drawable drawable2 = adapterContext.getResources().getDrawable(R.drawable.ic_bad_f);
									drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
									badView.setCompoundDrawables(drawable2, null, null, null);
								} else if ("0".equals(comment.getColor())
										&& "1".equals(comment.getType())) {
									goodView.setOnClickListener(new VoteListener(comment, voteDone, false,goodView,badView));
									badView.setOnClickListener(new VoteListener(comment, voteDone, false,badView,goodView));
									Drawable drawable = adapterContext.getResources().getDrawable(R.drawable.ic_good_f);
									drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
									goodView.setCompoundDrawables(drawable, null, null, null);
									Drawable drawable2 = adapterContext.getResources().getDrawable(R.drawable.ic_bad_t);
									drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
									badView.setCompoundDrawables(drawable2, null, null, null);
								} else {
									goodView.setOnClickListener(new VoteListener(comment, voteGood, false,goodView,badView));
									badView.setOnClickListener(new VoteListener(comment, voteBad, false,badView,goodView));
								}
							} else {
									goodView.setOnClickListener(new VoteListener(comment, voteGood, false,goodView,badView));
									badView.setOnClickListener(new VoteListener(comment, voteBad, false,badView,goodView));
							}
							// The dialog is passed in so a successful reply can close it.
							submitButton.setOnClickListener(new CommentSubmitListener(comment, extra, input,submitButton,dialog));
							
							// 评论列表
							if (listData2 != null && listData2.size() != 0) {
								// A non-empty reply list gets its own adapter, a footer and a
								// ScrollLoader. An empty list, including the empty one getListData
								// returns after an error, shows the no-data text.
								listView.setVisibility(View.VISIBLE);
								CommentListAdapter adapter = 
										new CommentListAdapter(adapterContext,listData2,listView);
								listView.addFooterView(initFooterView(MyApp.getInstance()));
								listView.setAdapter(adapter);
								listView.setOnScrollListener(new ScrollLoader(
										adapter));
							} else{
								nodata.setVisibility(View.VISIBLE);
								listView.setVisibility(View.GONE);
							}
							((RelativeLayout)myView.findViewById(R.id.close_rl)).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// The adapter is notified when the dialog closes so the row
									// shows vote changes made inside the dialog.
									dialog.cancel();
									CommentAdapter.this.notifyDataSetChanged();
								}
							});
							
							// Pins the dialog to the bottom of the screen and lets it close on a
							// touch outside.
							dialog.setCanceledOnTouchOutside(true);
							Window window = dialog.getWindow();
							window.setGravity(Gravity.BOTTOM);
							
							
							// Casting adapterContext to Activity means this adapter must be
							// created with an Activity context, or a ClassCastException is thrown
							// here.
							DisplayMetrics dm=new DisplayMetrics();
					        ((Activity) adapterContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
							 float density = dm.density;
							 int heightPx = dm.heightPixels;
					        
							window.setWindowAnimations(R.style.dialogstyle); // 添加动画
							WindowManager.LayoutParams wl = window.getAttributes();
							
							dialog.show();
							
				        
				        
				        // Makes the dialog window fill the screen in both directions; this is
				        // applied after show.
				        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							
							// Sets a fresh listener on the talk button so the comment's replies
							// can be opened again.
							talkButton.setOnClickListener(new CommentTalkListener(comment, voteNone,talkButton,goodButton,badButton));
						}
					});
				}
			});
			
			
		}
		
		/**
		 * Notifies the adapter on every key event and returns false, so the dialog still handles
		 * the key as usual, for example closing on back.
		 */
		DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				CommentAdapter.this.notifyDataSetChanged();
				return false;
			}
		};
		@Override
		public void initFragment() {
		}

		private List<ItemCache> listData2;
		/**
		 * Fetches one page of replies using page and 26 for this comment. Any exception gives an
		 * empty list, so callers never get null from this path.
		 */
		@Override
		public List<ItemCache> getListData(int page) {
			List<ItemCache> list;
			try {
				list = MarketApi.getInstance(adapterContext).getCommentReplies(
						adapterContext, comment, page,
						 26,softItem);
			} catch (Exception e) {
				list = new ArrayList<ItemCache>();
			}
			return list;
		}
	}

	/**
	 * 执行提交评论的监听
	 * 
	 */
	private class CommentSubmitListener implements View.OnClickListener {

		/**
		 * success is set on the main thread when a reply is accepted and is read on the executor
		 * thread after the request.
		 */
		EditText input;
		String extra;
		private ItemCache comment;
		HashMap<String, String> result;
		String retCode;
		String retDesc;
		boolean success = false;
		String label;
		Button submitButton;
		Dialog dialog;
		/**
		 * dialog is the reply dialog that this listener closes after a successful submit.
		 */
		public CommentSubmitListener(ItemCache comment, String extra,
				EditText input, Button submitButton, Dialog dialog) {
			this.comment = comment;
			this.extra = extra;
			this.input = input;
			this.submitButton = submitButton;
			this.dialog = dialog;
		}

		@Override
		public void onClick(final View v) {
			MyApp.getInstance().executor.execute(new Runnable() {
				@Override
				public void run() {
					// 当前无网络
					if (!NetworkUtil.isNetworkAvailable(adapterContext)) {
						AppUtils.showToast(adapterContext, "暂无网络");
						return;
					}

					// 获取评论的内容
					String content = String.valueOf(input.getText());
					// Rejects text that is empty or only whitespace before any request is made.
					if (input.getText().toString().equals("") || input.getText().toString() == null
						    || "".equals(input.getText().toString().trim())) {
						AppUtils.showToast(adapterContext, "评论内容不能为空");
						return;
					}
					// Allows at most 120 characters, so a 121-character reply is refused.
					if (input.getText().length() > 120) {
						AppUtils.showToast(adapterContext, "评论内容不能过长");
						return;
					}
						
					// Clears the listener so repeated taps cannot send the same reply twice while
					// the request runs.
					submitButton.setOnClickListener(null);
					result = postComment(comment, content,extra);

					// The result is handled on the main thread only when the map is non-empty; a
					// null or empty result shows the failure toast directly from this thread.
					if (result != null && result.size() > 0) {
						retCode = result.get("ret");
						retDesc = result.get("desc");

						// 回到主UI线程更新评论列表
						MyApp.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// On "ret" "1" the reply count in path goes up by one, for example
								// "3" becomes "4" or an empty path becomes "1". Then the dialog
								// closes and the row redraws its talk button count.
								if(result.get("ret").equals("1")){
									success = true;
									if (retDesc != null
											&& !"".equals(retDesc)) {
										AppUtils.showToast(MyApp.getInstance(),
												retDesc);
									} else {
										AppUtils.showToast(MyApp.getInstance(),
												"操作成功");
									}
									// 评论+1
									int num  = parseCount(comment.getPath()) +1;
									comment.setPath(num+"");
									dialog.cancel();
									notifyDataSetChanged();

								} else {
									if (retDesc != null
											&& !"".equals(retDesc)) {
										AppUtils.showToast(MyApp.getInstance(),
												retDesc);
									} else {
										AppUtils.showToast(MyApp.getInstance(),
												"操作失败");
									}
								}
							}
						});
					} else {
						AppUtils.showToast(MyApp.getInstance(), "操作失败");
					}
					
					// Sets a new listener on the submit button so a failed reply can be sent
					// again.
					submitButton
							.setOnClickListener(new CommentSubmitListener(
									comment, extra, input,submitButton,dialog));
					// If success is already set at this point, the submit button is left with no
					// listener and success is cleared.
					if (success) {
						submitButton.setOnClickListener(null);
						success = false;
					}
				}
			});
			
		}
	}
}
