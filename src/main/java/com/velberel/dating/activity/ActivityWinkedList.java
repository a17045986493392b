/*
 * Shows one of five user lists, picked by the "type" intent extra, as a grid of three cards per
 * row inside a pull-to-refresh recycler list. onCreate reads type, sets the title and edit button,
 * then calls the matching Query method. onRefresh and onUpLoad set page and flashtype and call
 * that same method. Its callbacks replace or append to userInfoList, regroup it into dataList
 * through initData, and rebuild or notify the adapter. In edit mode (choose == 2) each card shows
 * a close icon; confirming sends a per-type removal request, drops the user from userInfoList and
 * sends a broadcast. userInfoList, dataList, total, page and the loading flags are shared by the
 * callbacks, the adapter and the button handlers.
 */
package com.velberel.dating.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Model;
import com.velberel.dating.common.WrapContentLinearLayoutManager;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.model.UserInfoList;
import com.velberel.dating.model.UserInfo_Winked;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.recyclerview.SwipeRecyclerView;
import com.velberel.dating.recyclerview.SwipeRecyclerViewAdapter;
import com.velberel.dating.utils.DoubleUtils;
import com.velberel.dating.utils.MarketUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * user info list page
 *
 */
public class ActivityWinkedList extends ActivityBase implements View.OnClickListener,
        SwipeRecyclerView.OnRefreshAndLoadListener {
    /**
     * Set once from the intent in initParam. Values 1 to 5 choose the title, the query method and
     * the removal action. Type 5 also hides the edit button, only types 1 and 5 show the new
     * badge, and type 4 hides the message button.
     */
    private int type;//type
    /**
     * Flat list of users in server order, gathered across pages. It is null until the first
     * successful response and may be null afterwards if a response carries no users. initData
     * regroups it, and the removal callbacks edit it in place.
     */
    private List<UserInfo> userInfoList;//data list
    /**
     * Rows of up to three users, rebuilt from scratch by initData every time userInfoList changes.
     * The adapter counts and binds from this list, so it must be regrouped before any
     * notifyDataSetChanged or setAdapter call.
     */
    private List<UserInfo_Winked> dataList;
    /**
     * A new adapter is created on each successful first load or refresh that returns users, and it
     * stays null until then. Load-more and removals only notify the existing one.
     */
    private UserInfoAdapter userInfoAdapter;
    /**
     * Assigned in onCreate before initView, which needs it for the layout manager. The adapter's
     * tempWidth also reads it when the adapter is constructed.
     */
    private Context mContext;
    /**
     * Empty-state panel. It is shown in place of the refresh widget when a list comes back empty
     * or null, when a first load fails, or when the last user is removed.
     */
    private LinearLayout layout_noinfo;
    /**
     * Tapping this image spins it and calls onRefresh; EndTurnRound stops the spin when the
     * response or failure arrives.
     */
    private ImageView img_refresh;

    /**
     * 1 is normal mode and 2 is edit mode. TopRightButtonClick toggles between them, and the
     * adapter shows close icons only when the value is 2.
     */
    private int choose = 1;
    private SwipeRecyclerView listview;
    private WrapContentLinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshWidget;
    /**
     * Set true by onRefresh and onUpLoad and cleared by every callback. While it is true, the
     * touch listener in initView swallows all touches on the list.
     */
    private boolean mIsRefreshing = false;
    /**
     * One-based page number sent with each query. onRefresh resets it to 1, onUpLoad increments it
     * first, and a failed load-more decrements it again.
     */
    private int page = 1;
    private int per_page = 50;
    /**
     * Selects how a Query method behaves: 1 is the first load from onCreate, 4 is a refresh that
     * replaces the list, and 3 is a load-more that appends. Once onRefresh or onUpLoad has run, it
     * never returns to 1.
     */
    private int flashtype = 1;
    /**
     * Total count reported by the server. The footer hides its spinner once userInfoList holds at
     * least this many users.
     */
    private int total;
    /**
     * Width of the default display in pixels, read once in onCreate. The adapter derives its card
     * size from it.
     */
    private int ScreenWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initParam();

        // Android only accepts window feature requests before content is added, so this call must
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_winkedlist);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(true);
        // A type outside 1 to 5 matches no branch, so no title is set and, further down, no query
        // is sent.
        if (type == 1) {
            super.setTopTitle(getResources().getString(R.string.acp_wink_me));
        } else if (type == 2) {
            super.setTopTitle(getResources().getString(R.string.acp_me_wink));
        } else if (type == 3) {
            super.setTopTitle(getResources().getString(R.string.acp_video_chat));
        } else if (type == 4) {
            super.setTopTitle(getResources().getString(R.string.acp_block));
        } else if (type == 5) {
            super.setTopTitle("Views Me");
        }
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        // Type 5 gets no edit button, so choose stays 1 for that list and its close icons never
        // show.
        if (type == 5) {
            super.SetIsShowRightTextview(false);
        } else {
            super.SetIsShowRightTextview(true);
            super.SetRightTextviewStr(getResources().getString(R.string.acp_edit));
        }
        super.onCreate(savedInstanceState);
        super.SetTopLayoutBGColor(R.color.bg_gray);
        mContext = this;
        // Needed before initView and before any adapter is created, because tempWidth divides this
        // width into three columns.
        ScreenWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        initView();
        // First load: flashtype is still 1 and page is 1, so the chosen Query method takes its
        // initial-load branch with the loading dialog.
        if (type == 1) {
            QueryWinkedMe();
        } else if (type == 2) {
            QueryMeWinked();
        } else if (type == 3) {
            QueryVideoChat();
        } else if (type == 4) {
            QueryBlocked();
        } else if (type == 5) {
            QueryViewsMe();
        }
    }

    private void initParam() {
        // A missing extra falls back to 1, the first list type.
        type = getIntent().getIntExtra("type", 1);
    }

    /**
     * Initialize views
     */
    private void initView() {
        // Wires up the refresh widget and the recycler list. It must run after setContentView and
        // after mContext is set, since the layout manager is built with mContext.
        layout_noinfo = (LinearLayout) findViewById(R.id.layout_noinfo);
        img_refresh = (ImageView) findViewById(R.id.img_refresh);
        img_refresh.setOnClickListener(this);
        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        listview = (SwipeRecyclerView) findViewById(R.id.listview);
        mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        // The spinner starts at -50 px and comes to rest 50 dp below the top. For example, on a
        // screen with density 3 the end offset is 150 px.
        mSwipeRefreshWidget.setProgressViewOffset(true, -50, (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50, this.getResources().getDisplayMetrics())));
        mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);
        // Registers this activity as both the pull-to-refresh and the load-more listener, so
        // onRefresh and onUpLoad are the entry points for those gestures.
        listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);
        listview.setHasFixedSize(true);
        mLayoutManager = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listview.setLayoutManager(mLayoutManager);
        listview.setItemAnimator(new DefaultItemAnimator());
        // Returning true consumes the touch event, so while a refresh or load-more is in flight
        // the list neither scrolls nor passes clicks to its cards. Returning false lets touches
        // through as usual.
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsRefreshing) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Group the user list into rows of three
     */
    private void initData() {
        // Rows are cut from userInfoList in order, three per row, and the last row may be short.
        // With 7 users: 7 / 3.0 rounds up to 3 rows, holding users 0 to 2, 3 to 5, and 6 followed
        // by two nulls. With 0 users there are no rows. userInfoList must not be null here.
        dataList = new ArrayList<>();
        // The row count is the user count over three, rounded up by Math.ceil, so a partial last
        // row still gets a row.
        int size = (int) Math.ceil(DoubleUtils.div(userInfoList.size(), 3.0));
        int index = 0;
        for (int i = 0; i < size; i++) {
            UserInfo_Winked model = new UserInfo_Winked();
            try {
                // index always equals i, so this row takes items index*3 to index*3+2. On the last
                // row, get past the end throws, the empty catch swallows it, and the slot stays
                // null, which the adapter shows as an invisible card.
                model.userInfo_1 = userInfoList.get(index * 3);
            } catch (Exception e) {
            }
            try {
                model.userInfo_2 = userInfoList.get(index * 3 + 1);
            } catch (Exception e) {
            }
            try {
                model.userInfo_3 = userInfoList.get(index * 3 + 2);
            } catch (Exception e) {
            }
            dataList.add(model);
            index++;
        }
    }

    /**
     * Hides the list, shows the empty panel and spins img_refresh at a constant rate through the
     * LinearInterpolator. onClick calls this just before onRefresh, so the panel stays visible
     * until the refresh callback decides what to show.
     */
    private void StartTurnRound() {
        mSwipeRefreshWidget.setVisibility(View.GONE);
        layout_noinfo.setVisibility(View.VISIBLE);
        Animation rotate = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
        LinearInterpolator lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        img_refresh.startAnimation(rotate);
    }

    /**
     * Every refresh and load-more callback calls this, whether it succeeds or fails, so a spin
     * started by StartTurnRound always stops when the response arrives.
     */
    private void EndTurnRound() {
        img_refresh.clearAnimation();
    }

    /**
     * Query people who like me
     */
    private void QueryWinkedMe() {
        // The first-load branch only sends a request while there is no list yet. Calling it again
        // after users have loaded does nothing.
        if (flashtype == 1) {
            if (userInfoList == null || userInfoList.size() <= 0) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.create().show();
                }
                // The request is asynchronous, and page and per_page are read when it is enqueued.
                // The callbacks below run later and read flashtype as it is at that moment.
                ApiClient.getApiService().queryWinkedMeUsers(token, page, per_page).enqueue(new BaseCallback<UserInfoList>() {
                    @Override
                    protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }
                        // The refresh flags are cleared before data is inspected, so the touch
                        // block and spinner end even when the response body is null.
                        mIsRefreshing = false;
                        mSwipeRefreshWidget.setRefreshing(false);
                        // A null body leaves the views and lists as they were.
                        if (data != null) {
                            userInfoList = data.users;
                            total = data.total;
                            // This check covers both a null and an empty users list, and either
                            // one shows the empty panel.
                            if (userInfoList != null && userInfoList.size() > 0) {
                                mSwipeRefreshWidget.setVisibility(View.VISIBLE);
                                layout_noinfo.setVisibility(View.GONE);
                                initData();
                                // A fresh adapter is built for each replaced list, so tempWidth
                                // and the base adapter's footer state start over.
                                userInfoAdapter = new UserInfoAdapter();
                                listview.setAdapter(userInfoAdapter);
                            } else {
                                mSwipeRefreshWidget.setVisibility(View.GONE);
                                layout_noinfo.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<UserInfoList>> call, Throwable error, Response<Result<UserInfoList>> response) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }
                        mIsRefreshing = false;
                        mSwipeRefreshWidget.setRefreshing(false);
                        mSwipeRefreshWidget.setVisibility(View.GONE);
                        layout_noinfo.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else if (flashtype == 3 || flashtype == 4) {
            // Refresh and load-more share this call. page was already set by onRefresh (1) or
            // onUpLoad (incremented) before it was sent.
            ApiClient.getApiService().queryWinkedMeUsers(token, page, per_page).enqueue(new BaseCallback<UserInfoList>() {
                @Override
                protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                    EndTurnRound();
                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);
                    if (data != null) {
                        // flashtype 4 replaces the whole list and rebuilds the adapter, in the
                        // same way as a first load.
                        if (flashtype == 4) {
                            userInfoList = data.users;
                            total = data.total;
                            if (userInfoList != null && userInfoList.size() > 0) {
                                mSwipeRefreshWidget.setVisibility(View.VISIBLE);
                                layout_noinfo.setVisibility(View.GONE);
                                initData();
                                userInfoAdapter = new UserInfoAdapter();
                                listview.setAdapter(userInfoAdapter);
                            } else {
                                mSwipeRefreshWidget.setVisibility(View.GONE);
                                layout_noinfo.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Every load-more success calls this before the new users are merged
                            // in.
                            listview.completeLoad();
                            if (data.users != null) {
                                // New users are appended, then the whole grid is regrouped,
                                // because earlier rows can change. For example, 50 users make 17
                                // rows, the last holding users 48 and 49. After 50 more arrive,
                                // row 16 holds 48, 49 and 50, and there are 34 rows. That is why
                                // the full notifyDataSetChanged is used.
                                for (int i = 0; i < data.users.size(); i++) {
                                    UserInfo model = data.users.get(i);
                                    userInfoList.add(model);
                                }
                                initData();
                                userInfoAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                // A failed refresh or load-more stops the spinners, and a failed load-more steps
                // the page back so the next one asks for it again; the list already on screen
                // stays as it is.
                @Override
                protected void onFail(Call<Result<UserInfoList>> call, Throwable error, Response<Result<UserInfoList>> response) {
                    EndTurnRound();
                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);
                    if (flashtype == 3) {
                        page--;
                    }
                }
            });
        }
    }

    /**
     * Query people I like
     */
    private void QueryMeWinked() {
        if (flashtype == 1) {
            // Skips the request when a list is already loaded, so only the first call from
            // onCreate fetches.
            if (userInfoList == null || userInfoList.size() <= 0) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.create().show();
                }
                ApiClient.getApiService().queryMeWinkedUsers(token, page, per_page).enqueue(new BaseCallback<UserInfoList>() {
                    @Override
                    protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }
                        mIsRefreshing = false;
                        mSwipeRefreshWidget.setRefreshing(false);
                        // Refresh flags were cleared above; a null body changes nothing else.
                        if (data != null) {
                            userInfoList = data.users;
                            total = data.total;
                            if (userInfoList != null && userInfoList.size() > 0) {
                                mSwipeRefreshWidget.setVisibility(View.VISIBLE);
                                layout_noinfo.setVisibility(View.GONE);
                                initData();
                                // Replaces any earlier adapter so rows bind from the new dataList.
                                userInfoAdapter = new UserInfoAdapter();
                                listview.setAdapter(userInfoAdapter);
                            } else {
                                mSwipeRefreshWidget.setVisibility(View.GONE);
                                layout_noinfo.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<UserInfoList>> call, Throwable error, Response<Result<UserInfoList>> response) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }
                        mIsRefreshing = false;
                        mSwipeRefreshWidget.setRefreshing(false);
                        mSwipeRefreshWidget.setVisibility(View.GONE);
                        layout_noinfo.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else if (flashtype == 3 || flashtype == 4) {
            // The page sent here was set by onRefresh or onUpLoad before this call.
            ApiClient.getApiService().queryMeWinkedUsers(token, page, per_page).enqueue(new BaseCallback<UserInfoList>() {
                @Override
                protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                    EndTurnRound();
                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);
                    if (data != null) {
                        // On refresh the list is swapped wholesale; an empty page shows the empty
                        // panel instead.
                        if (flashtype == 4) {
                            userInfoList = data.users;
                            total = data.total;
                            if (userInfoList != null && userInfoList.size() > 0) {
                                mSwipeRefreshWidget.setVisibility(View.VISIBLE);
                                layout_noinfo.setVisibility(View.GONE);
                                initData();
                                userInfoAdapter = new UserInfoAdapter();
                                listview.setAdapter(userInfoAdapter);
                            } else {
                                mSwipeRefreshWidget.setVisibility(View.GONE);
                                layout_noinfo.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // On load-more the page's users are appended and the grid is
                            // regrouped, so partial last rows fill up.
                            listview.completeLoad();
                            if (data.users != null) {
                                for (int i = 0; i < data.users.size(); i++) {
                                    UserInfo model = data.users.get(i);
                                    userInfoList.add(model);
                                }
                                initData();
                                userInfoAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                @Override
                protected void onFail(Call<Result<UserInfoList>> call, Throwable error, Response<Result<UserInfoList>> response) {
                    EndTurnRound();
                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);
                    // Only a failed load-more rolls page back. A failed refresh keeps page at 1
                    // and the old rows stay on screen.
                    if (flashtype == 3) {
                        page--;
                    }
                }
            });
        }
    }

    /**
     * Query the people who VideoChat
     */
    private void QueryVideoChat() {
        if (flashtype == 1) {
            // The first-load request goes out only while no users are held.
            if (userInfoList == null || userInfoList.size() <= 0) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.create().show();
                }
                ApiClient.getApiService().queryVideoChatUsers(token, page, per_page).enqueue(new BaseCallback<UserInfoList>() {
                    @Override
                    protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }
                        mIsRefreshing = false;
                        mSwipeRefreshWidget.setRefreshing(false);
                        // Null data changes nothing beyond the cleared refresh flags.
                        if (data != null) {
                            userInfoList = data.users;
                            total = data.total;
                            if (userInfoList != null && userInfoList.size() > 0) {
                                mSwipeRefreshWidget.setVisibility(View.VISIBLE);
                                layout_noinfo.setVisibility(View.GONE);
                                initData();
                                userInfoAdapter = new UserInfoAdapter();
                                listview.setAdapter(userInfoAdapter);
                            } else {
                                mSwipeRefreshWidget.setVisibility(View.GONE);
                                layout_noinfo.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<UserInfoList>> call, Throwable error, Response<Result<UserInfoList>> response) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }
                        mIsRefreshing = false;
                        mSwipeRefreshWidget.setRefreshing(false);
                        mSwipeRefreshWidget.setVisibility(View.GONE);
                        layout_noinfo.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else if (flashtype == 3 || flashtype == 4) {
            // Used for both refresh and load-more; flashtype decides in the callback which one it
            // was.
            ApiClient.getApiService().queryVideoChatUsers(token, page, per_page).enqueue(new BaseCallback<UserInfoList>() {
                @Override
                protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                    EndTurnRound();
                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);
                    if (data != null) {
                        // A refresh swaps in the first page and a new adapter.
                        if (flashtype == 4) {
                            userInfoList = data.users;
                            total = data.total;
                            if (userInfoList != null && userInfoList.size() > 0) {
                                mSwipeRefreshWidget.setVisibility(View.VISIBLE);
                                layout_noinfo.setVisibility(View.GONE);
                                initData();
                                userInfoAdapter = new UserInfoAdapter();
                                listview.setAdapter(userInfoAdapter);
                            } else {
                                mSwipeRefreshWidget.setVisibility(View.GONE);
                                layout_noinfo.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A load-more page with users is appended and regrouped. A null or
                            // empty page goes to completeAllLoad instead of completeLoad, and
                            // userInfoList is left unchanged.
                            if (data.users != null && data.users.size() != 0) {
                                listview.completeLoad();
                                if (data.users != null) {
                                    for (int i = 0; i < data.users.size(); i++) {
                                        UserInfo model = data.users.get(i);
                                        userInfoList.add(model);
                                    }
                                    initData();
                                    userInfoAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // Reached only when the load-more page has no users.
                                listview.completeAllLoad("");
                            }
                        }
                    }
                }

                @Override
                protected void onFail(Call<Result<UserInfoList>> call, Throwable error, Response<Result<UserInfoList>> response) {
                    EndTurnRound();
                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);
                    // A failed load-more steps page back so the next load-more asks for the same
                    // page again.
                    if (flashtype == 3) {
                        page--;
                    }
                }
            });
        }
    }

    /**
     * Query blocked people
     */
    private void QueryBlocked() {
        if (flashtype == 1) {
            // The request is skipped once users are already held.
            if (userInfoList == null || userInfoList.size() <= 0) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.create().show();
                }
                ApiClient.getApiService().queryBlockedUsers(token, page, per_page).enqueue(new BaseCallback<UserInfoList>() {
                    @Override
                    protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }
                        mIsRefreshing = false;
                        mSwipeRefreshWidget.setRefreshing(false);
                        if (data != null) {
                            // userInfoList may become null here if the server sends no users; the
                            // next check treats that as empty.
                            userInfoList = data.users;
                            total = data.total;
                            if (userInfoList != null && userInfoList.size() > 0) {
                                mSwipeRefreshWidget.setVisibility(View.VISIBLE);
                                layout_noinfo.setVisibility(View.GONE);
                                initData();
                                userInfoAdapter = new UserInfoAdapter();
                                listview.setAdapter(userInfoAdapter);
                            } else {
                                mSwipeRefreshWidget.setVisibility(View.GONE);
                                layout_noinfo.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<UserInfoList>> call, Throwable error, Response<Result<UserInfoList>> response) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }
                        mIsRefreshing = false;
                        mSwipeRefreshWidget.setRefreshing(false);
                        mSwipeRefreshWidget.setVisibility(View.GONE);
                        layout_noinfo.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else if (flashtype == 3 || flashtype == 4) {
            // This shared request serves both refresh and load-more.
            ApiClient.getApiService().queryBlockedUsers(token, page, per_page).enqueue(new BaseCallback<UserInfoList>() {
                @Override
                protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                    EndTurnRound();
                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);
                    if (data != null) {
                        // A refresh replaces the list.
                        if (flashtype == 4) {
                            userInfoList = data.users;
                            total = data.total;
                            if (userInfoList != null && userInfoList.size() > 0) {
                                mSwipeRefreshWidget.setVisibility(View.VISIBLE);
                                layout_noinfo.setVisibility(View.GONE);
                                initData();
                                userInfoAdapter = new UserInfoAdapter();
                                listview.setAdapter(userInfoAdapter);
                            } else {
                                mSwipeRefreshWidget.setVisibility(View.GONE);
                                layout_noinfo.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A load-more appends the page to the existing list.
                            listview.completeLoad();
                            if (data.users != null) {
                                for (int i = 0; i < data.users.size(); i++) {
                                    UserInfo model = data.users.get(i);
                                    userInfoList.add(model);
                                }
                                initData();
                                userInfoAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                @Override
                protected void onFail(Call<Result<UserInfoList>> call, Throwable error, Response<Result<UserInfoList>> response) {
                    EndTurnRound();
                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);
                    // page goes back one only after a failed load-more.
                    if (flashtype == 3) {
                        page--;
                    }
                }
            });
        }
    }

    /**
     * Query people who views me
     */
    private void QueryViewsMe() {
        if (flashtype == 1) {
            // The request goes out only while no users are held.
            if (userInfoList == null || userInfoList.size() <= 0) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.create().show();
                }
                ApiClient.getApiService().queryViewsMeUsers(token, page, per_page).enqueue(new BaseCallback<UserInfoList>() {
                    @Override
                    protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }
                        mIsRefreshing = false;
                        mSwipeRefreshWidget.setRefreshing(false);
                        if (data != null) {
                            // The server list and total replace the current ones.
                            userInfoList = data.users;
                            total = data.total;
                            if (userInfoList != null && userInfoList.size() > 0) {
                                mSwipeRefreshWidget.setVisibility(View.VISIBLE);
                                layout_noinfo.setVisibility(View.GONE);
                                initData();
                                userInfoAdapter = new UserInfoAdapter();
                                listview.setAdapter(userInfoAdapter);
                            } else {
                                mSwipeRefreshWidget.setVisibility(View.GONE);
                                layout_noinfo.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<UserInfoList>> call, Throwable error, Response<Result<UserInfoList>> response) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }
                        mIsRefreshing = false;
                        mSwipeRefreshWidget.setRefreshing(false);
                        mSwipeRefreshWidget.setVisibility(View.GONE);
                        layout_noinfo.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else if (flashtype == 3 || flashtype == 4) {
            // One request path serves both refresh and load-more.
            ApiClient.getApiService().queryViewsMeUsers(token, page, per_page).enqueue(new BaseCallback<UserInfoList>() {
                @Override
                protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                    EndTurnRound();
                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);
                    if (data != null) {
                        // Refresh branch: replace the list and build a new adapter.
                        if (flashtype == 4) {
                            userInfoList = data.users;
                            total = data.total;
                            if (userInfoList != null && userInfoList.size() > 0) {
                                mSwipeRefreshWidget.setVisibility(View.VISIBLE);
                                layout_noinfo.setVisibility(View.GONE);
                                initData();
                                userInfoAdapter = new UserInfoAdapter();
                                listview.setAdapter(userInfoAdapter);
                            } else {
                                mSwipeRefreshWidget.setVisibility(View.GONE);
                                layout_noinfo.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Load-more branch: append the page and regroup.
                            listview.completeLoad();
                            if (data.users != null) {
                                for (int i = 0; i < data.users.size(); i++) {
                                    UserInfo model = data.users.get(i);
                                    userInfoList.add(model);
                                }
                                initData();
                                userInfoAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                @Override
                protected void onFail(Call<Result<UserInfoList>> call, Throwable error, Response<Result<UserInfoList>> response) {
                    EndTurnRound();
                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);
                    // Undo the page increment from onUpLoad so the same page can be asked for
                    // again.
                    if (flashtype == 3) {
                        page--;
                    }
                }
            });
        }
    }

    /**
     * Hide people I like
     */
    private void hideLikeUser(final int user_id) {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().hidelikeUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

                // Removes only the first entry with a matching user_id. The break matters: without
                // it, removing while indexing forward would skip the next element.
                for (int i = 0; i < userInfoList.size(); i++) {
                    if (userInfoList.get(i).user_id == user_id) {
                        userInfoList.remove(i);
                        break;
                    }
                }
                // Removing the last user hides the list and shows the empty panel. Otherwise the
                // rows are regrouped, so every card after the removed one shifts back a slot.
                if (userInfoList.size() == 0) {
                    mSwipeRefreshWidget.setVisibility(View.GONE);
                    layout_noinfo.setVisibility(View.VISIBLE);
                } else {
                    initData();
                    // The adapter may still be null if the list was never loaded into one, so the
                    // notify is guarded.
                    if (userInfoAdapter != null) {
                        userInfoAdapter.notifyDataSetChanged();
                    }
                }

                //Update user information
                Intent intent = new Intent();
                // This implicit broadcast goes out only after the local list is updated, and only
                // on success.
                intent.setAction("com.velberel.dating.refreshuserinfo_1");
                sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable error, Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // After the dialog is stopped, failure handling falls through to BaseCallback's
                // own onFail.
                super.onFail(call, error, response);
            }
        });
    }

    /**
     * Asks, as the first card's close icon does, before the list's per-type action removes or
     * unblocks user_id.
     */
    private void confirmRemoveUser(final int user_id) {
        // Used by the close icons in slots 2 and 3. Type 5 has no branch here, but type 5 hides
        // the edit button in onCreate, so its close icons stay hidden.
        Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
        builder.setCannel(true);
        builder.setTitle(getResources().getString(R.string.message_delete_tip));
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type == 1) {
                    hideLikeMeUser(user_id);
                } else if (type == 2) {
                    hideLikeUser(user_id);
                } else if (type == 3) {
                    deleteVideoChatUser(user_id);
                } else if (type == 4) {
                    UnBlockUser(user_id);
                }
                // The dialog closes right away; the removal request runs in the background and
                // reports its own result.
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Hide the people who like me
     */
    private void hideLikeMeUser(final int user_id) {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().hidelikemeUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

                // Drops the first matching user so the grid can be regrouped locally.
                for (int i = 0; i < userInfoList.size(); i++) {
                    if (userInfoList.get(i).user_id == user_id) {
                        userInfoList.remove(i);
                        break;
                    }
                }
                // An emptied list switches to the empty panel; otherwise the rows are regrouped
                // and redrawn.
                if (userInfoList.size() == 0) {
                    mSwipeRefreshWidget.setVisibility(View.GONE);
                    layout_noinfo.setVisibility(View.VISIBLE);
                } else {
                    initData();
                    if (userInfoAdapter != null) {
                        userInfoAdapter.notifyDataSetChanged();
                    }
                }

                //Update user information
                Intent intent = new Intent();
                // On success the same refreshuserinfo_1 action is broadcast as in hideLikeUser.
                intent.setAction("com.velberel.dating.refreshuserinfo_1");
                sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable error, Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // Default failure handling runs once the dialog is closed.
                super.onFail(call, error, response);
            }
        });
    }

    /**
     * Delete VideoChat people
     */
    private void deleteVideoChatUser(final int user_id) {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().deleteVideoChatUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

                // Removes the first entry whose user_id matches.
                for (int i = 0; i < userInfoList.size(); i++) {
                    if (userInfoList.get(i).user_id == user_id) {
                        userInfoList.remove(i);
                        break;
                    }
                }
                // Shows the empty panel if nothing is left; otherwise it regroups and notifies.
                if (userInfoList.size() == 0) {
                    mSwipeRefreshWidget.setVisibility(View.GONE);
                    layout_noinfo.setVisibility(View.VISIBLE);
                } else {
                    initData();
                    if (userInfoAdapter != null) {
                        userInfoAdapter.notifyDataSetChanged();
                    }
                }

                //Update user information
                Intent intent = new Intent();
                // Broadcasts refreshuserinfo_1 once the local list has changed.
                intent.setAction("com.velberel.dating.refreshuserinfo_1");
                sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable error, Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, error, response);
            }
        });
    }

    /**
     * Remove the user in blacklist
     */
    private void UnBlockUser(final int user_id) {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().unblockUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

                // Removes the first matching user from the local list.
                for (int i = 0; i < userInfoList.size(); i++) {
                    if (userInfoList.get(i).user_id == user_id) {
                        userInfoList.remove(i);
                        break;
                    }
                }
                // An empty list switches to the empty panel; otherwise the grid is regrouped.
                if (userInfoList.size() == 0) {
                    mSwipeRefreshWidget.setVisibility(View.GONE);
                    layout_noinfo.setVisibility(View.VISIBLE);
                } else {
                    initData();
                    if (userInfoAdapter != null) {
                        userInfoAdapter.notifyDataSetChanged();
                    }
                }

                //Notify that the user was unblocked
                Intent intent = new Intent();
                intent.setAction("com.velberel.dating.blockuser");
                intent.putExtra("is_blocked", 0);
                intent.putExtra("user_id", user_id);
                // Sent through mContext, which is this activity.
                mContext.sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable error, Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, error, response);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == img_refresh) {
            StartTurnRound();
            onRefresh();
        }
    }

    @Override
    public void onUpLoad() {
        mIsRefreshing = true;
        flashtype = 3;
        page++;
        if (type == 1) {
            QueryWinkedMe();
        } else if (type == 2) {
            QueryMeWinked();
        } else if (type == 3) {
            QueryVideoChat();
        } else if (type == 4) {
            QueryBlocked();
        } else if (type == 5) {
            QueryViewsMe();
        }
    }

    @Override
    public void onRefresh() {
        mIsRefreshing = true;
        flashtype = 4;
        page = 1;
        if (type == 1) {
            QueryWinkedMe();
        } else if (type == 2) {
            QueryMeWinked();
        } else if (type == 3) {
            QueryVideoChat();
        } else if (type == 4) {
            QueryBlocked();
        } else if (type == 5) {
            QueryViewsMe();
        }
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public void TopRightButtonClick() {
        if (choose == 1) {
            choose = 2;
            super.ShowRightTextviewSetStr(true, getResources().getString(R.string.save));
        } else if (choose == 2) {
            choose = 1;
            super.ShowRightTextviewSetStr(true, getResources().getString(R.string.acp_edit));
        }
        if (userInfoAdapter != null) {
            userInfoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds dataList rows, each holding three user cards, plus one final position that is either a
     * footer or a blank holder, depending on the base adapter's isFullScreen. isFullScreen,
     * isComplete and footerHolder come from SwipeRecyclerViewAdapter.
     */
    public class UserInfoAdapter extends SwipeRecyclerViewAdapter {
        /**
         * Side length in pixels of each square photo, set once when the adapter is built. It is
         * the screen width minus a dip2px(48) margin, divided into three. If dip2px yields 144 px,
         * a 1080 px screen gives (1080 - 144) / 3 = 312 px.
         */
        private int tempWidth = (int) DoubleUtils.div(ScreenWidth - MarketUtils.dip2px(mContext, 48.0F), 3.0);

        protected static final int TYPE_ITEM = 10;
        private static final int TYPE_FOOTER = 1;
        private static final int TYPE_NULL = -1;

        @Override
        public int GetItemCount() {
            return dataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (!isFullScreen && position + 1 == getItemCount()) {
                return TYPE_NULL;
            } else if (isFullScreen && (position + 1 == getItemCount())) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            final RecyclerView.ViewHolder holder;
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                footerHolder = new SwipeRecyclerViewAdapter.FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                // The blank holder is an empty TextView, so a list shorter than the screen shows
                // no footer spinner.
                holder = new SwipeRecyclerViewAdapter.NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_winkedlist, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(view);
            } else {
                holder = null;
            }
            return holder;
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SwipeRecyclerViewAdapter.FooterViewHolder) {
                SwipeRecyclerViewAdapter.FooterViewHolder fholder = (SwipeRecyclerViewAdapter.FooterViewHolder) holder;
                // The footer hides its spinner once all users are loaded. With total 120 and 100
                // users held, it stays and spins, but only if it is visible and the base adapter
                // is not marked complete.
                if (userInfoList.size() >= total) {
                    fholder.footerRiv.setVisibility(View.GONE);
                } else if (fholder.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
                    fholder.footerRiv.startRotate();
                }
            } else if (holder instanceof ItemViewHolder) {
                // The row for this position. Any of its three slots may be null on the last row.
                final UserInfo_Winked model = dataList.get(position);
                if (model.userInfo_1 != null) {
                    ((ItemViewHolder) holder).cardview_1.setVisibility(View.VISIBLE);
                    // The photo is forced square at tempWidth. These are RelativeLayout params, so
                    // the photo's parent in item_winkedlist is a RelativeLayout.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempWidth, tempWidth);
                    ((ItemViewHolder) holder).img_head_1.setLayoutParams(params);
                    if (!TextUtils.isEmpty(model.userInfo_1.photo_url)) {
                        // Photos skip Glide's disk cache and show head_default while loading. An
                        // empty or null URL loads head_default directly.
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.mipmap.head_default);
                        Glide.with(mContext).load(model.userInfo_1.photo_url).apply(options).into(((ItemViewHolder) holder).img_head_1);
                    } else {
                        Glide.with(mContext).load(R.mipmap.head_default).into(((ItemViewHolder) holder).img_head_1);
                    }
                    ((ItemViewHolder) holder).img_head_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, ActivityUserHomePage.class);
                            intent.putExtra("user_id", model.userInfo_1.user_id);
                            startActivity(intent);
                        }
                    });
                    // The new badge appears only on types 1 and 5, and only while is_viewed is 0.
                    if (type == 1 || type == 5) {
                        if (model.userInfo_1.is_viewed == 0) {
                            ((ItemViewHolder) holder).img_new_1.setVisibility(View.VISIBLE);
                        } else {
                            ((ItemViewHolder) holder).img_new_1.setVisibility(View.GONE);
                        }
                    } else {
                        ((ItemViewHolder) holder).img_new_1.setVisibility(View.GONE);
                    }
                    // The close listener is attached only in edit mode. In normal mode the icon is
                    // hidden, so any listener left from earlier binds cannot be tapped.
                    if (choose == 1) {
                        ((ItemViewHolder) holder).img_close_1.setVisibility(View.GONE);
                    } else if (choose == 2) {
                        ((ItemViewHolder) holder).img_close_1.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).img_close_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Slot 1 builds its confirmation inline, one copy per type,
                                // matching confirmRemoveUser. Each copy captures this row's model,
                                // so it removes the user shown in this card.
                                if (type == 1) {
                                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                                    builder.setCannel(true);
                                    builder.setTitle(getResources().getString(R.string.message_delete_tip));
                                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            hideLikeMeUser(model.userInfo_1.user_id);
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                } else if (type == 2) {
                                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                                    builder.setCannel(true);
                                    builder.setTitle(getResources().getString(R.string.message_delete_tip));
                                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            hideLikeUser(model.userInfo_1.user_id);
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                } else if (type == 3) {
                                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                                    builder.setCannel(true);
                                    builder.setTitle(getResources().getString(R.string.message_delete_tip));
                                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteVideoChatUser(model.userInfo_1.user_id);
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                } else if (type == 4) {
                                    Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                                    builder.setCannel(true);
                                    builder.setTitle(getResources().getString(R.string.message_delete_tip));
                                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            UnBlockUser(model.userInfo_1.user_id);
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                }
                            }
                        });
                    }
                    // gender 2 selects the female background and icon, any other value the male
                    // ones the layout starts with.
                    if (model.userInfo_1.gender != 2) {
                        ((ItemViewHolder) holder).layout_info_1.setBackgroundResource(R.drawable.bg_nearby_male);
                        ((ItemViewHolder) holder).img_sex_1.setImageResource(R.mipmap.ic_nearby_male);
                    } else if (model.userInfo_1.gender == 2) {
                        ((ItemViewHolder) holder).layout_info_1.setBackgroundResource(R.drawable.bg_nearby_female);
                        ((ItemViewHolder) holder).img_sex_1.setImageResource(R.mipmap.ic_nearby_female);
                    }
                    ((ItemViewHolder) holder).tv_age_1.setText(MarketUtils.GetUserAgeByBirthday(model.userInfo_1.birth));
                    ((ItemViewHolder) holder).tv_name_1.setText(model.userInfo_1.nickname);
                    // Type 4 cards have no message button. The others open ActivityMessage with
                    // the card user's details.
                    if (type == 4) {
                        ((ItemViewHolder) holder).tv_message_1.setVisibility(View.GONE);
                    } else {
                        ((ItemViewHolder) holder).tv_message_1.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).tv_message_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // status 1 is sent as is_block 1 and any other status as 0, while
                                // is_blocked is passed through unchanged.
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityMessage.class);
                                intent.putExtra("user_id", model.userInfo_1.user_id);
                                intent.putExtra("nickname", model.userInfo_1.nickname);
                                intent.putExtra("photo_url", model.userInfo_1.photo_url);
                                intent.putExtra("is_vip", model.userInfo_1.is_vip);
                                intent.putExtra("is_other_side_sent", model.userInfo_1.is_other_side_sent);
                                if (model.userInfo_1.status == 1) {
                                    intent.putExtra("is_block", 1);
                                } else {
                                    intent.putExtra("is_block", 0);
                                }
                                intent.putExtra("is_blocked", model.userInfo_1.is_blocked);
                                startActivity(intent);
                            }
                        });
                    }
                } else {
                    ((ItemViewHolder) holder).cardview_1.setVisibility(View.INVISIBLE);
                }
                // Slot 2 repeats slot 1's binding with the _2 views.
                if (model.userInfo_2 != null) {
                    ((ItemViewHolder) holder).cardview_2.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempWidth, tempWidth);
                    ((ItemViewHolder) holder).img_head_2.setLayoutParams(params);
                    if (!TextUtils.isEmpty(model.userInfo_2.photo_url)) {
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.mipmap.head_default);
                        Glide.with(mContext).load(model.userInfo_2.photo_url).apply(options).into(((ItemViewHolder) holder).img_head_2);
                    } else {
                        Glide.with(mContext).load(R.mipmap.head_default).into(((ItemViewHolder) holder).img_head_2);
                    }
                    ((ItemViewHolder) holder).img_head_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, ActivityUserHomePage.class);
                            intent.putExtra("user_id", model.userInfo_2.user_id);
                            startActivity(intent);
                        }
                    });
                    // The badge rule is the same as in slot 1: types 1 and 5 only, and only when
                    // is_viewed is 0.
                    if (type == 1 || type == 5) {
                        if (model.userInfo_2.is_viewed == 0) {
                            ((ItemViewHolder) holder).img_new_2.setVisibility(View.VISIBLE);
                        } else {
                            ((ItemViewHolder) holder).img_new_2.setVisibility(View.GONE);
                        }
                    } else {
                        ((ItemViewHolder) holder).img_new_2.setVisibility(View.GONE);
                    }
                    // As in slot 1, the close icon and its listener depend on choose.
                    if (choose == 1) {
                        ((ItemViewHolder) holder).img_close_2.setVisibility(View.GONE);
                    } else if (choose == 2) {
                        ((ItemViewHolder) holder).img_close_2.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).img_close_2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Slot 2 asks for the same confirmation as slot 1.
                                confirmRemoveUser(model.userInfo_2.user_id);
                            }
                        });
                    }
                    if (model.userInfo_2.gender != 2) {
                        ((ItemViewHolder) holder).layout_info_2.setBackgroundResource(R.drawable.bg_nearby_male);
                        ((ItemViewHolder) holder).img_sex_2.setImageResource(R.mipmap.ic_nearby_male);
                    } else if (model.userInfo_2.gender == 2) {
                        ((ItemViewHolder) holder).layout_info_2.setBackgroundResource(R.drawable.bg_nearby_female);
                        ((ItemViewHolder) holder).img_sex_2.setImageResource(R.mipmap.ic_nearby_female);
                    }
                    ((ItemViewHolder) holder).tv_age_2.setText(MarketUtils.GetUserAgeByBirthday(model.userInfo_2.birth));
                    ((ItemViewHolder) holder).tv_name_2.setText(model.userInfo_2.nickname);
                    // The message button is hidden for type 4; otherwise it opens ActivityMessage
                    // with slot 2's user.
                    if (type == 4) {
                        ((ItemViewHolder) holder).tv_message_2.setVisibility(View.GONE);
                    } else {
                        ((ItemViewHolder) holder).tv_message_2.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).tv_message_2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityMessage.class);
                                intent.putExtra("user_id", model.userInfo_2.user_id);
                                intent.putExtra("nickname", model.userInfo_2.nickname);
                                intent.putExtra("photo_url", model.userInfo_2.photo_url);
                                intent.putExtra("is_vip", model.userInfo_2.is_vip);
                                intent.putExtra("is_other_side_sent", model.userInfo_2.is_other_side_sent);
                                // Same is_block mapping as in slot 1.
                                if (model.userInfo_2.status == 1) {
                                    intent.putExtra("is_block", 1);
                                } else {
                                    intent.putExtra("is_block", 0);
                                }
                                intent.putExtra("is_blocked", model.userInfo_2.is_blocked);
                                startActivity(intent);
                            }
                        });
                    }
                } else {
                    ((ItemViewHolder) holder).cardview_2.setVisibility(View.INVISIBLE);
                }
                // Slot 3 repeats the same binding with the _3 views. It is null on a last row that
                // holds one or two users.
                if (model.userInfo_3 != null) {
                    ((ItemViewHolder) holder).cardview_3.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempWidth, tempWidth);
                    ((ItemViewHolder) holder).img_head_3.setLayoutParams(params);
                    if (!TextUtils.isEmpty(model.userInfo_3.photo_url)) {
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.mipmap.head_default);
                        Glide.with(mContext).load(model.userInfo_3.photo_url).apply(options).into(((ItemViewHolder) holder).img_head_3);
                    } else {
                        Glide.with(mContext).load(R.mipmap.head_default).into(((ItemViewHolder) holder).img_head_3);
                    }
                    ((ItemViewHolder) holder).img_head_3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, ActivityUserHomePage.class);
                            intent.putExtra("user_id", model.userInfo_3.user_id);
                            startActivity(intent);
                        }
                    });
                    // New badge for types 1 and 5 when is_viewed is 0.
                    if (type == 1 || type == 5) {
                        if (model.userInfo_3.is_viewed == 0) {
                            ((ItemViewHolder) holder).img_new_3.setVisibility(View.VISIBLE);
                        } else {
                            ((ItemViewHolder) holder).img_new_3.setVisibility(View.GONE);
                        }
                    } else {
                        ((ItemViewHolder) holder).img_new_3.setVisibility(View.GONE);
                    }
                    // The close icon is shown, and wired to confirmRemoveUser, only while choose
                    // is 2.
                    if (choose == 1) {
                        ((ItemViewHolder) holder).img_close_3.setVisibility(View.GONE);
                    } else if (choose == 2) {
                        ((ItemViewHolder) holder).img_close_3.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).img_close_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Slot 3 asks for the same confirmation as slot 1.
                                confirmRemoveUser(model.userInfo_3.user_id);
                            }
                        });
                    }
                    if (model.userInfo_3.gender != 2) {
                        ((ItemViewHolder) holder).layout_info_3.setBackgroundResource(R.drawable.bg_nearby_male);
                        ((ItemViewHolder) holder).img_sex_3.setImageResource(R.mipmap.ic_nearby_male);
                    } else if (model.userInfo_3.gender == 2) {
                        ((ItemViewHolder) holder).layout_info_3.setBackgroundResource(R.drawable.bg_nearby_female);
                        ((ItemViewHolder) holder).img_sex_3.setImageResource(R.mipmap.ic_nearby_female);
                    }
                    ((ItemViewHolder) holder).tv_age_3.setText(MarketUtils.GetUserAgeByBirthday(model.userInfo_3.birth));
                    ((ItemViewHolder) holder).tv_name_3.setText(model.userInfo_3.nickname);
                    // Type 4 hides the message button here too.
                    if (type == 4) {
                        ((ItemViewHolder) holder).tv_message_3.setVisibility(View.GONE);
                    } else {
                        ((ItemViewHolder) holder).tv_message_3.setVisibility(View.VISIBLE);
                        ((ItemViewHolder) holder).tv_message_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityMessage.class);
                                intent.putExtra("user_id", model.userInfo_3.user_id);
                                intent.putExtra("nickname", model.userInfo_3.nickname);
                                intent.putExtra("photo_url", model.userInfo_3.photo_url);
                                intent.putExtra("is_vip", model.userInfo_3.is_vip);
                                intent.putExtra("is_other_side_sent", model.userInfo_3.is_other_side_sent);
                                // status 1 maps to is_block 1, and any other value to 0.
                                if (model.userInfo_3.status == 1) {
                                    intent.putExtra("is_block", 1);
                                } else {
                                    intent.putExtra("is_block", 0);
                                }
                                intent.putExtra("is_blocked", model.userInfo_3.is_blocked);
                                startActivity(intent);
                            }
                        });
                    }
                } else {
                    ((ItemViewHolder) holder).cardview_3.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Holds three parallel sets of views, suffixed _1 to _3, one per slot of UserInfo_Winked.
         * Each lookup is done once, when a row view is inflated.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public ImageView img_close_1;
            public ImageView img_head_1;
            public LinearLayout layout_info_1;
            public ImageView img_sex_1;
            public TextView tv_age_1;
            public TextView tv_name_1;
            public TextView tv_message_1;
            public ImageView img_new_1;

            public ImageView img_close_2;
            public ImageView img_head_2;
            public LinearLayout layout_info_2;
            public ImageView img_sex_2;
            public TextView tv_age_2;
            public TextView tv_name_2;
            public TextView tv_message_2;
            public ImageView img_new_2;

            public ImageView img_close_3;
            public ImageView img_head_3;
            public LinearLayout layout_info_3;
            public ImageView img_sex_3;
            public TextView tv_age_3;
            public TextView tv_name_3;
            public TextView tv_message_3;
            public ImageView img_new_3;

            /**
             * These are private but still reachable from the enclosing adapter's bind code,
             * because Java lets code in the same top-level class read private members of nested
             * classes.
             */
            private CardView cardview_1, cardview_2, cardview_3;

            /**
             * Every id must exist in item_winkedlist, since bind code uses these fields without
             * null checks.
             */
            public ItemViewHolder(View itemView) {
                super(itemView);
                img_close_1 = (ImageView) itemView.findViewById(R.id.img_close_1);
                img_head_1 = (ImageView) itemView.findViewById(R.id.img_head_1);
                layout_info_1 = (LinearLayout) itemView.findViewById(R.id.layout_info_1);
                img_sex_1 = (ImageView) itemView.findViewById(R.id.img_sex_1);
                tv_age_1 = (TextView) itemView.findViewById(R.id.tv_age_1);
                tv_name_1 = (TextView) itemView.findViewById(R.id.tv_name_1);
                tv_message_1 = (TextView) itemView.findViewById(R.id.tv_message_1);
                img_new_1 = (ImageView) itemView.findViewById(R.id.img_new_1);

                img_close_2 = (ImageView) itemView.findViewById(R.id.img_close_2);
                img_head_2 = (ImageView) itemView.findViewById(R.id.img_head_2);
                layout_info_2 = (LinearLayout) itemView.findViewById(R.id.layout_info_2);
                img_sex_2 = (ImageView) itemView.findViewById(R.id.img_sex_2);
                tv_age_2 = (TextView) itemView.findViewById(R.id.tv_age_2);
                tv_name_2 = (TextView) itemView.findViewById(R.id.tv_name_2);
                tv_message_2 = (TextView) itemView.findViewById(R.id.tv_message_2);
                img_new_2 = (ImageView) itemView.findViewById(R.id.img_new_2);


                img_close_3 = (ImageView) itemView.findViewById(R.id.img_close_3);
                img_head_3 = (ImageView) itemView.findViewById(R.id.img_head_3);
                layout_info_3 = (LinearLayout) itemView.findViewById(R.id.layout_info_3);
                img_sex_3 = (ImageView) itemView.findViewById(R.id.img_sex_3);
                tv_age_3 = (TextView) itemView.findViewById(R.id.tv_age_3);
                tv_name_3 = (TextView) itemView.findViewById(R.id.tv_name_3);
                tv_message_3 = (TextView) itemView.findViewById(R.id.tv_message_3);
                img_new_3 = (ImageView) itemView.findViewById(R.id.img_new_3);

                // The three card containers whose visibility marks which slots hold a user.
                cardview_1 = (CardView) itemView.findViewById(R.id.cardview_1);
                cardview_2 = (CardView) itemView.findViewById(R.id.cardview_2);
                cardview_3 = (CardView) itemView.findViewById(R.id.cardview_3);
            }
        }
    }
}
