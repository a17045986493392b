/*
 * Shows another user's profile, loaded by the id in the launching intent, and lets the viewer
 * message, wink at, video-call, block, unblock or report that user. onCreate registers a receiver
 * for block and report actions, reads the id, binds the views and starts the profile request. A
 * successful response fills the shared userInfo field, which setView, the click handlers, the
 * photo grid adapter and the receiver all read afterwards. Each successful load also appends the
 * id to a comma-separated "see_user_list" preference; onDestroy, or a like response with a count
 * above three, may then broadcast a request for an in-app review prompt and store the current
 * time. Block state stays in step through a "blockuser" broadcast that this screen both sends and
 * receives.
 */
package com.velberel.dating.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Model;
import com.velberel.dating.common.MyGridView;
import com.velberel.dating.common.PopWindow_OperateUser;
import com.velberel.dating.model.LikeInfo;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.GlideCircleWithBorder;
import com.velberel.dating.utils.MarketUtils;
import com.velberel.dating.websocket.WsManagerNew;
import com.velberel.dating.websocket.WsSendInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityUserHomePage extends ActivityBase implements View.OnClickListener {
    /**
     * Default display width in pixels, read once in onCreate; the photo adapter uses it to size
     * its square cells.
     */
    private int ScreenWidth;
    /**
     * Null until the first successful load and replaced by each later one; handlers that read it
     * assume a profile has arrived.
     */
    private UserInfo userInfo;
    private ImageView img_refresh, img_top_back, img_top_more, img_head, img_sex, img_video, img_message, img_wink;
    private TextView tv_age, tv_star, tv_name, tv_location, tv_bio;
    private RelativeLayout layout_userinfo;
    private LinearLayout layout_noinfo, layout_info;
    private MyGridView gridview;
    private Context mContext;

    /**
     * True only for the first load, so that load shows the loading dialog. Tapping refresh sets it
     * to false for good, and from then on the spinning refresh icon is the only progress
     * indicator.
     */
    private boolean showLoad = true;
    /**
     * Taken from the intent extra, or 0 when the extra is absent; every request and the filter on
     * "blockuser" broadcasts use it.
     */
    private int user_id;
    private MyBroadcastReciver myReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_userhomepage);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(false);
        super.onCreate(savedInstanceState);
        mContext = this;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        myReceiver = new ActivityUserHomePage.MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velberel.dating.userpage_block");
        intentFilter.addAction("com.velberel.dating.userpage_report");
        intentFilter.addAction("com.velberel.dating.blockuser");
        // Runs before the profile request, so broadcasts can arrive while userInfo is still null.
        // Not exported on any release, so other apps cannot deliver these actions to it.
        ContextCompat.registerReceiver(this, myReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Order matters: initParam sets user_id before the request reads it, and initView binds
        // the views before the callbacks touch them.
        initParam();
        initView();
        GetUserInfoById();
    }

    @Override
    protected void onDestroy() {
        // Splitting an empty string gives one element, so an empty list never reaches three. A
        // list such as "7,9,7" counts three, because repeat visits and refreshes each append
        // another entry.
        String see_user_list = sp.getString("see_user_list", "");
        String[] listusers = see_user_list.split(",");
        if (listusers.length >= 3) {
            // Only when the helper allows it is the time stamped and the review broadcast sent, so
            // the stamp gates the next check.
            boolean isOverFiveDays = MarketUtils.CheckShowRatePopTime(sp);
            if (isOverFiveDays) {
                // Uses the same "showratepoptime" key and format as the like path, so both paths
                // share one timestamp.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String curTime = sdf.format(new Date());
                editor = sp.edit();
                editor.putString("showratepoptime", curTime);
                editor.apply();
                Intent intent = new Intent();
                intent.setAction("com.velberel.dating.start_showreviewinapp");
                mContext.sendBroadcast(intent);
            }
        }
        super.onDestroy();
        unregisterReceiver(myReceiver);
    }

    private void initParam() {
        // Missing extra falls back to 0, which is then sent to the server as the requested id.
        user_id = getIntent().getIntExtra("user_id", 0);
    }

    private void initView() {
        layout_userinfo = (RelativeLayout) findViewById(R.id.layout_userinfo);
        layout_noinfo = (LinearLayout) findViewById(R.id.layout_noinfo);
        img_refresh = (ImageView) findViewById(R.id.img_refresh);
        img_top_back = (ImageView) findViewById(R.id.img_top_back);
        img_top_more = (ImageView) findViewById(R.id.img_top_more);
        img_head = (ImageView) findViewById(R.id.img_head);
        layout_info = (LinearLayout) findViewById(R.id.layout_info);
        img_sex = (ImageView) findViewById(R.id.img_sex);
        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_star = (TextView) findViewById(R.id.tv_star);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_location = (TextView) findViewById(R.id.tv_location);
        tv_bio = (TextView) findViewById(R.id.tv_bio);
        gridview = (MyGridView) findViewById(R.id.gridview);
        img_video = (ImageView) findViewById(R.id.img_video);
        img_message = (ImageView) findViewById(R.id.img_message);
        img_wink = (ImageView) findViewById(R.id.img_wink);
        img_refresh.setOnClickListener(this);
        img_top_back.setOnClickListener(this);
        img_top_more.setOnClickListener(this);
        img_video.setOnClickListener(this);
        img_message.setOnClickListener(this);
        img_wink.setOnClickListener(this);
    }

    /**
     * Reads userInfo without a null check; it is called only from the load success callback, after
     * userInfo has been assigned.
     */
    private void setView() {
        // An empty URL leaves the head image as it was. Disk caching is off, so the photo is
        // fetched again instead of being read from a disk copy. The transform crops it to a circle
        // with a white border of width 2.
        if (!TextUtils.isEmpty(userInfo.photo_url)) {
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(new GlideCircleWithBorder(mContext, 2, getResources().getColor(R.color.white)))
                    .placeholder(R.mipmap.head_default_1);
            Glide.with(mContext).load(userInfo.photo_url).apply(options).into(img_head);
        }
        // Orientation codes other than 1, 2 or 3 leave the label at its layout text, or at the
        // text set by an earlier load.
        if (userInfo.orientation == 1) {
            tv_star.setText("STR");
        } else if(userInfo.orientation == 2) {
            tv_star.setText("LES");
        } else if(userInfo.orientation == 3) {
            tv_star.setText("GAY");
        }
        // Gender picks both the card background and the icon; any other value keeps what the
        // layout or an earlier load set.
        if (userInfo.gender == 1) {
            layout_info.setBackgroundResource(R.drawable.bg_userpage_male);
            img_sex.setImageResource(R.mipmap.ic_nearby_male);
        } else if (userInfo.gender == 2) {
            layout_info.setBackgroundResource(R.drawable.bg_userpage_female);
            img_sex.setImageResource(R.mipmap.ic_nearby_female);
        }
        String age = MarketUtils.GetUserAgeByBirthday(userInfo.birth);
        tv_age.setText(age);
        tv_name.setText(userInfo.nickname);
        // Present parts are joined in city, state, country order, each followed by ", " except the
        // country. For example, a null city, state "Texas" and country "USA" give "Texas, USA".
        String location = "";
        if (userInfo.city != null) {
            location += userInfo.city.name + ", ";
        }
        if (userInfo.state != null) {
            location += userInfo.state.name + ", ";
        }
        if (userInfo.country != null) {
            location += userInfo.country.name;
        }
        tv_location.setText(location);
        // The bio is parsed as HTML, so any markup in it is rendered rather than shown as raw
        // text.
        tv_bio.setText(Html.fromHtml(userInfo.bio));
        // A fresh adapter on each load rebinds the grid to the current photo list.
        ImagePublishAdapter adapter = new ImagePublishAdapter();
        gridview.setAdapter(adapter);
        // The video button appears only when the profile reports api_version 3 or higher and
        // is_online equals 1; every other case hides it.
        if (userInfo.api_version >= 3) {
            if (userInfo.is_online == 1) {
                img_video.setVisibility(View.VISIBLE);
            } else {
                img_video.setVisibility(View.GONE);
            }
        } else {
            img_video.setVisibility(View.GONE);
        }
    }

    /**
     * A linear interpolator keeps the spin speed constant for the refresh icon; EndTurnRound stops
     * it.
     */
    private void StartTurnRound() {
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        img_refresh.startAnimation(operatingAnim);
    }

    private void EndTurnRound() {
        img_refresh.clearAnimation();
    }

    /**
     * Used both for the first load and for each refresh tap; showLoad decides between the loading
     * dialog and the spinning icon.
     */
    private void GetUserInfoById() {
        if (showLoad && dialog_loading != null) {
            dialog_loading.create().show();
        }
        Call<Result<UserInfo>> call = ApiClient.getApiService().getUserInfoById(token, user_id);
        call.enqueue(new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(Call<Result<UserInfo>> call, UserInfo result) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // Called even when no spin was started; clearing an absent animation has no
                // effect.
                EndTurnRound();
                // Assigned before setView, which reads this field.
                userInfo = result;
                layout_userinfo.setVisibility(View.VISIBLE);
                layout_noinfo.setVisibility(View.GONE);
                setView();
                // Builds the visit list, for example "" becomes "7" and then "7,9" after a second
                // profile.
                String see_user_list = sp.getString("see_user_list", "");
                if (TextUtils.isEmpty(see_user_list)) {
                    editor = sp.edit();
                    editor.putString("see_user_list", String.valueOf(user_id));
                    editor.apply();
                }else {
                    String newuserlist = see_user_list +"," + user_id;
                    editor = sp.edit();
                    editor.putString("see_user_list", newuserlist);
                    editor.apply();
                }
            }

            @Override
            protected void onFail(Call<Result<UserInfo>> call, Throwable t, Response<Result<UserInfo>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                EndTurnRound();
                // userInfo keeps the last loaded profile, so handlers that read it still see the
                // old values while the "no info" layout is shown.
                layout_userinfo.setVisibility(View.GONE);
                layout_noinfo.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The parameter shadows the field; the broadcasts carry the id passed in, which onClick takes
     * from userInfo.user_id.
     */
    private void LikeUser(int user_id) {
        Call<Result<LikeInfo>> call = ApiClient.getApiService().likeUser(token, user_id);
        call.enqueue(new BaseCallback<LikeInfo>() {
            @Override
            protected void onSuccess(Call<Result<LikeInfo>> call, LikeInfo result) {
                Toast.makeText(mContext, getResources().getString(R.string.acp_wink_success), Toast.LENGTH_SHORT).show();
                // Marks the user as liked so the next wink tap shows the "already winked" tip
                // instead of sending another request.
                userInfo.is_liked = 1;
                Intent intent = new Intent();
                intent.setAction("com.velberel.dating.refreshlikelist");
                intent.putExtra("user_id", user_id);
                mContext.sendBroadcast(intent);
                // Copies the first intent, keeping its user_id extra, and only changes the action
                // for the second broadcast.
                intent = new Intent(intent).setAction("com.velberel.dating.refreshuserinfo_1");
                mContext.sendBroadcast(intent);

                if (result != null){
                    boolean isOverFiveDays = MarketUtils.CheckShowRatePopTime(sp);
                    // The review prompt needs both the helper's check and a returned num greater
                    // than 3; for example, num 3 never triggers it.
                    if (isOverFiveDays&&result.num > 3) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        String curTime = sdf.format(new Date());
                        editor = sp.edit();
                        editor.putString("showratepoptime", curTime);
                        editor.apply();
                        Intent intent1 = new Intent();
                        intent1.setAction("com.velberel.dating.start_showreviewinapp");
                        mContext.sendBroadcast(intent1);
                    }
                }
            }

            @Override
            protected void onFail(Call<Result<LikeInfo>> call, Throwable t, Response<Result<LikeInfo>> response) {
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Called only after the user confirms the dialog built in the receiver.
     */
    private void BlockUser() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        Call<Result<Void>> call = ApiClient.getApiService().blockUser(token, user_id);
        call.enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void result) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                // This activity's own receiver also handles this action and sets the same
                // is_blocked value, along with any other screen listening for it.
                Intent intent1 = new Intent();
                intent1.setAction("com.velberel.dating.blockuser");
                intent1.putExtra("is_blocked", 1);
                intent1.putExtra("user_id", user_id);
                mContext.sendBroadcast(intent1);
                userInfo.is_blocked = 1;
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                // The dialog is stopped before base handling, so a failed request does not leave
                // it on screen.
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Unlike blocking, unblocking runs at once with no confirmation dialog; on success it
     * broadcasts is_blocked 0.
     */
    private void UnBlockUser() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        Call<Result<Void>> call = ApiClient.getApiService().unblockUser(token, user_id);
        call.enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void result) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                Intent intent1 = new Intent();
                intent1.setAction("com.velberel.dating.blockuser");
                intent1.putExtra("is_blocked", 0);
                intent1.putExtra("user_id", user_id);
                mContext.sendBroadcast(intent1);
                userInfo.is_blocked = 0;
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes this screen directly and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v == img_top_back) {
            finish();
        } else if (v == img_top_more) {
            // The menu opens only once a profile has loaded; it is given the current is_blocked
            // value and anchored to layout_bottom from the base class.
            if (userInfo != null) {
                PopWindow_OperateUser popWindow = new PopWindow_OperateUser(this, userInfo.is_blocked);
                popWindow.showPopupWindow(layout_bottom);
            }
        } else if (v == img_refresh) {
            // Stays false afterwards, so later loads never show the loading dialog again.
            showLoad = false;
            StartTurnRound();
            GetUserInfoById();
        } else if (v == img_message) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityMessage.class);
            intent.putExtra("user_id", userInfo.user_id);
            intent.putExtra("nickname", userInfo.nickname);
            intent.putExtra("photo_url", userInfo.photo_url);
            intent.putExtra("is_vip", userInfo.is_vip);
            intent.putExtra("is_other_side_sent", userInfo.is_other_side_sent);
            // is_block is taken from the profile's status field, apart from is_blocked, which is
            // passed through unchanged.
            if (userInfo.status == 1) {
                intent.putExtra("is_block", 1);
            } else {
                intent.putExtra("is_block", 0);
            }
            intent.putExtra("is_blocked", userInfo.is_blocked);
            startActivity(intent);
        } else if (v == img_wink) {
            // Each branch reads userInfo, so a wink tap needs a loaded profile; a like already
            // recorded only shows a tip.
            if (userInfo.is_liked == 1) {
                Toast.makeText(mContext, getResources().getString(R.string.acp_winked_tip), Toast.LENGTH_SHORT).show();
            } else {
                LikeUser(userInfo.user_id);
            }
        } else if (v == img_video) {
            Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
            // The cost shown comes straight from the profile's points value.
            String tips = "Online chat costs " + userInfo.points + " points per minute.";
            builder.setMessage(tips);
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A failure to send over the socket is shown as a network error, and the
                    // dialog closes either way.
                    try{
                        WsSendInfo ws = new WsSendInfo();
                        ws.type = "begin_video";
                        // The target is the id from the launching intent, not userInfo.user_id.
                        ws.to_id = String.valueOf(user_id);
                        WsManagerNew.getInstance().mSocketClient.send(ws.createSendInfo());
                    } catch (Exception e) {
                        Toast.makeText(mContext, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only reacts while this screen
     * exists.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Toggles block state: an unblocked user gets a confirmation dialog before BlockUser,
            // and a blocked one is unblocked at once. Values other than 0 or 1 do nothing.
            if (action.equals("com.velberel.dating.userpage_block")) {
                if (userInfo.is_blocked == 0) {
                    Dialog_Model.Builder builder = new Dialog_Model.Builder(ActivityUserHomePage.this);
                    builder.setCannel(false);
                    builder.setTitle(getResources().getString(R.string.block_title));
                    builder.setMessage(getResources().getString(R.string.block_msg));
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BlockUser();
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else if (userInfo.is_blocked == 1) {
                    UnBlockUser();
                }
            } else if (action.equals("com.velberel.dating.userpage_report")) {
                // Opens the report screen with the id from the launching intent.
                Intent intent1 = new Intent();
                intent1.setClass(mContext, ActivityReport.class);
                intent1.putExtra("user_id", user_id);
                startActivity(intent1);
            } else if (action.equals("com.velberel.dating.blockuser")) {
                // This local shadows the field; the comparison below uses the outer field through
                // ActivityUserHomePage.this.
                int user_id = intent.getIntExtra("user_id", 0);
                int is_block = intent.getIntExtra("is_blocked", 0);
                // Broadcasts about other users are ignored, so only this profile's block flag
                // follows the "blockuser" events.
                if (user_id == ActivityUserHomePage.this.user_id) {
                    if(userInfo != null) userInfo.is_blocked = is_block;
                }
            }
        }
    }

    /**
     * Feeds the profile's photo list to the grid; it is built only in setView, so userInfo is not
     * null while the adapter is in use.
     */
    public class ImagePublishAdapter extends BaseAdapter {
        /**
         * The initial holder is replaced in each getView call; the field only carries the holder
         * of the row being bound.
         */
        private myHolder holder = new myHolder();
        /**
         * Side length of each square cell: half of the screen width minus
         * MarketUtils.dip2px(mContext, 30). For example, a width of 1080 with a result of 90 gives
         * (1080 - 90) / 2 = 495.
         */
        private int tempH = 0;
        private LayoutInflater _mInflater;

        public ImagePublishAdapter() {
            _mInflater = LayoutInflater.from(mContext);
            tempH = (ScreenWidth - MarketUtils.dip2px(mContext, 30)) / 2;
        }

        @Override
        public int getCount() {
            // The count comes from the live list on userInfo, so a refresh that replaces userInfo
            // also changes what this returns.
            return userInfo.photos.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the photo; the grid does not use item
            // objects.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // New rows are inflated once and store their holder in the tag; recycled rows reuse it
            // and skip findViewById.
            if (convertView == null) {
                convertView = _mInflater.inflate(R.layout.item_add_picture, null);
                holder = new myHolder();
                holder.img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
                convertView.setTag(holder);
            } else {
                holder = (myHolder) convertView.getTag();
            }
            // Cell size is set again on every bind, so recycled views keep the same square size.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tempH, tempH);
            holder.img_pic.setLayoutParams(layoutParams);
            String url = userInfo.photos.get(position).url;
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.mipmap.ic_buzz_default);
            Glide.with(mContext).load(url).apply(options).into(holder.img_pic);
            // A new listener on each bind captures the current position, so a recycled view opens
            // the right photo. The whole list is passed along, cast to Serializable, with that
            // index.
            holder.img_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ActivityShowMorePic.class);
                    intent.putExtra("index", position);
                    intent.putExtra("picList", (Serializable) userInfo.photos);
                    intent.putExtra("user_id", user_id);
                    intent.putExtra("is_blocked", userInfo.is_blocked);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        public class myHolder {
            public ImageView img_pic;
        }
    }
}
