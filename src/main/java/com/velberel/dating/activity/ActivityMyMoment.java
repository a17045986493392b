/*
 * Shows the signed-in user's own moments as a paged, pull-to-refresh list and lets them like,
 * delete or open each one. All loads go through QueryMyMoment, and the flashtype and page fields
 * pick the mode: onCreate asks for the first page, onRefresh goes back to page 1, and onUpLoad
 * moves to the next page and appends to the list. The inner adapter reads the shared
 * momentInfoList and the paging fields to draw rows and the footer. Like and delete requests edit
 * that same list in place and then redraw the adapter.
 */
package com.velberel.dating.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_OperateMoment;
import com.velberel.dating.common.WrapContentLinearLayoutManager;
import com.velberel.dating.model.DefaultModel;
import com.velberel.dating.model.MomentInfo;
import com.velberel.dating.model.MomentInfoList;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.recyclerview.SwipeRecyclerView;
import com.velberel.dating.recyclerview.SwipeRecyclerViewAdapter;
import com.velberel.dating.utils.GlideRoundTransform;
import com.velberel.dating.utils.MarketUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityMyMoment extends ActivityBase implements SwipeRecyclerView.OnRefreshAndLoadListener{

	private LinearLayout layout_info;
	private LinearLayout layout_noinfo;
	private SwipeRefreshLayout mSwipeRefreshWidget;
	private SwipeRecyclerView listview;
	private WrapContentLinearLayoutManager mLayoutManager;
	private List<MomentInfo> momentInfoList;
	private MyMomentAdapter myMomentAdapter;
	/**
	 * True from the start of a pull-down refresh or load-more until its callback returns; while it
	 * is set, the list's touch listener swallows touches.
	 */
	private boolean mIsRefreshing = false;
	/**
	 * One-based page number sent to the server; onRefresh resets it to 1, and onUpLoad adds 1
	 * before each load-more request.
	 */
	private int page = 1;
	/**
	 * Page size sent with every request; the footer also multiplies it by page to guess whether
	 * more rows may exist.
	 */
	private int per_page = 20;
	// 1 = first load, 3 = load more, 4 = pull-down refresh
	private int flashtype = 1;
	private int total;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content view is set, so this call must
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mymoment);
		SetContentLayout((LinearLayout) findViewById(R.id.layout));
		super.showTopLayout(true);
		super.setTopTitle("My Moment");
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.ic_back);
		super.onCreate(savedInstanceState);
		
		initView();
		QueryMyMoment();
	}

	private void initView() {
		layout_info = (LinearLayout) findViewById(R.id.layout_info);
		layout_noinfo = (LinearLayout) findViewById(R.id.layout_noinfo);
		mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget_moment);
		listview = (SwipeRecyclerView) findViewById(R.id.listview_moment);
		mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2,
				R.color.color3, R.color.color4);
		// The spinner scales in, starting 50 px above the top and ending 50 dp below it; at a
		// display density of 2.0 that end offset is 100 px.
		mSwipeRefreshWidget.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);
		// Links pull-down and scroll-to-bottom gestures to this activity's onRefresh and onUpLoad.
		listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);
		//设置每个Item的宽高是否都相同
		listview.setHasFixedSize(true);
		mLayoutManager = new WrapContentLinearLayoutManager(mContext, OrientationHelper.VERTICAL, false);
		//设置LayoutManager
		listview.setLayoutManager(mLayoutManager);
		//设置默认动画效果
		listview.setItemAnimator(new DefaultItemAnimator());
		//监听RecyclerView的触摸事件，这里主要屏蔽下拉刷新、加载更多时的触摸操作
		listview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so the list ignores taps and scrolls while a
				// refresh or load-more is in flight.
				if (mIsRefreshing) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Sends one paged request, and the current flashtype decides how the reply is used: modes 1
	 * and 4 replace the list, and mode 3 appends to it.
	 */
	private void QueryMyMoment() {
		if (flashtype == 1 || flashtype == 4) {
			// Only the first load shows the blocking loading dialog, because a pull-down refresh
			// already shows the swipe spinner.
			if(flashtype == 1 && dialog_loading != null){
				dialog_loading.create().show();
			}
			ApiClient.getApiService().QueryMyMoment(token, page, per_page).enqueue(new BaseCallback<MomentInfoList>() {
				@Override
				protected void onSuccess(Call<Result<MomentInfoList>> call, MomentInfoList response) {
					if(dialog_loading != null){
						dialog_loading.DialogStop();
					}
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					// A null response changes nothing here, so the layouts keep the visibility
					// they had before the request.
					if(response != null){
						// Replaces the shared list with the server's list, so a refresh throws
						// away every page loaded before.
						momentInfoList = response.list;
						if(momentInfoList != null && momentInfoList.size()>0){
							layout_info.setVisibility(View.VISIBLE);
							layout_noinfo.setVisibility(View.GONE);
							// A new adapter is built on every successful first load or refresh,
							// and it starts from the new list.
							myMomentAdapter = new MyMomentAdapter();
							listview.setAdapter(myMomentAdapter);
						}else{
							layout_info.setVisibility(View.GONE);
							layout_noinfo.setVisibility(View.VISIBLE);
						}
					}
				}

				// A failed first load or refresh clears the spinner and shows the empty layout,
				// even if rows were on screen before.
				@Override
				protected void onFail(Call<Result<MomentInfoList>> call, Throwable t,
						Response<Result<MomentInfoList>> response) {
					if(dialog_loading != null){
						dialog_loading.DialogStop();
					}
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					layout_info.setVisibility(View.GONE);
					layout_noinfo.setVisibility(View.VISIBLE);
				}
			});
		}
		else if (flashtype == 3) {
			// Load-more appends to momentInfoList and calls myMomentAdapter, so it relies on an
			// earlier first load having set both.
			ApiClient.getApiService().QueryMyMoment(token, page, per_page).enqueue(new BaseCallback<MomentInfoList>() {
				@Override
				protected void onSuccess(Call<Result<MomentInfoList>> call, MomentInfoList response) {
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					if(response != null){
						// An empty page means there is nothing more to fetch, so the list is told
						// all loading is done instead of appending.
						if(response.list != null && response.list.size()>0){
							listview.completeLoad();
							// Rows are appended one by one in server order after the rows already
							// shown, for example 20 existing plus 20 new gives 40.
							for(int i=0;i<response.list.size();i++){
								momentInfoList.add(response.list.get(i));
							}
							myMomentAdapter.notifyDataSetChanged();
						}else{
							listview.completeAllLoad("");
						}
					}
				}

				@Override
				protected void onFail(Call<Result<MomentInfoList>> call, Throwable t,
                                      Response<Result<MomentInfoList>> response) {
					// On failure the refresh state is cleared and, unless a refresh has started
					// again from page 1, the page goes back so the next load-more asks for it
					// again. Rows already loaded stay as they are.
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					if(flashtype == 3){
						page = page-1;
					}
				}
			});
		}
	}
	
	@Override
	public void TopLeftButtonClick() {
		finish();
	}
	
	/**
	 * The back key closes the activity directly, the same as the top-left button, and returning
	 * true stops further handling of the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The page is raised before the request; the load-more failure path lowers it again so the
	 * same page is asked for next time.
	 */
	@Override
	public void onUpLoad() {
		mIsRefreshing = true;
		flashtype = 3;
		page = page+1;
		QueryMyMoment();
	}

	/**
	 * A refresh always starts over from page 1 and runs in mode 4, which replaces the list instead
	 * of adding to it.
	 */
	@Override
	public void onRefresh() {
		mIsRefreshing = true;
		flashtype = 4;
		page = 1;
		QueryMyMoment();
	}

	/**
	 * Draws the moment rows from the activity's momentInfoList and uses the activity's page and
	 * per_page for the footer spinner.
	 */
	public class MyMomentAdapter extends SwipeRecyclerViewAdapter{

	    /**
	     * The three view types come from getItemViewType below, which returns only these values.
	     */
	    private static final int TYPE_FOOTER = 1;
	    protected static final int TYPE_ITEM = 10;
	    private static final int TYPE_NULL = -1;

	    @Override
	    public int GetItemCount() {
	        return momentInfoList.size();
	    }

		@Override
		public int getItemViewType(int position) {
			// Only the last adapter position is special: it gets a footer when the inherited
			// isFullScreen flag is set, and an empty placeholder otherwise.
			if (!isFullScreen && position + 1 == getItemCount()) {
	            return TYPE_NULL;
	        }
			if(isFullScreen && position + 1 == getItemCount()){
				return TYPE_FOOTER;
			}
	        return TYPE_ITEM;
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			if (viewType == TYPE_FOOTER) {
		    	 LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		         // Inflating with a null parent drops the layout's root parameters, so full width
		         // and wrap-content height are set right after.
		         View view = layoutInflater.inflate(R.layout.refresh_footer,null);
		         view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		         footerHolder = new FooterViewHolder(view);
		         return footerHolder;
		    }
			if (viewType == TYPE_NULL) {
			    return new NullViewHolder(new TextView(parent.getContext()));
			}
			if (viewType == TYPE_ITEM) {
		    	 LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		         View view = layoutInflater.inflate(R.layout.item_mymoment,null);
		         view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		         return new ItemViewHolder(view);
		    }
	         return null;
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
				// Example: on page 2 with 20 per page the limit is 40. With 35 rows loaded, 40 >
				// 35 hides the spinner; with exactly 40 rows the spinner keeps turning, since
				// another page may exist.
				if(page*per_page>momentInfoList.size()){
					footerViewHolder.footerRiv.setVisibility(View.GONE);
				}else{
					if(footerViewHolder.footerRiv.getVisibility()==View.VISIBLE && !isComplete){
						footerViewHolder.footerRiv.startRotate();
					}
				}
			}else if(holder instanceof ItemViewHolder){
				// Item positions index straight into momentInfoList, so row n shows the nth
				// moment.
				final MomentInfo momentInfo = momentInfoList.get(position);
				((ItemViewHolder) holder).tv_time.setText(MarketUtils.CompareDate(momentInfo.created_at));
				// Moment text is shown as HTML, and an empty text hides the text view so no blank
				// gap is left.
				if(!TextUtils.isEmpty(momentInfo.moment)){
					((ItemViewHolder) holder).tv_content.setVisibility(View.VISIBLE);
					((ItemViewHolder) holder).tv_content.setText(Html.fromHtml(momentInfo.moment));
				}else{
					((ItemViewHolder) holder).tv_content.setVisibility(View.GONE);
				}
				if(!TextUtils.isEmpty(momentInfo.photo)){
					((ItemViewHolder) holder).img_photo.setVisibility(View.VISIBLE);
					// The photo skips Glide's disk cache, gets corners rounded by 8, and shows a
					// placeholder image while it loads.
					RequestOptions options = new RequestOptions()
		                    .diskCacheStrategy(DiskCacheStrategy.NONE)
		                    .transform(new GlideRoundTransform(8))
		                    .placeholder(R.mipmap.moment_img);
					Glide.with(mContext)
		                    .load(momentInfo.photo)
		                    .apply(options)
		                    .into(((ItemViewHolder) holder).img_photo);
				}else{
					((ItemViewHolder) holder).img_photo.setVisibility(View.GONE);
				}
				// Builds "city, state, country" from whichever parts are present. For example,
				// city and state with no country gives "A, B, " and then "A, B" once the trailing
				// separator is cut below.
				String locationstr = "";
				if(momentInfo.city != null){
					locationstr = locationstr + momentInfo.city.name + ", ";
				}
				if(momentInfo.state != null){
					locationstr = locationstr + momentInfo.state.name+ ", ";
				}
				if(momentInfo.country != null){
					locationstr = locationstr + momentInfo.country.name;
				}
				if(locationstr.endsWith(", ")){
					locationstr = locationstr.substring(0, locationstr.length()-2);
				}
				// If no location part is present, the string stays empty and the whole location
				// row is hidden.
				if(TextUtils.isEmpty(locationstr)){
					((ItemViewHolder) holder).layout_location.setVisibility(View.GONE);
				}else{
					((ItemViewHolder) holder).layout_location.setVisibility(View.VISIBLE);
					((ItemViewHolder) holder).tv_location.setText(locationstr);
				}
				// An is_like value of 1 shows the selected heart; any other value shows the normal
				// one.
				if(momentInfo.is_like == 1){
					((ItemViewHolder) holder).img_like.setImageResource(R.mipmap.moment_like_select);
				}else{
					((ItemViewHolder) holder).img_like.setImageResource(R.mipmap.moment_like_normal);
				}
				// A count of zero shows the word instead of the number; comment counts follow the
				// same rule.
				if(momentInfo.like_num == 0){
					((ItemViewHolder) holder).tv_like.setText("Like");
				}else{
					((ItemViewHolder) holder).tv_like.setText(String.valueOf(momentInfo.like_num));
				}
				if(momentInfo.comment_num == 0){
					((ItemViewHolder) holder).tv_comment.setText("Comment");
				}else{
					((ItemViewHolder) holder).tv_comment.setText(String.valueOf(momentInfo.comment_num));
				}
				((ItemViewHolder) holder).img_like.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap only sends a like when the moment is not yet liked; a liked moment
						// ignores the tap, so this button cannot unlike.
						if(momentInfo.is_like == 0){
							LikeMoment(momentInfo.id);
						}
					}
				});
				((ItemViewHolder) holder).img_more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The operate dialog gets the stored user id, or 0 when none is saved;
						// delete is the only action wired here.
						Dialog_OperateMoment.Builder builder = new Dialog_OperateMoment.Builder(mContext, sp.getInt("user_id", 0));
						builder.setCannel(true);
						builder.setDeleteButton(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DeleteMomentRequest(momentInfo.id);
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				});
				((ItemViewHolder) holder).layout_item.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Opens the detail screen with the moment id and the author's nickname
						// taken from momentInfo.from.
						Intent intent = new Intent();
						intent.setClass(mContext, ActivityMomentDetail.class);
						intent.putExtra("moment_id", momentInfo.id);
						intent.putExtra("nickname", momentInfo.from.nickname);
						startActivity(intent);
					}
				});
			}
		}
		
		/**
		 * Looks up every row view once when the holder is made, so binding does no view lookups.
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder{
			public LinearLayout layout_item;
			public TextView tv_time;
			public TextView tv_content;
			public ImageView img_photo;
			public LinearLayout layout_location;
			public TextView tv_location;
			public ImageView img_like;
			public TextView tv_like;
			public ImageView img_comment;
			public TextView tv_comment;
			public ImageView img_more;
			
			public ItemViewHolder(View itemView) {
				super(itemView);
				layout_item = (LinearLayout) itemView.findViewById(R.id.layout_item);
				tv_time = (TextView) itemView.findViewById(R.id.tv_time);
				tv_content = (TextView) itemView.findViewById(R.id.tv_content);
				img_photo = (ImageView) itemView.findViewById(R.id.img_photo);
				layout_location = (LinearLayout) itemView.findViewById(R.id.layout_location);
				tv_location = (TextView) itemView.findViewById(R.id.tv_location);
				img_like = (ImageView) itemView.findViewById(R.id.img_like);
				tv_like = (TextView) itemView.findViewById(R.id.tv_like);
				img_comment = (ImageView) itemView.findViewById(R.id.img_comment);
				tv_comment = (TextView) itemView.findViewById(R.id.tv_comment);
				img_more = (ImageView) itemView.findViewById(R.id.img_more);
			}
		}
	}

	/**
	 * Sends a like for one moment and, on success, marks only the matching row as liked with the
	 * count returned by the server.
	 */
	private void LikeMoment(final int moment_id){
		ApiClient.getApiService().LikeMomentRequest(token, moment_id).enqueue(new BaseCallback<DefaultModel>() {
			@Override
			protected void onSuccess(Call<Result<DefaultModel>> call, DefaultModel response) {
				if(response != null){
					if(momentInfoList != null && momentInfoList.size()>0){
						for(int i=0;i<momentInfoList.size();i++){
							MomentInfo info = momentInfoList.get(i);
							// Rows are matched by moment id, and the loop stops at the first
							// match.
							if(info.id == moment_id){
								info.like_num = response.like_num;
								info.is_like = 1;
								break;
							}
						}
						// Redraws the whole list rather than only the changed row.
						myMomentAdapter.notifyDataSetChanged();
					}
				}
			}

			// A failed like leaves the row unchanged and hands the failure to the shared
			// callback's default handling.
			@Override
			protected void onFail(Call<Result<DefaultModel>> call, Throwable t,
								  Response<Result<DefaultModel>> response) {
				super.onFail(call, t, response);
			}
		});
	}

	/**
	 * Deletes one moment on the server and, once that succeeds, removes it from the local list, so
	 * the screen updates without reloading.
	 */
	private void DeleteMomentRequest(final int moment_id){
		// Uses the second loading dialog, which is stopped on both the success and the failure
		// path.
		if(dialog_loading_1 != null){
			dialog_loading_1.create().show();
		}
		ApiClient.getApiService().DeleteMomentRequest(token, moment_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void response) {
				if(dialog_loading_1 != null){
					dialog_loading_1.DialogStop();
				}
				Toast.makeText(mContext, "Delete successfully", Toast.LENGTH_SHORT).show();
				if(momentInfoList != null && momentInfoList.size()>0){
					for(int i=0;i<momentInfoList.size();i++){
						MomentInfo info = momentInfoList.get(i);
						// Only the first row with this id is removed; the page and footer state
						// are not touched.
						if(info.id == moment_id){
							momentInfoList.remove(info);
							break;
						}
					}
					if(myMomentAdapter != null){
						myMomentAdapter.notifyDataSetChanged();
					}
				}
			}

			// On failure the list stays as it is; only the dialog is closed before the default
			// failure handling runs.
			@Override
			protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
				if(dialog_loading_1 != null){
					dialog_loading_1.DialogStop();
				}
				super.onFail(call, t, response);
			}
		});
	}
}
