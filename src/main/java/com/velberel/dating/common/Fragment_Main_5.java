/*
 * Shows a paged, pull-to-refresh feed of moments, with header buttons to refresh, add a moment and
 * open notifications, and per-row actions to like, report, block or delete. onCreateView reads the
 * saved token, registers a receiver and binds the views, then calls QueryMoment for page 1.
 * Pull-to-refresh, the refresh icon, load-more and refresh broadcasts each set flashtype_moment
 * and page_moment before calling QueryMoment. A full load replaces momentInfoList and builds a new
 * adapter; a load-more appends to the same list. The report, block, delete and like calls patch
 * that shared list in place and rebind it, and the inner adapter reads momentInfoList and
 * total_moment straight from the fragment.
 */
package com.velberel.dating.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.core.content.ContextCompat;

import com.velberel.dating.R;
import com.velberel.dating.activity.ActivityAddMoment;
import com.velberel.dating.activity.ActivityMessage;
import com.velberel.dating.activity.ActivityMomentDetail;
import com.velberel.dating.activity.ActivityNotification;
import com.velberel.dating.activity.ActivityUserHomePage;
import com.velberel.dating.model.DefaultModel;
import com.velberel.dating.model.MomentInfo;
import com.velberel.dating.model.MomentInfoList;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.recyclerview.SwipeRecyclerView;
import com.velberel.dating.recyclerview.SwipeRecyclerViewAdapter;
import com.velberel.dating.utils.CircleTransform;
import com.velberel.dating.utils.GlideCircleWithBorder;
import com.velberel.dating.utils.GlideRoundTransform;
import com.velberel.dating.utils.MarketUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Receives clicks for the header and layout_2 widgets, and acts as the listener whose onRefresh
 * and onUpLoad the moment list calls for pull-down and load-more.
 */
public class Fragment_Main_5 extends Fragment implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener {

    private Context mContext;
    private MyBroadcastReciver myReceiver;
    private SharedPreferences sp;
    /**
     * Read once in onCreateView, with "" when the key is missing, and sent unchanged with every
     * API call in this class.
     */
    private String token;

    private LinearLayout layout_1, layout_2;
    private ImageView img_head;
    private TextView tv_start, tv_name, tv_age, tv_location, tv_message_now, tv_cancel;
    private int step = 1;
    private UserInfo userInfo;

    private LinearLayout layout_info, layout_noinfo_moment;
    private ImageView img_sex, img_refresh_moment, img_add, img_notification;

    private TextView tv_notification_tip;

    private SwipeRefreshLayout mSwipeRefreshWidget_moment;
    private SwipeRecyclerView listview_moment;
    private WrapContentLinearLayoutManager mLayoutManager_moment;
    private MomentInfoNewAdapter momentInfoAdapter;
    /**
     * The list the adapter reads. A full load replaces it with the response's list, a load-more
     * appends to it, and block, delete and like change its items in place.
     */
    private List<MomentInfo> momentInfoList;

    /**
     * Set before a refresh or load-more request and cleared in every QueryMoment callback. While
     * it is true, the list's touch listener swallows touches.
     */
    private boolean mIsRefreshing_moment = false;
    /**
     * 1-based page number sent to the server. onRefresh resets it to 1 and onUpLoad advances it by
     * one.
     */
    private int page_moment = 1;
    /**
     * Page size sent with each query.
     */
    private int per_page_moment = 20;
    /**
     * Server-reported total number of moments, taken from each full load; the footer compares it
     * with the loaded count.
     */
    private int total_moment;

    protected Dialog_Loading_1.Builder dialog_loading_1;
    /**
     * Value 1 shows the loading dialog and 4 does not, but both replace the whole list; 3 appends
     * a page. QueryMoment does nothing for any other value.
     */
    private int flashtype_moment = 1;//1:新请求 3：上拉更多  4：下拉刷新

    private int ScreenWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        // The "setting" preferences also supply photo_url, moment_tip and user_id elsewhere in
        // this class.
        sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        token = sp.getString("token", "");

        // Registered here and unregistered in onDestroyView, so broadcasts are handled only while
        // this view exists. A refresh broadcast calls QueryMoment, which touches the views bound
        // below.
        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velberel.dating.chat_unread_ano_msg");
        intentFilter.addAction("com.velberel.dating.refresh_moment_list");
        intentFilter.addAction("com.velberel.dating.refresh_moment");
        intentFilter.addAction("com.velberel.dating.notification_unviewed_cnt");
        // Not exported on any release, so only this app's broadcasts on these actions reach it.
        ContextCompat.registerReceiver(mContext, myReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // One builder is kept for the fragment's life. Each request that wants a dialog calls
        // create().show() on it, and its callbacks call DialogStop on both success and failure.
        dialog_loading_1 = new Dialog_Loading_1.Builder(mContext);
        dialog_loading_1.setCannel(true);
        ScreenWidth = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();//屏幕宽

        View view = inflater.inflate(R.layout.fragment_main_5, container, false);
        // Must run before QueryMoment, because the query callbacks use the list, the refresh icon
        // and the empty-state layout.
        initView(view);

        // First load: flashtype_moment is still 1 and page_moment is 1, so the loading dialog
        // shows while page 1 is fetched.
        QueryMoment();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView on the same context, so the receiver does
        // not outlive the view it updates.
        mContext.unregisterReceiver(myReceiver);
        super.onDestroyView();
    }

    /**
     * Looks up every widget the fragment uses and attaches click handlers. It then sets up the
     * moment list's refresh spinner, layout manager and touch guard.
     */
    private void initView(View view) {
        layout_1 = view.findViewById(R.id.layout_1);
        img_head = view.findViewById(R.id.img_head);
        tv_start = view.findViewById(R.id.tv_start);
        tv_start.setOnClickListener(this);
        // Called after img_head is bound, because it loads the saved photo into that view.
        setView_1();


        layout_2 = view.findViewById(R.id.layout_2);
        tv_name = view.findViewById(R.id.tv_name);
        layout_info = view.findViewById(R.id.layout_info);
        img_sex = view.findViewById(R.id.img_sex);
        tv_age = view.findViewById(R.id.tv_age);
        tv_location = view.findViewById(R.id.tv_location);
        tv_message_now = view.findViewById(R.id.tv_message_now);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_message_now.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);

        layout_noinfo_moment = view.findViewById(R.id.layout_noinfo_moment);
        img_refresh_moment = view.findViewById(R.id.img_refresh_moment);
        img_add = view.findViewById(R.id.img_add);
        img_notification = view.findViewById(R.id.img_notification);
        tv_notification_tip = view.findViewById(R.id.tv_notification_tip);

        img_refresh_moment.setOnClickListener(this);
        img_add.setOnClickListener(this);
        img_notification.setOnClickListener(this);

        //Moment
        mSwipeRefreshWidget_moment = view.findViewById(R.id.swipe_refresh_widget_moment);
        listview_moment = view.findViewById(R.id.listview_moment);
        //配置色值
        mSwipeRefreshWidget_moment.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3,
                R.color.color4);
        // 手动设置刷新可以出现的起始和终点位置
        mSwipeRefreshWidget_moment.setProgressViewOffset(true, -50,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget_moment.setSize(SwipeRefreshLayout.DEFAULT);
        // Hands over the refresh layout and this fragment, whose onRefresh and onUpLoad then drive
        // the paging through QueryMoment.
        listview_moment.setOnRefreshAndLoadListener(mSwipeRefreshWidget_moment, this);
        // Adding or removing moments does not change the list view's own size, so it need not
        // re-measure itself.
        listview_moment.setHasFixedSize(true);
        mLayoutManager_moment = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listview_moment.setLayoutManager(mLayoutManager_moment);
        listview_moment.setItemAnimator(new DefaultItemAnimator());
        // Returning true consumes the event before the list handles it, so the list cannot be
        // scrolled into another load while a request is still running.
        listview_moment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsRefreshing_moment) {
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Shows the user's saved photo as a circle with a white border, using the default head image
     * as a placeholder. If no photo_url is stored, img_head keeps whatever the layout gives it.
     */
    private void setView_1() {
        String photo_url = sp.getString("photo_url", "");
        if (!TextUtils.isEmpty(photo_url)) {
            // With the disk cache turned off, the image is fetched again on each call instead of
            // being read from a cached copy.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE);
            options.transform(new GlideCircleWithBorder(mContext, 3, getResources().getColor(R.color.white)));
            options.placeholder(R.mipmap.head_default_1);
            Glide.with(mContext).load(photo_url).apply(options).into(img_head);
        }
    }

    //开始旋转
    private void StartTurnRound() {
        // The animation stays on the refresh icon until a QueryMoment callback calls EndTurnRound.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
        //实现逐帧转动,无停顿
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        img_refresh_moment.startAnimation(animation);
    }

    //停止旋转
    private void EndTurnRound() {
        // Every QueryMoment callback calls this, whether or not the icon was spinning.
        img_refresh_moment.clearAnimation();
    }

    /**
     * Picks the action by comparing the clicked view with the stored widget fields.
     */
    @Override
    public void onClick(View v) {
        // userInfo is never set (layout_2 stays hidden), so a tap without it does nothing.
        if (v == tv_message_now && userInfo != null) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityMessage.class);
            intent.putExtra("user_id", userInfo.user_id);
            intent.putExtra("nickname", userInfo.nickname);
            intent.putExtra("photo_url", userInfo.photo_url);
            // A status of 1 is sent to the chat screen as is_block 1; any other status is sent as
            // 0.
            if (userInfo.status == 1) {
                intent.putExtra("is_block", 1);//被用户block的
            } else {
                intent.putExtra("is_block", 0);//未被用户block的
            }
            intent.putExtra("is_anonymouschat", 1);//匿名
            intent.putExtra("is_msg_replied", 0);//对方未回复
            startActivity(intent);
        } else if (v == img_refresh_moment) {
            // Starts the icon spinning, then takes the same path as a pull-down refresh: page 1,
            // no loading dialog.
            StartTurnRound();
            onRefresh();
        } else if (v == img_add) {
            // While the stored moment_tip is 0, which is also the default when the key is missing,
            // the tip dialog opens instead of the add-moment screen.
            int moment_tip = sp.getInt("moment_tip", 0);
            if (moment_tip == 0) {
                Dialog_Moment_Tip.Builder builder = new Dialog_Moment_Tip.Builder(mContext);
                builder.create().show();
            } else {
                Intent intent = new Intent(mContext, ActivityAddMoment.class);
                startActivity(intent);
            }
        } else if (v == img_notification) {
            Intent intent = new Intent(mContext, ActivityNotification.class);
            startActivity(intent);
        }
    }

    /**
     * Fetches page_moment and handles the result according to flashtype_moment. For example, with
     * a total of 45 and a page size of 20, page 1 loads 20 rows, page 2 brings the list to 40 and
     * page 3 to 45. A fourth page comes back empty and ends the loading.
     */
    private void QueryMoment() {
        // The first load and a refresh both replace the whole list, and both callers set
        // page_moment to 1 beforehand.
        if (flashtype_moment == 1 || flashtype_moment == 4) {
            // Only the first load shows the dialog; a refresh already shows the swipe spinner.
            if (flashtype_moment == 1) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.create().show();
                }
            }
            ApiClient.getApiService().QueryMomentInfoList(token, page_moment, per_page_moment).enqueue(new BaseCallback<MomentInfoList>() {
                @Override
                protected void onSuccess(Call<Result<MomentInfoList>> call, MomentInfoList Data) {
                    if (dialog_loading_1 != null) {
                        dialog_loading_1.DialogStop();
                    }
                    // The icon, the busy flag and the swipe spinner are reset before the data is
                    // looked at, so they stop even when Data is null.
                    EndTurnRound();
                    mIsRefreshing_moment = false;
                    mSwipeRefreshWidget_moment.setRefreshing(false);

                    // A null Data leaves the list and the empty-state views as they were.
                    if (Data != null) {
                        // Saved for the footer, which shows its spinner only while fewer than this
                        // many moments are loaded.
                        total_moment = Data.total;
                        // The response's list itself becomes the shared list, and later load-more
                        // pages are added to it.
                        momentInfoList = Data.list;
                        if (momentInfoList != null && momentInfoList.size() > 0) {
                            mSwipeRefreshWidget_moment.setVisibility(View.VISIBLE);
                            layout_noinfo_moment.setVisibility(View.GONE);

                            // A new adapter is made for each full load and set on the list, so
                            // every row is bound again from the new data.
                            momentInfoAdapter = new MomentInfoNewAdapter();
                            listview_moment.setAdapter(momentInfoAdapter);
                        } else {
                            mSwipeRefreshWidget_moment.setVisibility(View.GONE);
                            layout_noinfo_moment.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                protected void onFail(Call<Result<MomentInfoList>> call, Throwable t, Response<Result<MomentInfoList>> response) {
                    if (dialog_loading_1 != null) {
                        dialog_loading_1.DialogStop();
                    }
                    EndTurnRound();
                    mIsRefreshing_moment = false;
                    mSwipeRefreshWidget_moment.setRefreshing(false);

                    // A failed full load shows the empty layout even if rows from an earlier load
                    // were on screen.
                    mSwipeRefreshWidget_moment.setVisibility(View.GONE);
                    layout_noinfo_moment.setVisibility(View.VISIBLE);
                }
            });
        } else if (flashtype_moment == 3) {
            ApiClient.getApiService().QueryMomentInfoList(token, page_moment, per_page_moment).enqueue(new BaseCallback<MomentInfoList>() {
                @Override
                protected void onSuccess(Call<Result<MomentInfoList>> call, MomentInfoList Data) {
                    EndTurnRound();
                    mIsRefreshing_moment = false;
                    mSwipeRefreshWidget_moment.setRefreshing(false);
                    if (Data != null) {
                        if (Data.list != null && Data.list.size() > 0) {
                            // A non-empty page ends the load normally, then its items are added in
                            // order to the list the adapter reads before the adapter is told to
                            // redraw.
                            listview_moment.completeLoad();
                            for (int i = 0; i < Data.list.size(); i++) {
                                momentInfoList.add(Data.list.get(i));
                            }
                            momentInfoAdapter.notifyDataSetChanged();
                        } else {
                            // An empty page ends loading through completeAllLoad and adds nothing.
                            listview_moment.completeAllLoad("");
                        }
                    }
                }

                @Override
                protected void onFail(Call<Result<MomentInfoList>> call, Throwable t, Response<Result<MomentInfoList>> response) {
                    EndTurnRound();
                    mIsRefreshing_moment = false;
                    mSwipeRefreshWidget_moment.setRefreshing(false);
                    // The page was not loaded, so the next load-more asks for it again.
                    page_moment--;
                    listview_moment.completeLoad();
                }
            });
        }

    }

    /**
     * Shows the loading dialog, sends the report, and on success shows a toast. The list is not
     * changed, so the reported moment stays visible.
     */
    private void ReportMomentRequest(int moment_id) {
        if (dialog_loading_1 != null) {
            dialog_loading_1.create().show();
        }
        ApiClient.getApiService().ReportMomentRequest(token, moment_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void Data) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.DialogStop();
                }
                Toast.makeText(mContext, "Reported successfully", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.DialogStop();
                }
                // After the dialog is stopped, the failure goes to BaseCallback's own onFail
                // handling.
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Shows the loading dialog and sends the block. On success it removes the matching moment from
     * the list and redraws, so the moment disappears without a reload.
     */
    private void BlockMomentRequest(int moment_id) {
        if (dialog_loading_1 != null) {
            dialog_loading_1.create().show();
        }
        ApiClient.getApiService().BlockMomentRequest(token, moment_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void Data) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.DialogStop();
                }
                Toast.makeText(mContext, "Blocked successfully", Toast.LENGTH_SHORT).show();

                if (momentInfoList != null && momentInfoList.size() > 0) {
                    for (int i = 0; i < momentInfoList.size(); i++) {
                        MomentInfo momentInfo = momentInfoList.get(i);
                        // Only the first moment with this id is removed. The break right after
                        // remove stops the loop from going on over indices that have shifted.
                        if (momentInfo.id == moment_id) {
                            momentInfoList.remove(momentInfo);
                            break;
                        }
                    }
                    if (momentInfoAdapter != null) {
                        momentInfoAdapter.notifyDataSetChanged();
                    }
                }

            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.DialogStop();
                }
                // On failure the list is left as it was, so the moment stays on screen.
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Works like the block request, using the delete call and message: on success the first moment
     * with this id is removed from the list and the list is redrawn.
     */
    private void DeleteMomentRequest(int moment_id) {
        if (dialog_loading_1 != null) {
            dialog_loading_1.create().show();
        }
        ApiClient.getApiService().DeleteMomentRequest(token, moment_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void Data) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.DialogStop();
                }
                Toast.makeText(mContext, "Delete successfully", Toast.LENGTH_SHORT).show();

                if (momentInfoList != null && momentInfoList.size() > 0) {
                    for (int i = 0; i < momentInfoList.size(); i++) {
                        MomentInfo momentInfo = momentInfoList.get(i);
                        if (momentInfo.id == moment_id) {
                            momentInfoList.remove(momentInfo);
                            break;
                        }
                    }
                    if (momentInfoAdapter != null) {
                        momentInfoAdapter.notifyDataSetChanged();
                    }
                }

            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Sends a like without a loading dialog. On success it copies the server's like count into the
     * matching moment and marks it liked; for example, 4 likes becomes the server's 5 and the row
     * shows "5" with the selected icon.
     */
    private void LikeMoment(int moment_id) {
        ApiClient.getApiService().LikeMomentRequest(token, moment_id).enqueue(new BaseCallback<DefaultModel>() {
            @Override
            protected void onSuccess(Call<Result<DefaultModel>> call, DefaultModel Data) {
                if (Data != null) {
                    if (momentInfoList != null && momentInfoList.size() > 0) {
                        for (int i = 0; i < momentInfoList.size(); i++) {
                            MomentInfo momentInfo = momentInfoList.get(i);
                            if (momentInfo.id == moment_id) {
                                momentInfo.like_num = Data.like_num;
                                momentInfo.is_like = 1;
                                break;
                            }
                        }
                        momentInfoAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            protected void onFail(Call<Result<DefaultModel>> call, Throwable t, Response<Result<DefaultModel>> response) {
                // Only the base failure handling runs. The moment keeps is_like 0, so its like
                // button can be tapped again.
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Runs on a pull-down gesture and from the refresh icon. It reloads page 1 through the branch
     * that has no dialog.
     */
    @Override
    public void onRefresh() {
        mIsRefreshing_moment = true;
        flashtype_moment = 4;
        page_moment = 1;
        QueryMoment();
    }

    /**
     * The page is advanced before the request; if the request fails, the callback steps it back.
     * For example, page 2 goes to 3, and a failure returns it to 2.
     */
    @Override
    public void onUpLoad() {
        mIsRefreshing_moment = true;
        flashtype_moment = 3;
        page_moment++;
        QueryMoment();
    }

    //MomentInfoNewAdapter
    public class MomentInfoNewAdapter extends SwipeRecyclerViewAdapter {

        /**
         * View-type codes. Moment rows use TYPE_ITEM, and the last adapter position uses
         * TYPE_FOOTER or TYPE_NULL.
         */
        protected static final int TYPE_ITEM = 10;//普通项布局
        private static final int TYPE_FOOTER = 1;//底部提示布局
        private static final int TYPE_NULL = -1;//空

        /**
         * The last adapter position is never a moment. It is the footer when the inherited
         * isFullScreen flag is set and a blank view when it is not; all earlier positions are
         * moment rows.
         */
        @Override
        public int getItemViewType(int position) {
            if (!isFullScreen) {
                if (position + 1 == getItemCount()) {
                    return TYPE_NULL;
                }
            }
            if (isFullScreen) {
                if (position + 1 == getItemCount()) {
                    return TYPE_FOOTER;
                }
            }
            return TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            if (viewType == TYPE_FOOTER) {
                View view_footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view_footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The footer holder is also kept in the inherited footerHolder field.
                footerHolder = new FooterViewHolder(view_footer);
                viewHolder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                // A bare TextView fills the last slot when the footer is not used.
                viewHolder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM) {
                View view_item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_new, null);
                view_item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                viewHolder = new ItemViewHolder(view_item);
            }
            return viewHolder;
        }

        @Override
        public int GetItemCount() {
            return momentInfoList.size();
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof FooterViewHolder) {
                FooterViewHolder holder = (FooterViewHolder) viewHolder;
                // The footer spins while moments remain on the server and loading is not complete.
                // For example, 40 loaded of 45 spins, and 45 of 45 hides it.
                if (momentInfoList.size() < total_moment) {
                    if (holder.footerRiv.getVisibility() == View.VISIBLE) {
                        if (!isComplete) {
                            holder.footerRiv.startRotate();
                        }
                    }
                } else {
                    holder.footerRiv.setVisibility(View.GONE);
                }
            } else if (viewHolder instanceof ItemViewHolder) {
                // Moment rows come only from positions before the last, so position indexes the
                // shared list directly.
                MomentInfo momentInfo = momentInfoList.get(position);

                // Avatar, name, gender style, age and profile link all depend on the author
                // object.
                if (momentInfo.from != null) {
                    if (!TextUtils.isEmpty(momentInfo.from.photo_url)) {
                        // A non-empty photo URL is drawn as a circle with the default head as a
                        // placeholder; otherwise the default head is shown.
                        Picasso.with(mContext).load(momentInfo.from.photo_url).placeholder(R.mipmap.head_default_1).transform(new CircleTransform()).into(((ItemViewHolder) viewHolder).img_head);
                    } else {
                        Picasso.with(mContext).load(R.mipmap.head_default_1).into(((ItemViewHolder) viewHolder).img_head);
                    }
                    ((ItemViewHolder) viewHolder).tv_name.setText(momentInfo.from.nickname);
                    // Gender 1 uses the male style and 2 the female style; any other value sets
                    // neither.
                    if (momentInfo.from.gender == 1) {
                        ((ItemViewHolder) viewHolder).layout_info.setBackgroundResource(R.drawable.bg_nearby_male);
                        ((ItemViewHolder) viewHolder).img_sex.setImageResource(R.mipmap.ic_nearby_male);
                    } else if (momentInfo.from.gender == 2) {
                        ((ItemViewHolder) viewHolder).layout_info.setBackgroundResource(R.drawable.bg_nearby_female);
                        ((ItemViewHolder) viewHolder).img_sex.setImageResource(R.mipmap.ic_nearby_female);
                    }
                    ((ItemViewHolder) viewHolder).tv_age.setText(MarketUtils.GetUserAgeByBirthday(momentInfo.from.birth));

                    ((ItemViewHolder) viewHolder).img_head.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping your own avatar does nothing. The author id is compared with
                            // the saved user_id, which defaults to 0.
                            if (momentInfo.from.user_id != sp.getInt("user_id", 0)) {
                                Intent intent = new Intent(mContext, ActivityUserHomePage.class);
                                intent.putExtra("user_id", momentInfo.from.user_id);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    // A moment without an author shows no one's avatar or name, and its avatar
                    // opens nothing.
                    Picasso.with(mContext).load(R.mipmap.head_default_1).into(((ItemViewHolder) viewHolder).img_head);
                    ((ItemViewHolder) viewHolder).tv_name.setText("");
                    ((ItemViewHolder) viewHolder).img_head.setOnClickListener(null);
                }

                ((ItemViewHolder) viewHolder).tv_time.setText(MarketUtils.CompareDate(momentInfo.created_at));
                // Empty or null text hides the content view.
                if (TextUtils.isEmpty(momentInfo.moment)) {
                    ((ItemViewHolder) viewHolder).tv_content.setVisibility(View.GONE);
                } else {
                    ((ItemViewHolder) viewHolder).tv_content.setVisibility(View.VISIBLE);
                    ((ItemViewHolder) viewHolder).tv_content.setText(Html.fromHtml(momentInfo.moment));//Html.fromHtml()来去除html的标签
                }

                // A moment with no photo hides the image view. Otherwise the photo loads with
                // rounded corners, a placeholder and no disk cache.
                if (TextUtils.isEmpty(momentInfo.photo)) {
                    ((ItemViewHolder) viewHolder).img_photo.setVisibility(View.GONE);
                } else {
                    ((ItemViewHolder) viewHolder).img_photo.setVisibility(View.VISIBLE);

                    RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE);
                    options.transform(new GlideRoundTransform(8));
                    options.placeholder(R.mipmap.moment_img);
                    Glide.with(mContext).load(momentInfo.photo).apply(options).into(((ItemViewHolder) viewHolder).img_photo);
                }

                // Joins the non-null place names with ", " and trims a trailing separator. For
                // example, city "Lyon" alone gives "Lyon, " and then "Lyon", and city plus country
                // gives "Lyon, France". An empty result hides the location row.
                String location = "";
                if (momentInfo.city != null) {
                    location += momentInfo.city.name + ", ";
                }
                if (momentInfo.state != null) {
                    location += momentInfo.state.name + ", ";
                }
                if (momentInfo.country != null) {
                    location += momentInfo.country.name;
                }
                if (location.endsWith(", ")) {
                    location = location.substring(0, location.length() - 2);
                }
                if (TextUtils.isEmpty(location)) {
                    ((ItemViewHolder) viewHolder).layout_location.setVisibility(View.GONE);
                } else {
                    ((ItemViewHolder) viewHolder).layout_location.setVisibility(View.VISIBLE);
                    ((ItemViewHolder) viewHolder).tv_location.setText(location);
                }

                // Shows the selected icon only for is_like 1.
                if (momentInfo.is_like == 1) {
                    ((ItemViewHolder) viewHolder).img_like.setImageResource(R.mipmap.moment_like_select);
                } else {
                    ((ItemViewHolder) viewHolder).img_like.setImageResource(R.mipmap.moment_like_normal);
                }
                // A count of zero shows the label "Like" or "Comment" in place of the number.
                if (momentInfo.like_num == 0) {
                    ((ItemViewHolder) viewHolder).tv_like.setText("Like");
                } else {
                    ((ItemViewHolder) viewHolder).tv_like.setText(String.valueOf(momentInfo.like_num));
                }
                if (momentInfo.comment_num == 0) {
                    ((ItemViewHolder) viewHolder).tv_comment.setText("Comment");
                } else {
                    ((ItemViewHolder) viewHolder).tv_comment.setText(String.valueOf(momentInfo.comment_num));
                }

                ((ItemViewHolder) viewHolder).img_like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A like is sent only while the moment is not yet liked; this code has no
                        // unlike path.
                        if (momentInfo.is_like == 0) {
                            LikeMoment(momentInfo.id);
                        }
                    }
                });
                ((ItemViewHolder) viewHolder).img_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu gets the author's id, or 0 when the moment has no author. Each
                        // button sends its request for this moment and then dismisses the dialog.
                        Dialog_OperateMoment.Builder builder = new Dialog_OperateMoment.Builder(mContext, momentInfo.from == null ? 0 : momentInfo.from.user_id);
                        builder.setCannel(true);
                        builder.setReportButton(new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ReportMomentRequest(momentInfo.id);
                                dialogInterface.dismiss();
                            }
                        });
                        builder.setBlockButton(new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                BlockMomentRequest(momentInfo.id);
                                dialogInterface.dismiss();
                            }
                        });
                        builder.setDeleteButton(new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                DeleteMomentRequest(momentInfo.id);
                                dialogInterface.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                });

                ((ItemViewHolder) viewHolder).layout_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the detail screen for this moment by its id.
                        Intent intent_moment = new Intent();
                        intent_moment.setClass(mContext, ActivityMomentDetail.class);
                        intent_moment.putExtra("moment_id", momentInfo.id);
                        // The author's nickname is passed along, empty for a moment without an
                        // author.
                        intent_moment.putExtra("nickname", momentInfo.from == null ? "" : momentInfo.from.nickname);
                        startActivity(intent_moment);
                    }
                });

            }
        }

        //ItemViewHolder
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            /**
             * View references for one moment row, looked up once so binding does not search the
             * layout again.
             */
            public LinearLayout layout_item;
            public ImageView img_head;
            public TextView tv_name;
            public LinearLayout layout_info;
            public ImageView img_sex;
            public TextView tv_age;
            public TextView tv_time;
            public ImageView img_more;
            public TextView tv_content;
            public ImageView img_photo;
            public LinearLayout layout_location;
            public TextView tv_location;
            public ImageView img_like;
            public TextView tv_like;
            public ImageView img_comment;
            public TextView tv_comment;

            /**
             * Every field is taken from the item_moment_new layout that onCreateItemViewHolder
             * inflates.
             */
            public ItemViewHolder(View view) {
                super(view);

                layout_item = view.findViewById(R.id.layout_item);
                img_head = view.findViewById(R.id.img_head);
                tv_name = view.findViewById(R.id.tv_name);
                layout_info = view.findViewById(R.id.layout_info);
                img_sex = view.findViewById(R.id.img_sex);
                tv_age = view.findViewById(R.id.tv_age);
                tv_time = view.findViewById(R.id.tv_time);
                img_more = view.findViewById(R.id.img_more);
                tv_content = view.findViewById(R.id.tv_content);
                img_photo = view.findViewById(R.id.img_photo);
                layout_location = view.findViewById(R.id.layout_location);
                tv_location = view.findViewById(R.id.tv_location);
                img_like = view.findViewById(R.id.img_like);
                tv_like = view.findViewById(R.id.tv_like);
                img_comment = view.findViewById(R.id.img_comment);
                tv_comment = view.findViewById(R.id.tv_comment);
            }
        }
    }

    //广播接收
    public class MyBroadcastReciver extends BroadcastReceiver {

        /**
         * Handles the actions registered in onCreateView. The two refresh actions reload from
         * page 1, and the count action drives the notification badge.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The unread-chat action is registered but has no handling in this branch.
            if (action.equals("com.velberel.dating.chat_unread_ano_msg")) {
            } else if (action.equals("com.velberel.dating.refresh_moment_list")
                    || action.equals("com.velberel.dating.refresh_moment")) {
                // Mirrors onRefresh by setting the same state directly, so either refresh action
                // reloads page 1 without the dialog.
                mIsRefreshing_moment = true;
                flashtype_moment = 4;
                page_moment = 1;
                QueryMoment();
            } else if (action.equals("com.velberel.dating.notification_unviewed_cnt")) {
                // A positive count shows the badge with the number; 0, or a missing "cnt" extra,
                // hides it. For example, cnt 3 shows "3".
                int unviewed_cnt = intent.getIntExtra("cnt", 0);
                if (unviewed_cnt > 0) {
                    tv_notification_tip.setVisibility(View.VISIBLE);
                    tv_notification_tip.setText(String.valueOf(unviewed_cnt));
                } else {
                    tv_notification_tip.setVisibility(View.GONE);
                }
            }
        }
    }
}
