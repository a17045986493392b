/*
 * Runs a one-to-one chat screen with the user given in the intent extras. It gets the conversation
 * id over HTTP, pulls the server's messages into the local DbMessage store, and pages the
 * conversation out of that store into a RecyclerView. messageInfoList_temp holds the loaded rows
 * newest-first and is the one source that initData_show reverses into messageInfoList, the
 * oldest-first list the adapter draws. Outgoing text and pictures go through WsManagerNew as chat
 * requests and are stored first with state 0, then switched to 1 or 2 by the socket callbacks. A
 * broadcast receiver adds incoming messages and runs block, unblock and report actions, and block
 * and VIP flags gate typing and picture sending.
 */
package com.velberel.dating.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Model;
import com.velberel.dating.common.PopWindow_OperateUser;
import com.velberel.dating.common.WrapContentLinearLayoutManager;
import com.velberel.dating.dbutils.DbMessage;
import com.velberel.dating.model.MessageInfo;
import com.velberel.dating.model.MessageInfoSub;
import com.velberel.dating.model.MessageInfoSubList;
import com.velberel.dating.model.PhotoInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.recyclerview.SwipeRecyclerView;
import com.velberel.dating.recyclerview.SwipeRecyclerViewAdapter;
import com.velberel.dating.utils.AndroidUtils;
import com.velberel.dating.utils.GlideEngine;
import com.velberel.dating.utils.MarketUtils;
import com.velberel.dating.utils.PictureCompressUtil;
import com.velberel.dating.websocket.ICallback;
import com.velberel.dating.websocket.WsManagerNew;
import com.velberel.dating.websocket.WsSendInfo;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements OnRefreshAndLoadListener so that pulling the list loads an older page from the local
 * store. The adapter and the receiver are inner classes that read this activity's fields directly,
 * so a field change shows up at the next bind or the next broadcast.
 */
public class ActivityMessage extends ActivityBase implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener {
    private Context mContext;
    /**
     * Id of the other user in this chat, read from the intent. A value of 0 hides the input bar
     * and the block and report menu. Message direction is decided by comparing from_id and to_id
     * against it.
     */
    private int user_id;
    /**
     * Sent to queryMessageSubList along with user_id. It is filled from
     * dbMessage.selectMinIdByUserId, with the long result cast to int, only after conv_id has
     * arrived.
     */
    private int min_id = 0;
    /**
     * Set by QueryConvId and then replaced by the sub-list reply. MarkRead and every row built in
     * initData_insert use it, so neither is useful before one of those replies has come in.
     */
    private int conv_id;
    /**
     * Local message store. Every row on screen is read from it or written to it before being
     * shown.
     */
    private DbMessage dbMessage;
    /**
     * photo_url is the other user's avatar from the intent and photo_url_me is this user's main
     * photo from shared preferences; the adapter draws both. reason is only passed to reportUser.
     */
    private String nickname, photo_url, photo_url_me, reason;
    /**
     * Flags read as 0 or 1 from the intent. is_block set to 1 stops typing, picture sending and
     * opening the profile. is_anonymouschat, or is_vip together with is_other_side_sent, lifts the
     * VIP gate. is_blocked chooses between block and unblock and is updated after either call
     * succeeds. is_msg_replied swaps the partner's avatar for a fixed image.
     */
    private int is_vip, is_other_side_sent, is_anonymouschat, is_block, is_blocked, is_msg_replied;
    private EditText et_content;
    private ImageView img_send_pic;
    private TextView tv_send;
    private LinearLayout layout_bottom_1;

    private SwipeRefreshLayout mSwipeRefreshWidget;
    private SwipeRecyclerView listview;
    private WrapContentLinearLayoutManager mLayoutManager;

    /**
     * Display width in pixels. The adapter derives its bubble and picture widths from it.
     */
    private int ScreenWidth;
    /**
     * messageInfoList_temp holds every loaded row newest-first: new rows go in at index 0 and
     * older pages are appended at the end. messageInfoList is rebuilt from it in reverse by
     * initData_show and is what the adapter indexes. Both lists hold the same MessageInfoSub
     * objects, so a state change made through one is seen through the other.
     */
    private List<MessageInfoSub> messageInfoList, messageInfoList_temp;
    private MyMessageAdapter messageAdapter;
    /**
     * Counts the pages loaded so far; onRefresh increments it before loading. It only feeds the
     * scroll position after an older page and is not used as the query offset.
     */
    private int page = 1;
    private int per_page = 20;
    /**
     * 1 means the first load, which replaces the list and creates the adapter. 3 means a pull,
     * which appends an older page. QueryMessageInfoLocal branches only on these two values.
     */
    private int flash_type = 1;
    private int total;
    /**
     * True while an older page is being merged. The list's touch listener swallows every touch
     * until the flag is cleared.
     */
    private boolean mIsRefreshing = false;
    private MyBroadcastReciver myReceiver;

    /**
     * Request codes matched in onActivityResult, one for a returned list of paths and one for a
     * single camera path. The permission prompt uses its own code, 123.
     */
    private static final int REQUEST_LIST_CODE = 0;
    private static final int REQUEST_CAMERA_CODE = 1;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The extras must be read first because the title set below uses nickname.
        initParam();
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_message);
        SetContentLayout((RelativeLayout) findViewById(R.id.layout));
        super.showTopLayout(true);
        super.setTopTitle(nickname);
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.SetIsShowRightButton(true);
        super.SetRightButtonBG(R.mipmap.moment_details_report);
        super.onCreate(savedInstanceState);
        super.SetTopLayoutBGColor(R.color.bg_gray);

        mContext = this;
        dbMessage = new DbMessage(this);
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        // Raw display width in pixels, which MyMessageAdapter later turns into bubble and picture
        // limits.
        ScreenWidth = wm.getDefaultDisplay().getWidth();

        // Listens for incoming messages and for the block and report actions. Registering it as
        // not exported keeps broadcasts from other apps from reaching it, and onDestroy
        // unregisters it.
        myReceiver = new MyBroadcastReciver();
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.velberel.dating.messagedetail");
        myIntentFilter.addAction("com.velberel.dating.userpage_block_msg");
        myIntentFilter.addAction("com.velberel.dating.userpage_report_msg");
        //注册广播
        ContextCompat.registerReceiver(this, myReceiver, myIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        messageInfoList = new ArrayList<>();
        messageInfoList_temp = new ArrayList<>();

        // This user's photos are kept as a JSON string in shared preferences. The photo at
        // main_photo_index becomes the avatar on this user's own bubbles. With no photos,
        // photo_url_me stays null and no avatar is loaded on those bubbles.
        String photos = sp.getString("photos", "");
        int main_photo_index = sp.getInt("main_photo_index", 0);
        List<PhotoInfo> listPhoto = MarketUtils.GetPhotoListByJson(photos);
        if (listPhoto != null && listPhoto.size() > 0) {
            photo_url_me = listPhoto.get(main_photo_index).url;
        }

        // The views must exist before QueryConvId runs, because its callbacks end up setting the
        // adapter and scrolling the list.
        initView();
        QueryConvId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so that the receiver does not outlive the
        // activity.
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the user returns from another screen, such as ActivityPayVIP, a non-VIP user's
        // focus moves to the title. et_content loses focus, so its focus listener runs the VIP
        // check again on the next tap.
        if (sp.getInt("is_vip", 0) == 0) {
            tv_title.setFocusable(true);
            tv_title.setFocusableInTouchMode(true);
            tv_title.requestFocus();
        }
    }

    /**
     * Every flag and user_id default to 0 when the extra is missing. nickname and photo_url may be
     * null.
     */
    private void initParam() {
        user_id = getIntent().getIntExtra("user_id", 0);
        nickname = getIntent().getStringExtra("nickname");
        photo_url = getIntent().getStringExtra("photo_url");
        is_vip = getIntent().getIntExtra("is_vip", 0);
        is_other_side_sent = getIntent().getIntExtra("is_other_side_sent", 0);
        is_block = getIntent().getIntExtra("is_block", 0);
        is_blocked = getIntent().getIntExtra("is_blocked", 0);
        is_anonymouschat = getIntent().getIntExtra("is_anonymouschat", 0);
        is_msg_replied = getIntent().getIntExtra("is_msg_replied", 0);
    }

    /**
     * Binds the input bar and the list, connects the pull gesture to onRefresh through
     * SwipeRecyclerView, and installs the focus gate on the text field.
     */
    private void initView() {
        et_content = (EditText) findViewById(R.id.et_content);
        img_send_pic = (ImageView) findViewById(R.id.img_send_pic);
        tv_send = (TextView) findViewById(R.id.tv_send);
        layout_bottom_1 = (LinearLayout) findViewById(R.id.layout_bottom_1);

        img_send_pic.setOnClickListener(this);
        tv_send.setOnClickListener(this);

        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        listview = (SwipeRecyclerView) findViewById(R.id.listview);

        mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        // The spinner starts 50 px above the top and travels down to 50 dp, converted to pixels
        // for this screen.
        mSwipeRefreshWidget.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        //设置下拉加载更多的样式（大小）
        mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);
        // Hands the refresh layout to the list so that pulling down calls onRefresh on this
        // activity.
        listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);
        listview.setHasFixedSize(true);
        mLayoutManager = new WrapContentLinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        listview.setLayoutManager(mLayoutManager);
        listview.setItemAnimator(new DefaultItemAnimator());

        //禁止滑动监听
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the list cannot scroll while an older page
                // is being merged. Returning false lets normal scrolling go on.
                if (mIsRefreshing) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        et_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs only when the field gains focus. Each refusal moves focus to the title, so
                // the next tap on the field gains focus again and repeats the check.
                if (hasFocus) {
                    if (is_block == 1) {
                        Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                        tv_title.setFocusable(true);
                        tv_title.setFocusableInTouchMode(true);
                        tv_title.requestFocus();
                        return;
                    }

                    // Typing is allowed for anonymous chats, when this user is VIP according to
                    // shared preferences, or when the partner is VIP and has already sent a
                    // message. The empty branch simply leaves focus in the field.
                    if (is_anonymouschat == 1 || sp.getInt("is_vip", 0) == 1 || (is_vip == 1 && is_other_side_sent == 1)) {

                    } else {
                        // Without VIP, devices with Google Play go to verification when is_vpn is
                        // 1 and verified is not 1, and otherwise to ActivityPayVIP opened at index
                        // 2. Other devices get a dialog that cannot be cancelled and that returns
                        // focus to the title when it is closed.
                        if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                            if (sp.getInt("is_vpn", 0) == 1 && sp.getInt("verified", 0) != 1) {
                                MarketUtils.TurnToVerify(mContext);
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityPayVIP.class);
                                intent.putExtra("index", 2);
                                startActivity(intent);
                            }
                        } else {
                            Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                            builder.setCannel(false);
                            builder.setMessage(getResources().getString(R.string.zhifu_tip));
                            builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    tv_title.setFocusable(true);
                                    tv_title.setFocusableInTouchMode(true);
                                    tv_title.requestFocus();
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                }
            }
        });

        // With no partner id there is nobody to write to, so the whole input bar is hidden.
        if (user_id == 0) {
            layout_bottom_1.setVisibility(View.GONE);
        }
    }

    /**
     * First step of loading. It asks the server for the conversation id of user_id, reads min_id
     * from the store and chains into QueryMessageInfo. A failure closes the screen. A reply with
     * no data stops here and leaves the list empty.
     */
    private void QueryConvId() {
        ApiClient.getApiService().QueryConvId(token, user_id).enqueue(new BaseCallback<MessageInfo>() {
            @Override
            protected void onSuccess(Call<Result<MessageInfo>> call, MessageInfo data) {
                if (data != null) {
                    conv_id = data.conv_id;
                    // Must come after conv_id is set, because the store lookup uses it.
                    min_id = (int) dbMessage.selectMinIdByUserId(user_id, conv_id);
                    QueryMessageInfo();
                }
            }

            @Override
            protected void onFail(Call<Result<MessageInfo>> call, Throwable t, Response<Result<MessageInfo>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }

                // The base callback handles the error first, then the screen closes, since nothing
                // can load without a conversation id.
                super.onFail(call, t, response);
                finish();
            }
        });
    }

    /**
     * Fetches page 1 with a page size of 9999, so a single reply carries everything the server
     * returns for user_id and min_id. On success the messages are marked read, normalized and
     * inserted before the first local page is read.
     */
    private void QueryMessageInfo() {
        if (dialog_loading_1 != null) {
            dialog_loading_1.create().show();
        }
        ApiClient.getApiService().queryMessageSubList(token, 1, 9999, user_id, min_id).enqueue(new BaseCallback<MessageInfoSubList>() {
            @Override
            protected void onSuccess(Call<Result<MessageInfoSubList>> call, MessageInfoSubList data) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.DialogStop();
                }

                if (data != null) {
                    // The conv_id from this reply replaces the one from QueryConvId before
                    // MarkRead and initData_insert use it.
                    conv_id = data.conv_id;

                    MarkRead();

                    // Rows are normalized before they are inserted, so stored server rows always
                    // carry a state, a direction, conv_id and a formatted addtime.
                    List<MessageInfoSub> list = initData_insert(data.list);
                    dbMessage.insertMessageListBySql(list);

                    QueryMessageInfoLocal();
                } else {
                    // Even without server data, the screen shows whatever the store already holds.
                    QueryMessageInfoLocal();
                }
            }

            @Override
            protected void onFail(Call<Result<MessageInfoSubList>> call, Throwable t, Response<Result<MessageInfoSubList>> response) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.DialogStop();
                }

                // On failure the spinner stops, but no local page is read, so the list stays
                // empty.
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Marks the conversation read on the server and, on success, broadcasts refreshmessage to any
     * listener in the app. It runs after a server fetch and again for each incoming message while
     * the chat is open.
     */
    private void MarkRead() {
        ApiClient.getApiService().markRead(token, conv_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void t) {
                Intent intent = new Intent();
                intent.setAction("com.velberel.dating.refreshmessage");
                mContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * Stamps each server row in place with this chat's user_id, conv_id and state 1. It sets type
     * 2 when the partner sent the row and type 1 when the row was sent to the partner. It also
     * formats time, which is in epoch seconds, as addtime; for example 1700000000 is multiplied to
     * 1700000000000 ms before formatting.
     */
    private List<MessageInfoSub> initData_insert(List<MessageInfoSub> list) {
        List<MessageInfoSub> list_local = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            MessageInfoSub messageInfoSub = list.get(i);
            messageInfoSub.user_id = user_id;
            messageInfoSub.state = 1;
            messageInfoSub.conv_id = conv_id;
            // When neither id matches user_id, the type sent by the server is kept.
            if (messageInfoSub.from_id == user_id) {
                messageInfoSub.type = 2;
            } else if (messageInfoSub.to_id == user_id) {
                messageInfoSub.type = 1;
            }

            // initData_show parses this same pattern back, so every place that writes addtime must
            // use it.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String date = sdf.format(new Date(messageInfoSub.time * 1000L));
            messageInfoSub.addtime = date;
            list_local.add(messageInfoSub);
        }

        return list_local;
    }

    /**
     * Reads one page of per_page rows from the store at an offset and merges it according to
     * flash_type. An empty page switches off the pull gesture, since there is nothing older to
     * load.
     */
    private void QueryMessageInfoLocal() {
        // An older page starts after every row already held, those sent or received since included.
        List<MessageInfoSub> list = dbMessage.selectMessageInfoByUserId(user_id, flash_type == 1 ? 0 : messageInfoList_temp.size(), per_page);

        // On the first load the page replaces the held rows, a new adapter is set, and the list
        // jumps to index messageInfoList.size(), the slot after the newest message.
        if (flash_type == 1) {
            if (list != null && list.size() > 0) {
                messageInfoList_temp = list;
                initData_show(messageInfoList_temp);

                messageAdapter = new MyMessageAdapter();
                listview.setAdapter(messageAdapter);
                listview.scrollToPosition(messageInfoList.size());
            } else {
                // An empty conversation switches off pulling, since there is no older page to
                // fetch.
                mSwipeRefreshWidget.setEnabled(false);
            }
        } else if (flash_type == 3) {
            // Cleared before the merge because the store read is synchronous. The spinner stops
            // whether or not any rows came back.
            mIsRefreshing = false;
            mSwipeRefreshWidget.setRefreshing(false); //结束刷新
            if (list != null && list.size() > 0) {
                // Older rows go to the end of the newest-first list. After the reverse in
                // initData_show they appear above the rows already on screen.
                for (int i = 0; i < list.size(); i++) {
                    messageInfoList_temp.add(list.get(i));
                }

                initData_show(messageInfoList_temp);

                if (messageAdapter != null) {
                    messageAdapter.notifyDataSetChanged();
                    // Keeps the row that was on top in view. With 20 rows shown and a full second
                    // page, page is 2 and the list holds 40, so 40 - (2 - 1) * 20 = 20, the index
                    // where the old first row now sits. With a short second page of 5 rows the
                    // list holds 25, and 25 - 20 = 5 lands on the same row.
                    listview.scrollToPosition(messageInfoList.size() - (page - 1) * per_page);
                }
            } else {
                mSwipeRefreshWidget.setEnabled(false);
            }
        }
    }

    /**
     * Rebuilds messageInfoList as the reverse of list, so index 0 is the oldest row. Picture rows
     * more than 24 hours old are rewritten to the pic_before1 text, both in the store and in
     * memory. A second pass then decides which rows carry a time label.
     */
    private void initData_show(List<MessageInfoSub> list) {
        messageInfoList = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            messageInfoList.add(list.get(i));

            MessageInfoSub messageInfoSub = list.get(i);
            // CheckMessageType returning 2 marks a picture row. A message that already starts with
            // pic_before1 is skipped, so the store is not rewritten on every rebuild.
            if (MarketUtils.CheckMessageType(messageInfoSub.message) == 2) { // 图片
                SimpleDateFormat timeformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                try {
                    Date date_befor = timeformat.parse(messageInfoSub.addtime);

                    Calendar cal_before = Calendar.getInstance();
                    cal_before.setTime(date_befor);

                    Date date_now = new Date();
                    Calendar cal_now = Calendar.getInstance();
                    cal_now.setTime(date_now);

                    // Hour count from MarketUtils.dateDiff between addtime and now. An addtime
                    // that cannot be parsed falls into the empty catch, and the row is left
                    // unchanged.
                    long diff = MarketUtils.dateDiff("hh", cal_before, cal_now);
                    if (diff > 24 && !messageInfoSub.message.startsWith(getResources().getString(R.string.pic_before1))) {
                        dbMessage.updateMessageContent(getResources().getString(R.string.pic_before1), messageInfoSub.id);
                        messageInfoSub.message = getResources().getString(R.string.pic_before1);
                    }
                } catch (Exception e) {

                }
            }
        }

        // Holds the addtime of the last row that showed a label, not of the previous row. With
        // replies 6 minutes apart, labels appear on the first row, on the row at 12 minutes and on
        // the row at 24 minutes: each shown row is more than 10 minutes after the last labelled
        // one, and each skipped row is only 6 minutes after it.
        String time_befor = "";
        for (int i = 0; i < messageInfoList.size(); i++) {
            MessageInfoSub messageInfoSub = messageInfoList.get(i);
            if (time_befor.equals("")) {
                time_befor = messageInfoSub.addtime;
                messageInfoSub.show_time = true;
            } else {
                SimpleDateFormat timeformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                try {
                    Date date_befor = timeformat.parse(time_befor);

                    Calendar cal_before = Calendar.getInstance();
                    cal_before.setTime(date_befor);

                    Date date_later = timeformat.parse(messageInfoSub.addtime);
                    Calendar cal_later = Calendar.getInstance();
                    cal_later.setTime(date_later);

                    // dateDiff with unit mi gives minutes. Exactly 10 minutes still hides the
                    // label, because the test is strictly greater than 10.
                    long diff = MarketUtils.dateDiff("mi", cal_before, cal_later);
                    if (diff > 10) {
                        time_befor = messageInfoSub.addtime;
                        messageInfoSub.show_time = true;
                    } else {
                        messageInfoSub.show_time = false;
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Sends one chat message over the socket and shows it at once. The request goes out first;
     * then a state 0 row with id 0 is stored, put at index 0 of messageInfoList_temp and drawn
     * with a spinner. The callbacks later switch that row to state 1 or 2.
     */
    private void SendMessage(String content) {
        WsSendInfo sendInfo = new WsSendInfo();
        sendInfo.type = "chat";
        sendInfo.to_id = String.valueOf(user_id);
        sendInfo.text = content;
        sendInfo.reqCount = 1;
        // A new AtomicLong is built on every call, so reqId equals the uptime in milliseconds at
        // the moment of sending. The same value is stored on the local row.
        long reqId = new AtomicLong(SystemClock.uptimeMillis()).getAndIncrement();
        sendInfo.reqId = reqId;

        WsManagerNew.getInstance().sendReq(sendInfo, new ICallback() {
            @Override
            public void onSuccess(Object o) {
                try {
                    // The reply is parsed as JSON. id and _id default to 0 when missing, and
                    // updateMessageInfo receives both.
                    JSONObject reply = new JSONObject(String.valueOf(o));
                    int id = AndroidUtils.getJsonInt(reply, "id", 0);
                    long _id = AndroidUtils.getJsonLong(reply, "_id", 0);
                    dbMessage.updateMessageInfo(id, _id);
                    for (int i = 0; i < messageInfoList.size(); i++) {
                        MessageInfoSub messageInfoSub = messageInfoList.get(i);
                        // The row on screen is found by comparing its reqId with the reply's _id.
                        // If none matches, nothing on screen changes state, although the store has
                        // already been updated.
                        if (messageInfoSub.reqId == _id) {
                            messageInfoSub.state = 1;
                            break;
                        }
                    }
                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }

                    Intent intent = new Intent();
                    intent.setAction("com.velberel.dating.refreshmessage");
                    mContext.sendBroadcast(intent);

                    // The first successful send sets first_send_msg to 1 in shared preferences;
                    // after that the flag is never written again here.
                    if (sp.getInt("first_send_msg", 0) == 0) { // 发送第一条消息，记录
                        editor = sp.edit();
                        editor.putInt("first_send_msg", 1);
                        editor.apply();
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFail(WsSendInfo sendInfo, String msg) {
                // Only the literal reply error marks the matching row as failed, in memory and in
                // the store, which shows the retry icon. Any other text is shown as a toast, and
                // the row keeps its spinner.
                if (msg.equals("error")) {
                    for (int i = 0; i < messageInfoList.size(); i++) {
                        MessageInfoSub messageInfoSub = messageInfoList.get(i);
                        if (messageInfoSub.reqId == sendInfo.reqId) {
                            messageInfoSub.state = 2;
                            dbMessage.updateMessageStateByReqId(messageInfoSub.reqId, 2);

                            break;
                        }
                    }

                    if (messageAdapter != null) {
                        messageAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }, 10 * 1000);

        // The local copy is type 1, so it is drawn on the right side, with state 0 until a
        // callback changes it.
        MessageInfoSub messageInfoSub = new MessageInfoSub();
        messageInfoSub.id = 0;
        messageInfoSub.reqId = reqId;
        messageInfoSub.user_id = user_id;
        messageInfoSub.type = 1;
        messageInfoSub.message = content;
        // Epoch seconds, the same unit that initData_insert expects in server rows.
        long time = System.currentTimeMillis() / 1000;
        messageInfoSub.time = time;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String date = sdf.format(new Date(time * 1000));
        messageInfoSub.addtime = date;
        messageInfoSub.state = 0;

        // The row is stored before it is shown, so a later QueryMessageInfoLocal or a reopened
        // screen still finds it.
        dbMessage.insertMessageInfoBySql(messageInfoSub);

        // The newest row goes to index 0 of the newest-first list. After initData_show it is the
        // last item drawn.
        messageInfoList_temp.add(0, messageInfoSub);
        initData_show(messageInfoList_temp);

        // The adapter is missing when the conversation was empty on open, so the first message
        // creates it.
        if (messageAdapter == null) {
            messageAdapter = new MyMessageAdapter();
            listview.setAdapter(messageAdapter);
        } else {
            messageAdapter.notifyDataSetChanged();
        }

        listview.scrollToPosition(messageInfoList.size());
        et_content.setText("");
    }

    /**
     * Blocks the partner on the server. On success it broadcasts blockuser with is_blocked 1 and
     * user_id and sets is_blocked, so the next menu opening and the next block broadcast take the
     * unblock path.
     */
    private void BlockUser() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().blockUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void t) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.setAction("com.velberel.dating.blockuser");
                intent.putExtra("is_blocked", 1); // 1:block,0:unblock
                intent.putExtra("user_id", user_id);
                mContext.sendBroadcast(intent);

                is_blocked = 1;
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

    /**
     * Mirror of BlockUser that calls unblockUser, broadcasts is_blocked 0 and clears the flag.
     */
    private void UnBlockUser() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().unblockUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void t) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.setAction("com.velberel.dating.blockuser");
                intent.putExtra("is_blocked", 0); // 1:block,0:unblock
                intent.putExtra("user_id", user_id);
                mContext.sendBroadcast(intent);

                is_blocked = 0;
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

    /**
     * Sends reportUser with the current reason and only shows a toast on success. Nothing local
     * changes.
     */
    private void ReportUser() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().reportUser(token, user_id, reason).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void t) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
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
    public void onClick(View v) {
        // The picture button repeats the text field's gate in the same order. A disabled account
        // is refused first; then anonymous chat, this user's VIP, or a VIP partner who has sent a
        // message are the only cases that reach the permission check.
        if (v == img_send_pic) {
            if (is_block == 1) {
                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                return;
            }
            if (is_anonymouschat == 1) {
                checkAndRequestPermission();
                return;
            }
            if (sp.getInt("is_vip", 0) == 1) {
                checkAndRequestPermission();
                return;
            }
            if (is_vip == 1 && is_other_side_sent == 1) {
                checkAndRequestPermission();
                return;
            }

            // Unlike the one from the text field, this fallback dialog can be cancelled, and focus
            // is not moved.
            if (MarketUtils.CheckSupportGooglePlay(mContext)) {
                if (sp.getInt("is_vpn", 0) == 1 && sp.getInt("verified", 0) != 1) {
                    MarketUtils.TurnToVerify(mContext);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ActivityPayVIP.class);
                    intent.putExtra("index", 2);
                    startActivity(intent);
                }
            } else {
                Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                builder.setCannel(true);
                builder.setMessage(getResources().getString(R.string.zhifu_tip));
                builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        } else if (v == tv_send) {
            // Sending text checks only connectivity and emptiness. The VIP gate is applied
            // earlier, when the field gains focus.
            if (!MarketUtils.isNetConnect()) {
                Toast.makeText(mContext, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                return;
            }
            // Leading and trailing whitespace is trimmed, so a message of only spaces is dropped.
            String content = et_content.getEditableText().toString().trim();
            if (content.equals("")) {
                return;
            }

            SendMessage(content);
        }
    }

    /**
     * Collects only the permissions not yet granted, asks for them together, and opens the picker
     * straight away when none are missing. Android 13 and later need READ_MEDIA_IMAGES and CAMERA;
     * Android 6 to 12 need read and write external storage and CAMERA; older versions grant them
     * at install.
     */
    private void checkAndRequestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            List<String> permission = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED){
                permission.add(Manifest.permission.READ_MEDIA_IMAGES);
            }

            // CAMERA Permission
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                permission.add(Manifest.permission.CAMERA);
            }

            if (permission.size() == 0) {
                choisePicture();
            } else {
                String[] req_perm = new String[permission.size()];
                permission.toArray(req_perm);
                // The answer comes back in onRequestPermissionsResult under
                // REQUEST_CODE_ASK_PERMISSIONS.
                requestPermissions(req_perm, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permission = new ArrayList<>();
            // READ EXTERNAL Permission
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                permission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            // CAMERA Permission
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                permission.add(Manifest.permission.CAMERA);
            }

            // WRITE EXTERNAL Permission
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (permission.size() == 0) {
                choisePicture();
            } else {

                String[] req_perm = new String[permission.size()];
                permission.toArray(req_perm);
                requestPermissions(req_perm, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            choisePicture();
        }
    }

    /**
     * Opens the PictureSelector gallery for images only, with at most one pick, four per row and
     * no camera cell, then sends the real path of the chosen image. Cancelling does nothing.
     */
    private void choisePicture() {
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(1)
                .setImageSpanCount(4)
                .isDisplayCamera(false)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        if (result != null && result.size() > 0) {
                            OperatePicture(result.get(0).getRealPath());
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * A pull always asks for an older page. It switches to append mode, increments page and blocks
     * touches; the synchronous store read then clears that flag again before this method returns.
     */
    @Override
    public void onRefresh() {
        flash_type = 3;
        page++;
        mIsRefreshing = true;
        QueryMessageInfoLocal();
    }

    /**
     * Nothing loads at the bottom; older history comes only from onRefresh.
     */
    @Override
    public void onUpLoad() {

    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    /**
     * The back key closes the screen directly and is not passed to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the block and report menu with the current is_blocked value and the tag message,
     * anchored to layout_bottom. With no partner id nothing opens.
     */
    @Override
    public void TopRightButtonClick() {
        if (user_id != 0) {
            new PopWindow_OperateUser(ActivityMessage.this, is_blocked, "message").showPopupWindow(layout_bottom);
        }
    }

    /**
     * The picker opens only if every requested permission was granted. A single denial, or an
     * empty result array, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults != null && grantResults.length > 0) {
                    boolean isAllGranted = true;
                    for (int grantResult: grantResults){
                        if (grantResult != PackageManager.PERMISSION_GRANTED){
                            isAllGranted = false;
                            break;
                        }
                    }
                    if (isAllGranted) {
                        choisePicture();
                    }
                }
                break;
        }
    }

    /**
     * Handles REQUEST_LIST_CODE, whose result carries a list of paths of which the first is sent,
     * and REQUEST_CAMERA_CODE, whose result carries one path. Any other code or a cancelled result
     * is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LIST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                List<String> list = data.getStringArrayListExtra("result");
                if (list != null && list.size() > 0) {
                    OperatePicture(list.get(0));
                }
            }
        } else if (requestCode == REQUEST_CAMERA_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                String photo_before = data.getStringExtra("result");
                OperatePicture(photo_before);
            }
        }
    }

    /**
     * Turns a file path into a picture message. The image is opened, passed to
     * PictureCompressUtil.ratio with 500 by 500, encoded as Base64 and sent as the pic_before text
     * followed by that Base64. Any exception is swallowed, and then nothing is sent.
     */
    private void OperatePicture(String photo_before) {
        try {
            Bitmap bitmap = MarketUtils.openImage(photo_before);

            PictureCompressUtil pictureCompressUtil = new PictureCompressUtil();
            Bitmap new_bitmap = pictureCompressUtil.ratio(bitmap, 500, 500);
            String photo_after = MarketUtils.bitmapToBase64(new_bitmap);
            SendMessage(getResources().getString(R.string.pic_before) + photo_after);
        } catch (Exception e) {

        }
    }

    /**
     * Draws messageInfoList with the partner's rows on the left layout and this user's rows on the
     * right, where the right layout also shows sending state. Picture rows carry their image
     * inline as Base64 after the pic_before prefix and are decoded at bind time.
     */
    public class MyMessageAdapter extends SwipeRecyclerViewAdapter {
        /**
         * TYPE_ITEM_1 is the left layout for incoming rows and TYPE_ITEM_2 the right layout for
         * outgoing rows. TYPE_NULL and TYPE_FOOTER are used for the trailing slot.
         */
        protected static final int TYPE_ITEM_1 = 10;
        protected static final int TYPE_ITEM_2 = 11;
        private static final int TYPE_NULL = -1;
        private static final int TYPE_FOOTER = 1;

        /**
         * tempWidth caps the text width on this user's bubbles while the spinner or error icon is
         * showing. picMaxWidth sizes the placeholder for expired or undecodable pictures.
         */
        private int tempWidth;
        private int picMaxWidth;

        public MyMessageAdapter() {
            super();
            // Example: on a screen 1080 px wide, where dip2px returns 60 for 20 and 105 for 35,
            // tempWidth is (1080 - 60) * 0.8 - 105 = 711 and picMaxWidth is 432. A placeholder is
            // then 432 by 527, since 432 * 1.22 = 527.04 is truncated.
            tempWidth = (int) ((ScreenWidth - MarketUtils.dip2px(mContext, 20)) * 0.8) - MarketUtils.dip2px(mContext, 20 + 15);
            picMaxWidth = (int) (ScreenWidth * 0.4);
        }

        /**
         * Reports the message count to the base adapter, which then asks getItemViewType for each
         * position.
         */
        @Override
        public int GetItemCount() {
            return messageInfoList.size();
        }

        /**
         * The last adapter position is the trailing slot: TYPE_FOOTER when isFullScreen is set and
         * TYPE_NULL otherwise. Every other position maps type 1 rows, sent by this user, to the
         * right layout and all other rows to the left.
         */
        @Override
        public int getItemViewType(int position) {
            if (!isFullScreen && position + 1 == getItemCount()) {
                return TYPE_NULL;
            } else if (isFullScreen && position + 1 == getItemCount()) {
                return TYPE_FOOTER;
            } else {
                MessageInfoSub messageInfoSub = messageInfoList.get(position);
                if (messageInfoSub.type == 1) {
                    return TYPE_ITEM_2;
                } else {
                    return TYPE_ITEM_1;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // Layouts are inflated without a parent and given full-width, wrap-content params by
            // hand. The footer holder is also kept in footerHolder.
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return footerHolder = new FooterViewHolder(view);
            } else if (viewType == TYPE_NULL) {
                return new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM_1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_left, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new ItemViewHolder_1(view);
            } else if (viewType == TYPE_ITEM_2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_right, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new ItemViewHolder_2(view);
            }
            return null;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The footer's spinner is always hidden in this chat list.
            if (holder instanceof SwipeRecyclerViewAdapter.FooterViewHolder) {
                ((FooterViewHolder) holder).footerRiv.setVisibility(View.GONE);
            } else if (holder instanceof ItemViewHolder_1) {
                MessageInfoSub messageInfoSub = messageInfoList.get(position);

                // Each branch sets visibility both ways because holders are reused for other rows.
                if (messageInfoSub.show_time) {
                    ((ItemViewHolder_1) holder).tv_time.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_1) holder).tv_time.setText(MarketUtils.CompareDate(messageInfoSub.addtime));
                } else {
                    ((ItemViewHolder_1) holder).tv_time.setVisibility(View.GONE);
                }

                // When is_block is 1, no avatar is loaded. When is_msg_replied is 1, the partner's
                // photo is replaced by a fixed image. Otherwise photo_url is loaded only when it
                // is not empty.
                if (is_block != 1) {
                    if (is_msg_replied == 1) {
                        Picasso.with(mContext)
                                .load(R.mipmap.ic_head_mohu_1)
                                .into(((ItemViewHolder_1) holder).img_head);
                    } else {
                        if (!TextUtils.isEmpty(photo_url)) {
                            Picasso.with(mContext)
                                    .load(photo_url)
                                    .placeholder(R.mipmap.head_default)
                                    .into(((ItemViewHolder_1) holder).img_head);
                        }
                    }
                }

                ((ItemViewHolder_1) holder).img_head.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the partner's profile is refused for a disabled account;
                        // otherwise user_id and nickname are passed to ActivityUserHomePage.
                        if (is_block == 1) {
                            Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityUserHomePage.class);
                        intent.putExtra("user_id", user_id);
                        intent.putExtra("nickname", nickname);
                        startActivity(intent);
                    }
                });

                // Type 1 is text; every other type is drawn as a picture.
                int type = MarketUtils.CheckMessageType(messageInfoSub.message);
                if (type == 1) { // 文字
                    ((ItemViewHolder_1) holder).layout_text.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_1) holder).layout_picture.setVisibility(View.GONE);
                    // Text that starts with data:videochat; shows that prefix as [VideoChat]. Any
                    // other text is rendered as HTML.
                    if (messageInfoSub.message.indexOf("data:videochat;") == 0) {
                        ((ItemViewHolder_1) holder).tv_content.setText(messageInfoSub.message.replace("data:videochat;", "[VideoChat]"));
                    } else {
                        ((ItemViewHolder_1) holder).tv_content.setText(Html.fromHtml(messageInfoSub.message));
                    }
                } else { // 图片
                    ((ItemViewHolder_1) holder).layout_text.setVisibility(View.GONE);
                    ((ItemViewHolder_1) holder).layout_picture.setVisibility(View.VISIBLE);
                    // A message that contains the pic_before1 text is an expired picture and gets
                    // a fixed-size placeholder. The early return skips decoding.
                    if (messageInfoSub.message.indexOf(getResources().getString(R.string.pic_before1)) >= 0) { // 过期图片
                        ((ItemViewHolder_1) holder).cardview_pic.setVisibility(View.GONE);
                        ((ItemViewHolder_1) holder).layout_picture_noinfo.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams params_noinfo = new LinearLayout.LayoutParams(picMaxWidth, (int) (picMaxWidth * 1.22));
                        ((ItemViewHolder_1) holder).layout_picture_noinfo.setLayoutParams(params_noinfo);

                        ((ItemViewHolder_1) holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_overtime_tip));
                        return;
                    }

                    ((ItemViewHolder_1) holder).cardview_pic.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_1) holder).layout_picture_noinfo.setVisibility(View.GONE);

                    // The Base64 payload is everything after the pic_before prefix, which
                    // OperatePicture puts at the start of every picture message.
                    String photo_after = messageInfoSub.message.substring(getResources().getString(R.string.pic_before).length());
                    Bitmap bitmap = MarketUtils.base64ToBitmap(photo_after);

                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // The display size comes from MarketUtils.CalculateImageWidthHeight, given
                        // the screen width and the decoded bitmap's size.
                        Pair<Integer, Integer> pair = MarketUtils.CalculateImageWidthHeight(ScreenWidth, width, height);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pair.first, pair.second);
                        ((ItemViewHolder_1) holder).img_picture.setLayoutParams(params);

                        ((ItemViewHolder_1) holder).img_picture.setImageBitmap(bitmap);
                        ((ItemViewHolder_1) holder).img_picture.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityShowPicture.class);
                                // The whole message, prefix included, is handed to
                                // ActivityShowPicture.
                                intent.putExtra("base64Pic", messageInfoSub.message);
                                startActivity(intent);
                            }
                        });
                    } else {
                        ((ItemViewHolder_1) holder).cardview_pic.setVisibility(View.GONE);
                        ((ItemViewHolder_1) holder).layout_picture_noinfo.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams params_noinfo = new LinearLayout.LayoutParams(picMaxWidth, (int) (picMaxWidth * 1.22));
                        ((ItemViewHolder_1) holder).layout_picture_noinfo.setLayoutParams(params_noinfo);

                        ((ItemViewHolder_1) holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_failed_tip));
                    }
                }
            } else if (holder instanceof ItemViewHolder_2) {
                // Right layout for this user's own messages, where sending state decides which
                // indicator shows.
                MessageInfoSub messageInfoSub = messageInfoList.get(position);

                if (messageInfoSub.show_time) {
                    ((ItemViewHolder_2) holder).tv_time.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).tv_time.setText(MarketUtils.CompareDate(messageInfoSub.addtime));
                } else {
                    ((ItemViewHolder_2) holder).tv_time.setVisibility(View.GONE);
                }

                // Loaded only when photo_url_me was found in shared preferences during onCreate.
                if (photo_url_me != null && !photo_url_me.equals("")) {
                    Picasso.with(mContext)
                            .load(photo_url_me)
                            .placeholder(R.mipmap.head_default)
                            .into(((ItemViewHolder_2) holder).img_head);
                }

                // State 0 shows the spinner, 1 shows neither indicator, and 2 shows the error icon
                // with a retry handler. The text width is capped at tempWidth whenever an
                // indicator is visible.
                if (messageInfoSub.state == 0) {
                    ((ItemViewHolder_2) holder).img_error.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).progressBar.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).tv_content.setMaxWidth(tempWidth);
                } else if (messageInfoSub.state == 1) {
                    ((ItemViewHolder_2) holder).img_error.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).progressBar.setVisibility(View.GONE);
                } else if (messageInfoSub.state == 2) {
                    ((ItemViewHolder_2) holder).img_error.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).progressBar.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).tv_content.setMaxWidth(tempWidth);

                    ((ItemViewHolder_2) holder).img_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A retry puts the row back on the spinner at once and resends the
                            // same text with the same reqId.
                            messageInfoSub.state = 0;
                            messageAdapter.notifyDataSetChanged();

                            WsSendInfo sendInfo = new WsSendInfo();
                            sendInfo.type = "chat";
                            sendInfo.to_id = String.valueOf(user_id);
                            sendInfo.text = messageInfoSub.message;
                            sendInfo.reqCount = 1;
                            sendInfo.reqId = messageInfoSub.reqId;

                            WsManagerNew.getInstance().sendReq(sendInfo, new ICallback() {
                                @Override
                                public void onSuccess(Object o) {
                                    try {
                                        JSONObject reply = new JSONObject(String.valueOf(o));
                                        int id = AndroidUtils.getJsonInt(reply, "id", 0);
                                        long _id = AndroidUtils.getJsonLong(reply, "_id", 0);
                                        // Success updates the store by id and _id and sets state 1
                                        // in memory. Unlike SendMessage, it sends no
                                        // refreshmessage broadcast.
                                        dbMessage.updateMessageInfo(id, _id);
                                        messageInfoSub.state = 1;
                                        if (messageAdapter != null) {
                                            messageAdapter.notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {

                                    }
                                }

                                @Override
                                public void onFail(WsSendInfo sendInfo, String msg) {
                                    // Failure sets state 2 in memory only; the store is not
                                    // written here.
                                    if (msg.equals("error")) {
                                        messageInfoSub.state = 2;
                                        if (messageAdapter != null) {
                                            messageAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }, 10 * 1000);
                        }
                    });
                }

                int type = MarketUtils.CheckMessageType(messageInfoSub.message);
                if (type == 1) { // 文字
                    ((ItemViewHolder_2) holder).layout_text.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).layout_picture.setVisibility(View.GONE);

                    if (messageInfoSub.message.indexOf("data:videochat;") == 0) {
                        ((ItemViewHolder_2) holder).tv_content.setText(messageInfoSub.message.replace("data:videochat;", "[VideoChat]"));
                    } else {
                        ((ItemViewHolder_2) holder).tv_content.setText(Html.fromHtml(messageInfoSub.message));
                    }
                } else { // 图片
                    ((ItemViewHolder_2) holder).layout_text.setVisibility(View.GONE);
                    ((ItemViewHolder_2) holder).layout_picture.setVisibility(View.VISIBLE);
                    // Same placeholder, decode and sizing steps as the left layout.
                    if (messageInfoSub.message.indexOf(getResources().getString(R.string.pic_before1)) >= 0) { // 过期图片
                        ((ItemViewHolder_2) holder).cardview_pic.setVisibility(View.GONE);
                        ((ItemViewHolder_2) holder).layout_picture_noinfo.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams params_noinfo = new LinearLayout.LayoutParams(picMaxWidth, (int) (picMaxWidth * 1.22));
                        ((ItemViewHolder_2) holder).layout_picture_noinfo.setLayoutParams(params_noinfo);

                        ((ItemViewHolder_2) holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_overtime_tip));
                        return;
                    }

                    ((ItemViewHolder_2) holder).cardview_pic.setVisibility(View.VISIBLE);
                    ((ItemViewHolder_2) holder).layout_picture_noinfo.setVisibility(View.GONE);

                    String photo_after = messageInfoSub.message.substring(getResources().getString(R.string.pic_before).length());
                    Bitmap bitmap = MarketUtils.base64ToBitmap(photo_after);

                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        Pair<Integer, Integer> pair = MarketUtils.CalculateImageWidthHeight(ScreenWidth, width, height);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pair.first, pair.second);
                        ((ItemViewHolder_2) holder).img_picture.setLayoutParams(params);

                        ((ItemViewHolder_2) holder).img_picture.setImageBitmap(bitmap);
                        ((ItemViewHolder_2) holder).img_picture.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This user's own pictures open full screen only once delivered,
                                // that is at state 1.
                                if (messageInfoSub.state == 1) {
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityShowPicture.class);
                                    intent.putExtra("base64Pic", messageInfoSub.message);
                                    startActivity(intent);
                                }
                            }
                        });
                    } else {
                        ((ItemViewHolder_2) holder).cardview_pic.setVisibility(View.GONE);
                        ((ItemViewHolder_2) holder).layout_picture_noinfo.setVisibility(View.VISIBLE);

                        LinearLayout.LayoutParams params_noinfo = new LinearLayout.LayoutParams(picMaxWidth, (int) (picMaxWidth * 1.22));
                        ((ItemViewHolder_2) holder).layout_picture_noinfo.setLayoutParams(params_noinfo);

                        ((ItemViewHolder_2) holder).tv_msg_noinfo.setText(getResources().getString(R.string.pic_failed_tip));
                    }
                }
            }
        }

        /**
         * Holder for the right, outgoing layout. It adds the error icon and the progress bar to
         * the fields that ItemViewHolder_1 has.
         */
        public class ItemViewHolder_2 extends RecyclerView.ViewHolder {
            public TextView tv_time;
            public TextView tv_content;
            public ImageView img_error;
            public ProgressBar progressBar;
            public ImageView img_head;
            public LinearLayout layout_text, layout_picture, layout_picture_noinfo;
            public CardView cardview_pic;
            public ImageView img_picture;
            public TextView tv_msg_noinfo;

            public ItemViewHolder_2(View view) {
                super(view);
                tv_time = (TextView) view.findViewById(R.id.tv_time);
                tv_content = (TextView) view.findViewById(R.id.tv_content);
                img_error = (ImageView) view.findViewById(R.id.img_error);
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                img_head = (ImageView) view.findViewById(R.id.img_head);
                layout_text = (LinearLayout) view.findViewById(R.id.layout_text);
                layout_picture = (LinearLayout) view.findViewById(R.id.layout_picture);
                cardview_pic = (CardView) view.findViewById(R.id.cardview_pic);
                img_picture = (ImageView) view.findViewById(R.id.img_picture);
                layout_picture_noinfo = (LinearLayout) view.findViewById(R.id.layout_picture_noinfo);
                tv_msg_noinfo = (TextView) view.findViewById(R.id.tv_msg_noinfo);
            }
        }

        /**
         * Holder for the left, incoming layout.
         */
        public class ItemViewHolder_1 extends RecyclerView.ViewHolder {
            public TextView tv_time;
            public TextView tv_content;
            public ImageView img_head;
            public LinearLayout layout_text, layout_picture, layout_picture_noinfo;
            public CardView cardview_pic;
            public ImageView img_picture;
            public TextView tv_msg_noinfo;

            public ItemViewHolder_1(View view) {
                super(view);
                tv_time = (TextView) view.findViewById(R.id.tv_time);
                tv_content = (TextView) view.findViewById(R.id.tv_content);
                img_head = (ImageView) view.findViewById(R.id.img_head);
                layout_text = (LinearLayout) view.findViewById(R.id.layout_text);
                layout_picture = (LinearLayout) view.findViewById(R.id.layout_picture);
                cardview_pic = (CardView) view.findViewById(R.id.cardview_pic);
                img_picture = (ImageView) view.findViewById(R.id.img_picture);
                layout_picture_noinfo = (LinearLayout) view.findViewById(R.id.layout_picture_noinfo);
                tv_msg_noinfo = (TextView) view.findViewById(R.id.tv_msg_noinfo);
            }
        }
    }

    /**
     * Receives the three actions registered in onCreate: new messages, and block and report
     * requests for this partner.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        // 处理新消息、拉黑和举报的广播
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only messages whose from_id is this chat's partner are added; all others are ignored
            // here.
            if (action.equals("com.velberel.dating.messagedetail")) {
                int from_id = intent.getIntExtra("from_id", 0);
                int message_id = intent.getIntExtra("message_id", 0);
                long time = intent.getLongExtra("time", 0);
                String content = intent.getStringExtra("content");
                if (from_id == user_id) {
                    // Built like a normalized server row: type 2 for the partner's side, state 1
                    // and addtime from epoch seconds. It is then stored and put at index 0 before
                    // the rebuild.
                    MessageInfoSub messageInfoSub = new MessageInfoSub();
                    messageInfoSub.id = message_id;
                    messageInfoSub.reqId = 0;
                    messageInfoSub.user_id = user_id;
                    messageInfoSub.type = 2;
                    messageInfoSub.message = content;
                    messageInfoSub.time = time;

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String date = sdf.format(new Date(time * 1000));
                    messageInfoSub.addtime = date;
                    messageInfoSub.state = 1;
                    dbMessage.insertMessageInfoBySql(messageInfoSub);

                    messageInfoList_temp.add(0, messageInfoSub);
                    initData_show(messageInfoList_temp);

                    // As in SendMessage, the first message in an empty chat creates the adapter,
                    // and no scroll happens then.
                    if (messageAdapter == null) {
                        messageAdapter = new MyMessageAdapter();
                        listview.setAdapter(messageAdapter);
                    } else {
                        messageAdapter.notifyDataSetChanged();
                        // The list follows a new message only when it was already at the bottom,
                        // so reading older history is not interrupted.
                        if (MarketUtils.isSlideToBottom(listview)) {
                            listview.scrollToPosition(messageAdapter.getItemCount() - 1);
                        }
                    }
                    // Each received message is marked read at once, since the chat is open.
                    MarkRead();
                }
            }

            if (action.equals("com.velberel.dating.userpage_block_msg")) {
                // Blocking needs confirmation in a dialog that cannot be cancelled; unblocking
                // runs at once, without a dialog.
                if (is_blocked == 0) {
                    Dialog_Model.Builder builder = new Dialog_Model.Builder(ActivityMessage.this);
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
                } else if (is_blocked == 1) {
                    UnBlockUser();
                }
            } else if (action.equals("com.velberel.dating.userpage_report_msg")) {
                // Reporting opens ActivityReport for this partner rather than calling ReportUser.
                Intent intent_get = new Intent();
                intent_get.setClass(mContext, ActivityReport.class);
                intent_get.putExtra("user_id", user_id);
                startActivity(intent_get);
            }
        }
    }
}
