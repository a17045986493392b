/*
 * Shows the notifications the server returns for the stored token as a paged list with
 * pull-to-refresh and load-more, and swaps to an empty-state layout when there is nothing to show.
 * onCreate builds the views and runs a first query; onRefresh and onUpLoad set the shared fields
 * flashtype and page, and QueryNotification picks its behaviour from flashtype. Cases 1 and 4
 * replace notificationInfoList and build a new adapter, while case 3 appends to that same list.
 * The inner adapter reads notificationInfoList, page and per_page straight from the activity, so
 * these fields must stay in step with what is shown. mIsRefreshing is true while a request is in
 * flight and blocks list touches.
 */
package com.velberel.dating.activity;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velberel.dating.R;
import com.velberel.dating.common.WrapContentLinearLayoutManager;
import com.velberel.dating.model.NotificationInfo;
import com.velberel.dating.model.NotificationInfoList;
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

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityNotification extends ActivityBase implements SwipeRecyclerView.OnRefreshAndLoadListener {
	private LinearLayout layout_info, layout_noinfo;
	/**
	 * Set true by onRefresh and onUpLoad, and cleared in every callback of QueryNotification,
	 * success or failure.
	 */
	private boolean mIsRefreshing = false;
	private SwipeRefreshLayout mSwipeRefreshWidget;
	private SwipeRecyclerView listview;
	private WrapContentLinearLayoutManager mLayoutManager;
	private NotificationtAdapter notificationAdapter;
	private List<NotificationInfo> notificationInfoList;

	/**
	 * 1-based page number sent to the server; with per_page 20, page 3 asks for items 41 to 60.
	 */
	private int page = 1;
	private int per_page = 20;
	private int total;
	/**
	 * Selects the query mode: 1 is the first load with a loading dialog, 4 is a pull-to-refresh
	 * that replaces the list, 3 is a load-more that appends.
	 */
	private int flashtype = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notification);

		SetContentLayout((LinearLayout) this.findViewById(R.id.layout));
		super.showTopLayout(true);

		super.setTopTitle("Notification");
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.ic_back);

		// The layout and top bar are set up before super.onCreate, and initView and the first
		// query only after it, so the first query runs with the default flashtype 1 and page 1.
		super.onCreate(savedInstanceState);

		initView();
		QueryNotification();
	}

	private void initView() {
		layout_info = (LinearLayout) this.findViewById(R.id.layout_info);
		layout_noinfo = (LinearLayout) this.findViewById(R.id.layout_noinfo);
		mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget_notification);
		listview = (SwipeRecyclerView) findViewById(R.id.listview_notification);
		mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		// Makes the refresh spinner travel from 50 px above the top edge down to 50 dp.
		mSwipeRefreshWidget.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);
		// Hooks both the pull-down and the scroll-to-end gestures of the list to this activity's
		// onRefresh and onUpLoad.
		listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);
		listview.setHasFixedSize(true);
		mLayoutManager = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
		listview.setLayoutManager(mLayoutManager);
		listview.setItemAnimator(new DefaultItemAnimator());
		listview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mIsRefreshing) {
					return true;// 消费触摸事件，刷新时禁止滚动
				} else {
					return false;// 不消费触摸事件，刷新完成后解除禁止
				}
			}
		});
	}

	/**
	 * Sends one request for the current page and handles its reply by flashtype. Cases 1 and 4
	 * share a branch and differ only in whether the loading dialog is shown. Case 3 expects an
	 * earlier successful call in case 1 or 4 to have set both notificationInfoList and
	 * notificationAdapter.
	 */
	private void QueryNotification() {
		switch (flashtype) {
		case 1:
		case 4:
			if (flashtype == 1 && dialog_loading != null) {
				dialog_loading.create().show();
			}
			// The same request is used for every mode; only page, as set by the caller, changes
			// what comes back.
			ApiClient.getApiService().QueryNotification(token, page, per_page).enqueue(new BaseCallback<NotificationInfoList>() {

				@Override
				protected void onSuccess(Call<Result<NotificationInfoList>> call, NotificationInfoList result) {
					if (dialog_loading != null) {
						dialog_loading.DialogStop();
					}
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					// A null result leaves both layouts as they were; only a null or empty list
					// shows the empty-state layout.
					if (result != null) {
						notificationInfoList = result.list;
						if (notificationInfoList != null && notificationInfoList.size() > 0) {
							layout_info.setVisibility(View.VISIBLE);
							layout_noinfo.setVisibility(View.GONE);
							// A new adapter is made on each first load or refresh, so the list is
							// rebuilt from the new notificationInfoList instead of the old one.
							notificationAdapter = new NotificationtAdapter();
							listview.setAdapter(notificationAdapter);
						} else {
							layout_info.setVisibility(View.GONE);
							layout_noinfo.setVisibility(View.VISIBLE);
						}
					}
				}

				@Override
				protected void onFail(Call<Result<NotificationInfoList>> call, Throwable t, Response<Result<NotificationInfoList>> response) {
					if (dialog_loading != null) {
						dialog_loading.DialogStop();
					}
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					layout_info.setVisibility(View.GONE);
					layout_noinfo.setVisibility(View.VISIBLE);
				}
			});
			break;
		case 3:
			ApiClient.getApiService().QueryNotification(token, page, per_page).enqueue(new BaseCallback<NotificationInfoList>() {

				@Override
				protected void onSuccess(Call<Result<NotificationInfoList>> call, NotificationInfoList result) {
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					if (result != null) {
						// Received items are appended to the list the adapter already shows, then
						// the whole list is redrawn.
						if (result.list != null && result.list.size() > 0) {
							listview.completeLoad();
							for (int i = 0; i < result.list.size(); i++) {
								notificationInfoList.add(result.list.get(i));
							}
							notificationAdapter.notifyDataSetChanged();
						} else {
							// An empty page tells the list that nothing more can be loaded; page
							// stays at the number just asked for.
							listview.completeAllLoad("");
						}
					}
				}

				@Override
				protected void onFail(Call<Result<NotificationInfoList>> call, Throwable t, Response<Result<NotificationInfoList>> response) {
					mIsRefreshing = false;
					mSwipeRefreshWidget.setRefreshing(false);
					// The next load-more asks for the failed page again, unless a refresh has
					// started again from page 1.
					if (flashtype == 3) {
						page -= 1;
					}
				}
			});
			break;
		}
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consumes the back key, so the superclass never handles it.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onUpLoad() {
		// 页面为RecyclerView时的上拉加载
		mIsRefreshing = true;
		flashtype = 3;
		// Moves on to the next page; the failure callback in case 3 takes this step back.
		page += 1;
		QueryNotification();
	}

	@Override
	public void onRefresh() {
		mIsRefreshing = true;
		flashtype = 4;
		// A refresh always starts again from page 1; the case 4 success replaces the whole list.
		page = 1;
		QueryNotification();
	}

	/**
	 * Binds notificationInfoList to rows and puts a footer or an empty placeholder at the last
	 * adapter position.
	 */
	public class NotificationtAdapter extends SwipeRecyclerViewAdapter {
		/**
		 * View-type ids returned by getItemViewType and matched in onCreateItemViewHolder; each
		 * must differ from the others.
		 */
		private static final int TYPE_FOOTER = 1;
		protected static final int TYPE_ITEM = 10;
		private static final int TYPE_NULL = -1;

		@Override
		public int GetItemCount() {
			return notificationInfoList.size();
		}

		@Override
		public int getItemViewType(int position) {
			// The last adapter position gets the spinner footer when isFullScreen is true and an
			// empty TextView holder when it is false; every other position is a notification row.
			if (!isFullScreen && position + 1 == getItemCount()) {
				return TYPE_NULL;
			} else if (isFullScreen && position + 1 == getItemCount()) {
				return TYPE_FOOTER;
			} else {
				return TYPE_ITEM;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			if (viewType == TYPE_FOOTER) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				footerHolder = new FooterViewHolder(view);
				return footerHolder;
			} else if (viewType == TYPE_NULL) {
				return new NullViewHolder(new TextView(parent.getContext()));
			} else if (viewType == TYPE_ITEM) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				return new ItemViewHolder(view);
			}
			// Reached only for a view type other than the three constants above.
			return null;
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder footer = (FooterViewHolder) holder;
				// Hides the spinner once fewer items are held than the pages asked for imply; for
				// example page 2 with per_page 20 gives 40, so holding 35 items hides it, while
				// holding 40 keeps it and may start it turning.
				if (page * per_page > notificationInfoList.size()) {
					footer.footerRiv.setVisibility(View.GONE);
				} else if (footer.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
					footer.footerRiv.startRotate();
				}
			} else if (holder instanceof ItemViewHolder) {
				// position is used directly as an index into notificationInfoList.
				final NotificationInfo model = notificationInfoList.get(position);
				if (model.from != null) {
					if (!TextUtils.isEmpty(model.from.photo_url)) {
						Picasso.with(mContext).load(model.from.photo_url).placeholder(R.mipmap.head_default_1).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
					} else {
						Picasso.with(mContext).load(R.mipmap.head_default_1).into(((ItemViewHolder) holder).img_head);
					}
					((ItemViewHolder) holder).tv_name.setText(model.from.nickname);
					// Any gender value other than 2, including 0, gets the male background and
					// icon.
					if (model.from.gender != 2) {
						((ItemViewHolder) holder).layout_info.setBackgroundResource(R.drawable.bg_nearby_male);
						((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.ic_nearby_male);
					} else if (model.from.gender == 2) {
						((ItemViewHolder) holder).layout_info.setBackgroundResource(R.drawable.bg_nearby_female);
						((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.ic_nearby_female);
					}
					((ItemViewHolder) holder).tv_age.setText(MarketUtils.GetUserAgeByBirthday(model.from.birth));

					((ItemViewHolder) holder).img_head.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Taps on the user's own avatar do nothing; only another user's id,
							// compared with the stored "user_id" (default 0), opens the home page.
							if (model.from.user_id != sp.getInt("user_id", 0)) {
								Intent intent = new Intent(mContext, ActivityUserHomePage.class);
								intent.putExtra("user_id", model.from.user_id);
								startActivity(intent);
							}
						}
					});
				} else {
					// Recycled holders keep the previous row's avatar, name and listener, so this
					// branch resets them when the notification has no sender.
					Picasso.with(mContext).load(R.mipmap.head_default_1).into(((ItemViewHolder) holder).img_head);
					((ItemViewHolder) holder).tv_name.setText("");
					((ItemViewHolder) holder).img_head.setOnClickListener(null);
				}

				// Type 1 shows a like icon; type 2 shows the comment text, parsed as HTML.
				if (model.type == 1) {
					((ItemViewHolder) holder).img_like.setVisibility(View.VISIBLE);
					((ItemViewHolder) holder).tv_comment.setVisibility(View.GONE);
				} else if (model.type == 2) {
					((ItemViewHolder) holder).img_like.setVisibility(View.GONE);
					((ItemViewHolder) holder).tv_comment.setVisibility(View.VISIBLE);
					((ItemViewHolder) holder).tv_comment.setText(Html.fromHtml(model.comment));
				}
				((ItemViewHolder) holder).tv_time.setText(MarketUtils.CompareDate(model.created_at));

				// A moment with a photo shows the photo; without one it shows the moment text. A
				// tap on the row opens that moment's detail page.
				if (model.moment != null) {
					if (!TextUtils.isEmpty(model.moment.photo)) {
						((ItemViewHolder) holder).img_photo.setVisibility(View.VISIBLE);
						((ItemViewHolder) holder).tv_content.setVisibility(View.GONE);
						// Skips Glide's disk cache, rounds corners with a radius of 8 and shows
						// the placeholder until the photo loads.
						RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).transform(new GlideRoundTransform(8)).placeholder(R.mipmap.moment_img);
						Glide.with(mContext).load(model.moment.photo).apply(requestOptions).into(((ItemViewHolder) holder).img_photo);
					} else {
						((ItemViewHolder) holder).img_photo.setVisibility(View.GONE);
						((ItemViewHolder) holder).tv_content.setVisibility(View.VISIBLE);
						((ItemViewHolder) holder).tv_content.setText(model.moment.moment);
					}

					((ItemViewHolder) holder).layout_item.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(mContext, ActivityMomentDetail.class);
							intent.putExtra("moment_id", model.moment.id);
							startActivity(intent);
						}
					});
				} else {
					((ItemViewHolder) holder).img_photo.setVisibility(View.GONE);
					((ItemViewHolder) holder).tv_content.setVisibility(View.GONE);
					((ItemViewHolder) holder).layout_item.setOnClickListener(null);
				}
			}
		}

		/**
		 * Holds the row's views, looked up once when the holder is made, so binding does not
		 * search the layout again.
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public RelativeLayout layout_item;
			public ImageView img_head, img_sex, img_photo, img_like;
			public TextView tv_name, tv_content, tv_age, tv_time, tv_comment;
			public LinearLayout layout_info;

			public ItemViewHolder(View itemView) {
				super(itemView);
				layout_item = (RelativeLayout) itemView.findViewById(R.id.layout_item);
				img_head = (ImageView) itemView.findViewById(R.id.img_head);
				tv_name = (TextView) itemView.findViewById(R.id.tv_name);
				layout_info = (LinearLayout) itemView.findViewById(R.id.layout_info);
				img_sex = (ImageView) itemView.findViewById(R.id.img_sex);
				tv_age = (TextView) itemView.findViewById(R.id.tv_age);
				tv_content = (TextView) itemView.findViewById(R.id.tv_content);
				img_photo = (ImageView) itemView.findViewById(R.id.img_photo);
				tv_time = (TextView) itemView.findViewById(R.id.tv_time);
				tv_comment = (TextView) itemView.findViewById(R.id.tv_comment);
				img_like = (ImageView) itemView.findViewById(R.id.img_like);
			}
		}
	}
}
