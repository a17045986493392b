/*
 * Shows one moment with its paged comments, and lets the viewer like the moment, comment on it,
 * and report, block or delete it or its comments. QueryMomentDetail handles every load, with
 * flashtype picking the mode: 1 is the first load and shows a loading dialog; 4 is pull-to-refresh
 * or the reload after a sent comment; 3 is load-more, which appends comments to the current list.
 * A successful mode 1 or 4 load rebuilds momentInfoList and sets a new MomentDetailAdapter.
 * momentInfoList holds the moment at index 0 followed by its comments, and the adapter reads it
 * together with the activity fields total, page and per_page. mIsRefreshing is raised before each
 * refresh or load-more and cleared by its callback, and the list swallows touches while it is set.
 */
package com.velberel.dating.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_OperateComment;
import com.velberel.dating.common.Dialog_OperateMoment;
import com.velberel.dating.common.SoftKeyBoardListener;
import com.velberel.dating.common.WrapContentLinearLayoutManager;
import com.velberel.dating.model.CommentInfo;
import com.velberel.dating.model.DefaultModel;
import com.velberel.dating.model.MomentInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.recyclerview.SwipeRecyclerView;
import com.velberel.dating.recyclerview.SwipeRecyclerViewAdapter;
import com.velberel.dating.utils.CircleTransform;
import com.velberel.dating.utils.GlideRoundTransform;
import com.velberel.dating.utils.MarketUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Screen for a single moment; implements the list's refresh and load-more callbacks (onRefresh,
 * onUpLoad) and the click handler for the like and send icons.
 */
public class ActivityMomentDetail extends ActivityBase implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener {
	
	/**
	 * Rows of the list: index 0 is the moment entry and later entries are comments; initData
	 * replaces it, and load-more appends to it.
	 */
	private List<DefaultModel> momentInfoList;
	private MomentDetailAdapter momentDetailAdapter;
	private SwipeRecyclerView listview;
	private SwipeRefreshLayout mSwipeRefreshWidget;
	private WrapContentLinearLayoutManager mLayoutManager;
	/**
	 * Set before a refresh, a load-more or the reload after sending a comment, and cleared in both
	 * callbacks of QueryMomentDetail.
	 */
	private boolean mIsRefreshing = false;
	/**
	 * Display width in pixels; the adapter constructor derives the photo size from it, so it must
	 * be set before the first successful load builds an adapter.
	 */
	private int ScreenWidth;
	private RelativeLayout layout_info;
	private LinearLayout layout_noinfo;
	private LinearLayout layout_comment_info;
	private ImageView img_like;
	private TextView tv_like;
	private TextView tv_comment;
	private ImageView img_send;
	private EditText et_content;
	
	private int moment_id;
	private String nickname;
	/**
	 * 1-based comment page sent with each query; onUpLoad increments it before querying, and
	 * refresh or a sent comment resets it to 1.
	 */
	private int page = 1;
	/**
	 * Page size; the footer compares page * per_page with the number of comment rows to decide
	 * whether to hide its spinner.
	 */
	private int per_page = 20;
	/**
	 * Load mode read by QueryMomentDetail: 1 for the first load with a dialog, 4 for a refresh
	 * without one, 3 for load-more; other values make QueryMomentDetail do nothing.
	 */
	private int flashtype = 1;
	/**
	 * 1 once the moment is liked; onClick only sends a like while it is 0, so a like is never
	 * undone from this screen.
	 */
	private int is_like;
	private int like_num;
	/**
	 * Comment total taken from the last successful mode 1 or 4 load; load-more and blocking a
	 * comment leave it unchanged.
	 */
	private int total;
	/**
	 * Author of the moment, handed to the moment menu; it stays 0 until a load succeeds.
	 */
	private int user_id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		initParams();
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.activity_momentdetail);
		RelativeLayout RootLayout = (RelativeLayout) super.findViewById(R.id.layout);
		super.SetContentLayout(RootLayout);
		super.showTopLayout(true);
		super.setTopTitle(nickname + "'s Moment");
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.ic_back);
		super.SetIsShowRightButton(true);
		super.SetRightButtonBG(R.mipmap.moment_details_report);
		super.onCreate(savedInstanceState);
		
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// Stored before QueryMomentDetail starts, so the adapter built in its callback reads a
		// real width.
		ScreenWidth = wm.getDefaultDisplay().getWidth();
		initView();
		
		// First load, with flashtype still at its initial value of 1.
		QueryMomentDetail();
	}
	
	private void initParams(){
		// Without the extras, moment_id is 0 and nickname is null, so the title reads "null's
		// Moment" until a successful load replaces it.
		moment_id = getIntent().getIntExtra("moment_id", 0);
		nickname = getIntent().getStringExtra("nickname");
	}

	@SuppressWarnings("deprecation")
	private void initView(){
		layout_info = (RelativeLayout) super.findViewById(R.id.layout_info);
		layout_noinfo = (LinearLayout) super.findViewById(R.id.layout_noinfo);
		layout_comment_info = (LinearLayout) super.findViewById(R.id.layout_comment_info);
		img_like = (ImageView) super.findViewById(R.id.img_like);
		tv_like = (TextView) super.findViewById(R.id.tv_like);
		tv_comment = (TextView) super.findViewById(R.id.tv_comment);
		img_send = (ImageView) super.findViewById(R.id.img_send);
		et_content = (EditText) super.findViewById(R.id.et_content);

		mSwipeRefreshWidget = (SwipeRefreshLayout) super.findViewById(R.id.swipe_refresh_widget_moment);
		listview = (SwipeRecyclerView) super.findViewById(R.id.listview_moment);
		mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		// The progress circle starts 50 raw pixels above the top and rests 50 dp down, converted
		// to pixels for this display.
		mSwipeRefreshWidget.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);
		// The list drives both swipe refresh and scroll-to-end loading and reports them through
		// this activity's onRefresh and onUpLoad.
		listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget,this);

		listview.setHasFixedSize(true);

		mLayoutManager = new WrapContentLinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
		listview.setLayoutManager(mLayoutManager);

		listview.setItemAnimator(new DefaultItemAnimator());
		// block touches while a refresh or load is in progress
		listview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mIsRefreshing) {
					return true;
				}
				return false;
			}
		});
		
		img_like.setOnClickListener(this);
		img_send.setOnClickListener(this);
		
		// While the keyboard is up, the like/comment counter row gives way to the send button;
		// when it hides, the two swap back.
		SoftKeyBoardListener.setListener(ActivityMomentDetail.this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
			@Override
			public void keyBoardShow(int height) {
				layout_comment_info.setVisibility(View.GONE);
				img_send.setVisibility(View.VISIBLE);
			}
			@Override
			public void keyBoardHide(int height) {
				layout_comment_info.setVisibility(View.VISIBLE);
				img_send.setVisibility(View.GONE);
			}
		});
		
		et_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Only the icon changes here. The text is not trimmed, so "   " shows the enabled
				// icon, but onClick trims and then ignores it.
				if(TextUtils.isEmpty(s.toString())){
					img_send.setImageResource(R.mipmap.moment_details_send_disable);
				}else{
					img_send.setImageResource(R.mipmap.moment_details_send_enable);
				}
			}
		});
	}
	
	/**
	 * Draws the like icon and both counters from is_like, like_num and total; a zero count shows a
	 * word instead of a number, e.g. like_num 0 gives "Like" and 3 gives "3".
	 */
	private void setView(){
		if(is_like == 1){
			img_like.setImageResource(R.mipmap.moment_like_select);
		}else{
			img_like.setImageResource(R.mipmap.moment_like_normal);
		}
		
		if(like_num == 0){
			tv_like.setText("Like");
		}else{
			tv_like.setText(String.valueOf(like_num));
		}
		if(total == 0){
			tv_comment.setText("Comment");
		}else{
			tv_comment.setText(String.valueOf(total));
		}
	}
	
	/**
	 * Replaces the placeholder title from onCreate with the nickname from the loaded moment.
	 */
	private void setView_title(String nickname){
		super.ShowTopTitle(nickname + "'s Moment");
	}
	
	private void QueryMomentDetail(){
		// Modes 1 and 4 share one request and callback, and only mode 1 shows the loading dialog;
		// both are always started with page 1, so their reply rebuilds the whole list.
		if(flashtype == 1||flashtype ==4){
			if(flashtype == 1){
				if(dialog_loading != null){
					dialog_loading.create().show();
				}
			}
			ApiClient.getApiService().QueryMomentDetail(token, moment_id, page, per_page)
			.enqueue(new BaseCallback<MomentInfo>(){

				@Override
				protected void onSuccess(Call<Result<MomentInfo>> call,
						MomentInfo momentDetail) {
					if(dialog_loading != null){
						dialog_loading.DialogStop();
					}
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					
					// A null body only stops the spinners and leaves the current screen as it was.
					if(momentDetail != null){
						is_like = momentDetail.is_like;
						like_num = momentDetail.like_num;
						// Reads from without a null check, so the reply must carry the author.
						user_id = momentDetail.from.user_id;
						
						// initData must run before setView because it sets total, which setView
						// and the moment row display.
						initData(momentDetail);
						setView();
						setView_title(momentDetail.from.nickname);
						layout_info.setVisibility(View.VISIBLE);
						layout_noinfo.setVisibility(View.GONE);
						
						// A new adapter is set after each successful mode 1 or 4 load; later
						// load-more replies notify this same instance.
						momentDetailAdapter = new MomentDetailAdapter();
						listview.setAdapter(momentDetailAdapter);
					}
				}

				@Override
				protected void onFail(Call<Result<MomentInfo>> call,
						Throwable t, Response<Result<MomentInfo>> response) {
					if(dialog_loading != null){
						dialog_loading.DialogStop();
					}
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					// A failed mode 1 or 4 load swaps the content for the no-info layout,
					// including when earlier content was showing.
					layout_info.setVisibility(View.GONE);
					layout_noinfo.setVisibility(View.VISIBLE);
				}
				
			});
		}else if(flashtype == 3){
			// Load-more relies on momentInfoList and momentDetailAdapter from an earlier
			// successful mode 1 or 4 load, and it leaves total and the header counters untouched.
			ApiClient.getApiService().QueryMomentDetail(token, moment_id, page, per_page)
			.enqueue(new BaseCallback<MomentInfo>(){

				@Override
				protected void onSuccess(Call<Result<MomentInfo>> call,
						MomentInfo momentDetail) {
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					if(momentDetail != null){
						// An empty or missing page appends nothing and skips the notify, and page
						// keeps its incremented value.
						if(momentDetail.comments != null && momentDetail.comments.list != null && momentDetail.comments.list.size() > 0){
							for(int i=0; i<momentDetail.comments.list.size(); i++){
								DefaultModel item = new DefaultModel();
								item.type = "comment";
								item.commentInfo = momentDetail.comments.list.get(i);
								momentInfoList.add(item);
							}
							momentDetailAdapter.notifyDataSetChanged();
						}
					}
				}

				@Override
				protected void onFail(Call<Result<MomentInfo>> call,
						Throwable t, Response<Result<MomentInfo>> response) {
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					// The page that failed is asked again by the next load-more, unless a
					// refresh has started again from page 1.
					if(flashtype == 3){
						page--;
					}
				}
				
			});
		}
	}
	
	/**
	 * Posts the trimmed text from onClick and, on success, reloads from page 1 so the new comment
	 * and the new total appear.
	 */
	private void SendComment(String sendStr){
		if(dialog_loading_1 != null){
			dialog_loading_1.create().show();
		}
		ApiClient.getApiService().SendComment(token, moment_id, sendStr)
		.enqueue(new BaseCallback<Void>(){

			@Override
			protected void onSuccess(Call<Result<Void>> call, Void v) {
				if(dialog_loading_1 != null){
					dialog_loading_1.DialogStop();
				}
				// Clearing the field resets the send icon through the TextWatcher. Focus then
				// moves to tv_title and the keyboard is hidden, which lets the keyboard listener
				// restore the counter row.
				et_content.setText("");
				tv_title.setFocusable(true);
				tv_title.setFocusableInTouchMode(true);
				tv_title.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_content.getWindowToken(),0);
				
				// Same state changes as onRefresh: lock touches, switch to mode 4, restart at page
				// 1.
				mIsRefreshing = true;
				flashtype = 4;
				page = 1;
				QueryMomentDetail();
			}
			
			@Override
			protected void onFail(Call<Result<Void>> call, Throwable t,
					Response<Result<Void>> response) {
				if(dialog_loading_1 != null){
					dialog_loading_1.DialogStop();
				}
				super.onFail(call, t, response);
			}
		});
	}
	
	/**
	 * Sends a like and, on success, marks the moment liked and takes the new count from the
	 * reply's like_num.
	 */
	private void LikeMoment(){
		ApiClient.getApiService().LikeMomentRequest(token,moment_id)
		.enqueue(new BaseCallback<DefaultModel>(){

			@Override
			protected void onSuccess(
					Call<Result<DefaultModel>> call, DefaultModel likemodel) {
				// A null reply leaves is_like at 0, so the like icon can be tapped again.
				if(likemodel != null){
					is_like = 1;
					like_num = likemodel.like_num;
					setView();
				}
			}

			@Override
			protected void onFail(
					Call<Result<DefaultModel>> call, Throwable t,
					Response<Result<DefaultModel>> response) {
				super.onFail(call, t, response);
			}
			
		});
	}
	
	/**
	 * Reports the moment; success only shows a toast and the screen stays open.
	 */
	private void ReportMomentRequest(){
		if(dialog_loading_1 != null){
			dialog_loading_1.create().show();
		}
		ApiClient.getApiService().ReportMomentRequest(token,moment_id)
		.enqueue(new BaseCallback<Void>(){

			@Override
			protected void onSuccess(Call<Result<Void>> call, Void v) {
				if(dialog_loading_1 != null){
					dialog_loading_1.DialogStop();
				}
				
				Toast.makeText(mContext, "Reported successfully", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			protected void onFail(Call<Result<Void>> call, Throwable t,
					Response<Result<Void>> response) {
				if(dialog_loading_1 != null){
					dialog_loading_1.DialogStop();
				}
				super.onFail(call, t, response);
			}
		});
	}
	
	/**
	 * Blocks the moment; on success it tells other screens to reload and closes this one.
	 */
	private void BlockMomentRequest(){
		if(dialog_loading_1 != null){
			dialog_loading_1.create().show();
		}
		ApiClient.getApiService().BlockMomentRequest(token,moment_id)
		.enqueue(new BaseCallback<Void>(){

			@Override
			protected void onSuccess(Call<Result<Void>> call, Void v) {
				if(dialog_loading_1 != null){
					dialog_loading_1.DialogStop();
				}
				
				Toast.makeText(mContext, "Blocked successfully", Toast.LENGTH_SHORT).show();
				
				// Broadcasts the refresh_moment_list action so receivers registered for it can
				// reload their lists before this screen finishes; delete sends the same broadcast.
				Intent mIntent =new Intent();
				mIntent.setAction("com.velberel.dating.refresh_moment_list");
				sendBroadcast(mIntent);
				ActivityMomentDetail.this.finish();
			}
			
			@Override
			protected void onFail(Call<Result<Void>> call, Throwable t,
					Response<Result<Void>> response) {
				if(dialog_loading_1 != null){
					dialog_loading_1.DialogStop();
				}
				super.onFail(call, t, response);
			}
		});
	}
	
	/**
	 * Deletes the moment, then does the same broadcast and finish as a block.
	 */
	private void DeleteMomentRequest(){
		if(dialog_loading_1 != null){
			dialog_loading_1.create().show();
		}
		ApiClient.getApiService().DeleteMomentRequest(token,moment_id)
		.enqueue(new BaseCallback<Void>(){

			@Override
			protected void onSuccess(Call<Result<Void>> call, Void v) {
				if(dialog_loading_1 != null){
					dialog_loading_1.DialogStop();
				}
				
				Toast.makeText(mContext, "Delete successfully", Toast.LENGTH_SHORT).show();
				
				Intent mIntent =new Intent();
				mIntent.setAction("com.velberel.dating.refresh_moment_list");
				sendBroadcast(mIntent);
				ActivityMomentDetail.this.finish();
			}
			
			@Override
			protected void onFail(Call<Result<Void>> call, Throwable t,
					Response<Result<Void>> response) {
				if(dialog_loading_1 != null){
					dialog_loading_1.DialogStop();
				}
				super.onFail(call, t, response);
			}
		});
	}
	
	/**
	 * Reports one comment by id; the list is not changed.
	 */
	private void ReportCommentRequest(int comment_id){
		if(dialog_loading_1 != null){
			dialog_loading_1.create().show();
		}
		ApiClient.getApiService().ReportCommentRequest(token,comment_id)
		.enqueue(new BaseCallback<Void>(){

			@Override
			protected void onSuccess(Call<Result<Void>> call, Void v) {
				if(dialog_loading_1 != null){
					dialog_loading_1.DialogStop();
				}
				
				Toast.makeText(mContext, "Reported successfully", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			protected void onFail(Call<Result<Void>> call, Throwable t,
					Response<Result<Void>> response) {
				if(dialog_loading_1 != null){
					dialog_loading_1.DialogStop();
				}
				super.onFail(call, t, response);
			}
		});
	}
	
	/**
	 * Blocks one comment by id and, on success, drops it from the list.
	 */
	private void BlockCommentRequest(final int comment_id){
		if(dialog_loading_1 != null){
			dialog_loading_1.create().show();
		}
		ApiClient.getApiService().BlockCommentRequest(token,comment_id)
		.enqueue(new BaseCallback<Void>(){

			@Override
			protected void onSuccess(Call<Result<Void>> call, Void v) {
				if(dialog_loading_1 != null){
					dialog_loading_1.DialogStop();
				}
				
				Toast.makeText(mContext, "Blocked successfully", Toast.LENGTH_SHORT).show();
				
				// Removes only the first comment row whose id matches, then breaks, because
				// removing while iterating would shift the following indices; the moment row is
				// skipped by its type.
				for(int i=0; i<momentInfoList.size(); i++){
					DefaultModel item = momentInfoList.get(i);
					if(item.type.equals("comment")){
						if(item.commentInfo.id  == comment_id){
							momentInfoList.remove(item);
							break;
						}
					}
				}
				momentDetailAdapter.notifyDataSetChanged();
			}
			
			@Override
			protected void onFail(Call<Result<Void>> call, Throwable t,
					Response<Result<Void>> response) {
				if(dialog_loading_1 != null){
					dialog_loading_1.DialogStop();
				}
				super.onFail(call, t, response);
			}
		});
	}
	
	/**
	 * Pull-to-refresh: touches stay locked until the mode 4 reply, which restarts the list at page
	 * 1.
	 */
	@Override
	public void onRefresh() {
		mIsRefreshing = true;
		flashtype = 4;
		page = 1;
		QueryMomentDetail();
	}
	
	/**
	 * Load-more: page advances before the query, e.g. from 1 to 2, and the failure path steps it
	 * back if the mode is still 3.
	 */
	@Override
	public void onUpLoad() {
		mIsRefreshing = true;
		flashtype = 3;
		page++;
		QueryMomentDetail();
	}

	/**
	 * Builds a fresh list with the moment first, followed by this page's comments in reply order,
	 * and sets total for the counters.
	 */
	private void initData(MomentInfo momentDetail){
		momentInfoList = new ArrayList<DefaultModel>();
		DefaultModel item = new DefaultModel();
		item.type = "moment";
		item.momentInfo = momentDetail;
		momentInfoList.add(item);
		// total is 0 unless this page has comments.
		total = 0;
		if(momentDetail.comments != null && momentDetail.comments.list != null && momentDetail.comments.list.size() > 0){
			total = momentDetail.comments.total;
			
			for(int i=0; i<momentDetail.comments.list.size(); i++){
				item = new DefaultModel();
				item.type = "comment";
				item.commentInfo = momentDetail.comments.list.get(i);
				momentInfoList.add(item);
			}
		}
	}
	
	/**
	 * Adapter over momentInfoList; besides the moment and comment rows, the last position reported
	 * by getItemCount becomes either a footer or an empty placeholder.
	 */
	public class MomentDetailAdapter extends SwipeRecyclerViewAdapter {
		/**
		 * Row types must stay distinct from each other and from TYPE_FOOTER and TYPE_NULL, since
		 * getItemViewType and onCreateItemViewHolder switch on them.
		 */
		protected static final int TYPE_ITEM_1 = 10;
		protected static final int TYPE_ITEM_2 = 11;
		
		private static final int TYPE_FOOTER = 1;
		private final static int TYPE_NULL = -1;
		
		/**
		 * Side of the square photo: ScreenWidth minus MarketUtils.dip2px(mContext, 32). For
		 * example, on a 1080-wide screen where dip2px gives 96, tempW is 984.
		 */
		private int tempW = 0;
		
		public MomentDetailAdapter() {
			tempW = ScreenWidth - MarketUtils.dip2px(mContext, 32);
		}
		
		/**
		 * Counts only list entries; the footer slot is handled by the getItemCount used in
		 * getItemViewType.
		 */
		@Override
		public int GetItemCount() {
			return momentInfoList.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Both branches test the last position, so that slot is always either the real footer
			// (when isFullScreen) or an empty placeholder. Every other slot is typed by its
			// entry's type string, "moment" or anything else.
			if (!isFullScreen && (position + 1) == getItemCount()) {
				return TYPE_NULL;
			} else if (isFullScreen && (position + 1) == getItemCount()) {
				return TYPE_FOOTER;
			} else if(momentInfoList.get(position).type.equals("moment")){
				return TYPE_ITEM_1;
			}else{
				return TYPE_ITEM_2;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			if (viewType == TYPE_FOOTER) {
				// Inflated with no parent, so the layout params are set by hand to fill the width;
				// the same applies to both item layouts below.
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// The footer holder is kept in footerHolder as well as returned.
				footerHolder = new FooterViewHolder(view);
				return footerHolder;
			} else if (viewType == TYPE_NULL) {
				return new NullViewHolder(new TextView(parent.getContext()));
			} else if(viewType == TYPE_ITEM_1) {
				View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_detail_1, null);
				item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				ItemViewHolder_1 holder = new ItemViewHolder_1(item);
				return holder;
			}else if(viewType == TYPE_ITEM_2){
				View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_detail_2, null);
				item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				ItemViewHolder_2 holder = new ItemViewHolder_2(item);
				return holder;
			}
			// Any other view type yields no holder.
			return null;
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof SwipeRecyclerViewAdapter.FooterViewHolder) {
				SwipeRecyclerViewAdapter.FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
				// Hides the spinner when the loaded pages could hold more rows than exist. For
				// example, with page 1, per_page 20 and a list of 13 (moment plus 12 comments), 20
				// > 12 hides it; with 21 entries, 20 > 20 is false, so a visible spinner starts
				// rotating while isComplete is false.
				if (page * per_page > momentInfoList.size()-1) {
					footerViewHolder.footerRiv.setVisibility(View.GONE);
				} else if(footerViewHolder.footerRiv.getVisibility() == View.VISIBLE && !isComplete){
					footerViewHolder.footerRiv.startRotate();
				}
			}else if(holder instanceof MomentDetailAdapter.ItemViewHolder_1){
				
				// Moment row: time, HTML-rendered text, optional square photo, location and
				// comment count.
				final MomentInfo moment = momentInfoList.get(position).momentInfo;
				ItemViewHolder_1 mHolder = (ItemViewHolder_1) holder;
				
				mHolder.tv_time.setText(MarketUtils.CompareDate(moment.created_at));
				
				// Empty text hides the view; otherwise Html.fromHtml renders markup in the moment
				// text.
				if(TextUtils.isEmpty(moment.moment)){
					mHolder.tv_content.setVisibility(View.GONE);
				}else{
					mHolder.tv_content.setVisibility(View.VISIBLE);
					mHolder.tv_content.setText(Html.fromHtml(moment.moment));
				}
				
				// The photo view is sized to tempW by tempW even when it is then hidden.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tempW, tempW);
				mHolder.img_photo.setLayoutParams(lp);
				if(TextUtils.isEmpty(moment.photo)){
					mHolder.img_photo.setVisibility(View.GONE);
				}else{
					mHolder.img_photo.setVisibility(View.VISIBLE);
					// Glide loads the photo without a disk cache, rounds it with radius 8, and
					// shows moment_img until it arrives.
					RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
							.transform(new GlideRoundTransform(8))
							.placeholder(R.mipmap.moment_img);
					Glide.with(mContext).load(moment.photo).apply(options).into(mHolder.img_photo);
				}
				
				// Joins city, state and country with ", " and skipping any that are null, then
				// trims a trailing separator. For example, all three give "A, B, C", and city with
				// state gives "A, B, " trimmed to "A, B".
				String locationStr = "";
				if(moment.city != null){
					locationStr += moment.city.name + ", ";
				}
				if(moment.state != null){
					locationStr += moment.state.name + ", ";
				}
				if(moment.country != null){
					locationStr += moment.country.name;
				}
				if(locationStr.endsWith(", ")){
					locationStr = locationStr.substring(0, locationStr.length() - 2);
				}
				// Hides the location row when all three are null.
				if(TextUtils.isEmpty(locationStr)){
					mHolder.layout_location.setVisibility(View.GONE);
				}else{
					mHolder.layout_location.setVisibility(View.VISIBLE);
					mHolder.tv_location.setText(locationStr);
				}
				
				// Shows total from the last page-1 load, not the number of rows.
				mHolder.tv_comment_num.setText("Comment (" + total + ")");
				
			}else if(holder instanceof MomentDetailAdapter.ItemViewHolder_2){
				// Comment row; views are recycled, so every branch below sets or clears what it
				// uses.
				final CommentInfo comment = momentInfoList.get(position).commentInfo;
				ItemViewHolder_2 mHolder = (ItemViewHolder_2) holder;
				
				mHolder.tv_time.setText(MarketUtils.CompareDate(comment.created_at));
				mHolder.tv_content.setText(Html.fromHtml(comment.comment));
				
				if(comment.from != null){
					// An empty photo_url shows the default head without the circle transform.
					if(!TextUtils.isEmpty(comment.from.photo_url)){
						Picasso.with(mContext).load(comment.from.photo_url).placeholder(R.mipmap.head_default_1).transform(new CircleTransform()).into(mHolder.img_head);
					}else{
						Picasso.with(mContext).load(R.mipmap.head_default_1).into(mHolder.img_head);
					}
					
					mHolder.tv_name.setText(comment.from.nickname);
					// Any gender value other than 2 gets the male background and icon, and 2 gets
					// the female ones.
					if(comment.from.gender != 2){
						mHolder.layout_info.setBackgroundResource(R.drawable.bg_nearby_male);
						mHolder.img_sex.setImageResource(R.mipmap.ic_nearby_male);
					}else if(comment.from.gender == 2){
						mHolder.layout_info.setBackgroundResource(R.drawable.bg_nearby_female);
						mHolder.img_sex.setImageResource(R.mipmap.ic_nearby_female);
					}
					mHolder.tv_age.setText(MarketUtils.GetUserAgeByBirthday(comment.from.birth));
					
					// Hides the menu icon on comments whose author id equals the int stored under
					// "user_id" in sp, the same id the head click compares against.
					if(comment.from.user_id == sp.getInt("user_id", 0)){
						mHolder.img_report.setVisibility(View.GONE);
					}else{
						mHolder.img_report.setVisibility(View.VISIBLE);
					}
					// Opens ActivityUserHomePage for the comment author unless it is that same
					// user.
					mHolder.img_head.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(comment.from.user_id != sp.getInt("user_id", 0)){
								Intent mIntent = new Intent(mContext, ActivityUserHomePage.class);
								mIntent.putExtra("user_id", comment.from.user_id);
								startActivity(mIntent);
							}
						}
					});
					// Menu for one comment: report it, or block it and remove it from the list.
					mHolder.img_report.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Dialog_OperateComment.Builder builder = new Dialog_OperateComment.Builder(mContext);
							builder.setCannel(true);
							builder.setReportButton(	new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog,int which) 
								{
									ReportCommentRequest(comment.id);
									dialog.dismiss();
								}
							});
							builder.setBlockButton(	new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog,int which) 
								{
									BlockCommentRequest(comment.id);
									dialog.dismiss();
								}
							});
							builder.create().show();
						}
					});
				}else{
					// Without an author, the head and name are reset, and both listeners are
					// cleared so a recycled row does not keep the previous comment's handlers.
					Picasso.with(mContext).load(R.mipmap.head_default_1).into(mHolder.img_head);
					mHolder.tv_name.setText("");
					mHolder.img_head.setOnClickListener(null);
					mHolder.img_report.setOnClickListener(null);
				}
			}
		}
		
		/**
		 * Holds the views of item_moment_detail_1, the moment row.
		 */
		public class ItemViewHolder_1 extends RecyclerView.ViewHolder {
			public TextView tv_time;
			public TextView tv_content;
			public ImageView img_photo;
			public LinearLayout layout_location;
			public TextView tv_location;
			public TextView tv_comment_num;
			
			public ItemViewHolder_1(View view) {
				super(view);
				tv_time = (TextView) view.findViewById(R.id.tv_time);
				tv_content = (TextView) view.findViewById(R.id.tv_content);
				img_photo = (ImageView) view.findViewById(R.id.img_photo);
				layout_location = (LinearLayout) view.findViewById(R.id.layout_location);
				tv_location = (TextView) view.findViewById(R.id.tv_location);
				tv_comment_num = (TextView) view.findViewById(R.id.tv_comment_num);
			}
		}
		
		/**
		 * Holds the views of item_moment_detail_2, a comment row.
		 */
		public class ItemViewHolder_2 extends RecyclerView.ViewHolder {
			public ImageView img_head;
			public TextView tv_name;
			public LinearLayout layout_info;
			public ImageView img_sex;
			public TextView tv_age;
			public TextView tv_time;
			public TextView tv_content;
			public ImageView img_report;
			
			public ItemViewHolder_2(View view) {
				super(view);
				img_head = (ImageView) view.findViewById(R.id.img_head);
				tv_name = (TextView) view.findViewById(R.id.tv_name);
				layout_info = (LinearLayout) view.findViewById(R.id.layout_info);
				img_sex = (ImageView) view.findViewById(R.id.img_sex);
				tv_age = (TextView) view.findViewById(R.id.tv_age);
				tv_time= (TextView) view.findViewById(R.id.tv_time);
				tv_content = (TextView) view.findViewById(R.id.tv_content);
				img_report = (ImageView) view.findViewById(R.id.img_report);
			}
		}
	}
	
	@Override
	public void TopLeftButtonClick() {
		ActivityMomentDetail.this.finish();
	}
	
	@Override
	public void TopRightButtonClick() {
		// The menu receives the author id, which is 0 until a load succeeds, along with report,
		// block and delete actions for this moment.
		Dialog_OperateMoment.Builder builder = new Dialog_OperateMoment.Builder(mContext, user_id);
        builder.setCannel(true);
        builder.setReportButton(	new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog,int which) 
			{
				ReportMomentRequest();
				dialog.dismiss();
			}
		});
		builder.setBlockButton(	new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog,int which) 
			{
				BlockMomentRequest();
				dialog.dismiss();
			}
		});
		builder.setDeleteButton(	new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog,int which) 
			{
				DeleteMomentRequest();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Back closes the screen and returns true, so the key is consumed here; other keys go to the
	 * base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch(keyCode){
    		case KeyEvent.KEYCODE_BACK:
    			ActivityMomentDetail.this.finish();
    			return true;
	    	default:
	    		return super.onKeyDown(keyCode, event);
    	}
    }

	@Override
	public void onClick(View v) {
		if(v == img_send){
			// Trimmed text; empty or whitespace-only input sends nothing.
			String sendStr = et_content.getEditableText().toString().trim();
			if(TextUtils.isEmpty(sendStr)){
				return;
			}
			SendComment(sendStr);
		}else if(v == img_like){
			// Likes only while is_like is 0, so repeated taps after a successful like do nothing.
			if(is_like == 0){
				LikeMoment();
			}
		}
	}
}
