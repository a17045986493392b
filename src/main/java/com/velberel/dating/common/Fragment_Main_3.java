/*
 * Shows the user's message inbox: a row for people who viewed the user, a row for people who liked
 * the user, then one row per conversation. QueryMessageList fetches the inbox through ApiClient,
 * and initData flattens the reply into messageInfoList_show. A new MessageListAdapter then renders
 * that list, reading the shared field directly. A fetch is started by pull-to-refresh, the refresh
 * icon, the first time the fragment becomes visible with an empty list, and in-app broadcasts
 * handled by MyBroadcastReciver; that receiver also supplies the unseen counts shown on the two
 * summary rows. Long-pressing a conversation deletes it on the server, in DbMessage and in the
 * list, and the "is_vip" flag in shared preferences decides whether summary avatars are blurred
 * and where taps on them lead.
 */
package com.velberel.dating.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velberel.dating.R;
import com.velberel.dating.activity.ActivityAnonymousChat;
import com.velberel.dating.activity.ActivityMessage;
import com.velberel.dating.activity.ActivityPayVIP;
import com.velberel.dating.activity.ActivityUserHomePage;
import com.velberel.dating.activity.ActivityWinkedList;
import com.velberel.dating.dbutils.DbMessage;
import com.velberel.dating.model.MessageInfo;
import com.velberel.dating.model.MessageInfoList;
import com.velberel.dating.model.MessageInfo_1;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.model.UserInfoList;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.recyclerview.SwipeRecyclerView;
import com.velberel.dating.recyclerview.SwipeRecyclerViewAdapter;
import com.velberel.dating.utils.MarketUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.BlurTransformation;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as the refresh/load-more listener for the SwipeRecyclerView and as the single click handler
 * for the three header icons, so onRefresh, onUpLoad and onClick are called back by those views.
 */
public class Fragment_Main_3 extends Fragment implements SwipeRecyclerView.OnRefreshAndLoadListener, View.OnClickListener {
    /**
     * Set once in onCreateView and used for dialogs, inflation, image loading and starting
     * activities; the same object must be used to unregister the receiver in onDestroyView.
     */
    private Context mContext;
    private LinearLayout layout_info;
    private LinearLayout layout_noinfo;
    private ImageView img_refresh;
    private ImageView img_top_anonymous;
    private ImageView img_top_read;
    private MessageListAdapter messageListAdapter;
    private SwipeRefreshLayout mSwipeRefreshWidget_message;
    private SwipeRecyclerView listview_message;
    private WrapContentLinearLayoutManager mLayoutManager_message;
    /**
     * The "setting" preferences; the token is read from it once, but "is_vip" is read again on
     * every bind and every click, so a change there shows on the next bind or tap.
     */
    private SharedPreferences sp;
    /**
     * Read once in onCreateView and passed to every API call, so a token saved later is not seen
     * until the view is created again.
     */
    private String token;
    /**
     * True only between onRefresh and the end of that fetch; while true, the list's touch listener
     * swallows every touch. The refresh icon path never sets it, so it does not block touches.
     */
    private boolean mIsRefreshing_message = false;//是否刷新
    private MyBroadcastReciver myReceiver;
    private DbMessage dbMessage;
    /**
     * Filled only by the unviewed-count broadcast and read when the viewers row is bound; it
     * starts at 0, so that row shows no badge and no "N+" tile until a broadcast arrives.
     */
    private int viewme_cnt = 0;     //没有opened个数
    /**
     * Same role as viewme_cnt, but for the likers row and the like-count broadcast.
     */
    private int likedme_cnt = 0;     //没有like个数
    /**
     * Stays 1 until the first successful fetch, which sets it to 0 for good. The full-screen
     * loader therefore appears on the first load and again after failed loads, but never for later
     * refreshes.
     */
    private int is_show_loading = 1;    //0：不显示，1：显示
    /**
     * Loader shown while a single conversation is deleted or all messages are marked read.
     */
    private Dialog_Loading.Builder dialog_loading;
    /**
     * Loader used only by QueryMessageList.
     */
    private Dialog_Loading_1.Builder dialog_loading_1;

    /**
     * Null until the first successful fetch, then replaced by a new list on each one. The adapter
     * indexes into this field directly, and DeleteMessage removes entries from it in place, so any
     * edit must be followed by an adapter notify or a new adapter.
     */
    private List<MessageInfo_1> messageInfoList_show;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        token = sp.getString("token", "");

        //注册一个广播
        myReceiver = new MyBroadcastReciver();
        //创建IntentFilter对象
        IntentFilter intentFilter = new IntentFilter();
        //添加接收的广播
        intentFilter.addAction("com.velberel.dating.refreshmessage");
        // These four actions are exactly the ones MyBroadcastReciver.onReceive branches on; an
        // action added here needs a matching branch there, and senders must use the same strings.
        intentFilter.addAction("com.velberel.dating.blockuser");
        intentFilter.addAction("com.velberel.dating.view_unviewed_cnt");
        intentFilter.addAction("com.velberel.dating.like_unread_cnt");

        // Registered on the context here and unregistered in onDestroyView. RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(mContext, myReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        //进度条
        dialog_loading = new Dialog_Loading.Builder(mContext);
        dialog_loading.setCannel(false);
        dialog_loading_1 = new Dialog_Loading_1.Builder(mContext);
        dialog_loading_1.setCannel(false);

        // One DbMessage per view creation; DeleteMessage later uses it to drop the local copy of a
        // deleted conversation.
        dbMessage = new DbMessage(mContext);    //数据库构造函数
        //更新消息状态位
        dbMessage.updateMessageState();

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view= inflater.inflate(R.layout.fragment_main_3, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Uses the same context the receiver was registered on; calling unregisterReceiver for a
        // receiver that is not registered throws IllegalArgumentException, so this must run only
        // after onCreateView registered it.
        mContext.unregisterReceiver(myReceiver);
        super.onDestroyView();
    }

    /**设置用户可见*/
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Lazy first load: a fetch starts only when the tab becomes visible and nothing is shown
        // yet, so switching back to a tab that already has rows does not refetch.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (messageInfoList_show==null || messageInfoList_show.size()== 0){
                QueryMessageList();
            }
        }
    }

    /**初始化布局*/
    private void initView(View view){
        layout_info= view.findViewById(R.id.layout_info);
        layout_noinfo= view.findViewById(R.id.layout_noinfo);
        img_refresh= view.findViewById(R.id.img_refresh);
        img_top_anonymous= view.findViewById(R.id.img_top_anonymous);
        img_top_read= view.findViewById(R.id.img_top_read);

        // All three icons share this fragment's onClick, which tells them apart by comparing the
        // view reference.
        img_refresh.setOnClickListener(this);
        img_top_anonymous.setOnClickListener(this);
        img_top_read.setOnClickListener(this);

        mSwipeRefreshWidget_message= view.findViewById(R.id.swipe_refresh_widget_message);
        listview_message= view.findViewById(R.id.listview_message);
        // The spinner starts 50 px above the top and comes to rest 50 dp down, converted to pixels
        // with the screen density; at density 2.0 that end offset is 100 px.
        mSwipeRefreshWidget_message.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        mSwipeRefreshWidget_message.setProgressViewOffset(true, -50,(int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget_message.setSize(SwipeRefreshLayout.DEFAULT);
        // Hands the swipe layout and this fragment to the list, which then calls back onRefresh
        // for pull-to-refresh and onUpLoad for loading more.
        listview_message.setOnRefreshAndLoadListener(mSwipeRefreshWidget_message, this);
        listview_message.setHasFixedSize(true);
        mLayoutManager_message= new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listview_message.setLayoutManager(mLayoutManager_message);
        listview_message.setItemAnimator(new DefaultItemAnimator());
        // Returning true consumes the event, so the list cannot be scrolled or tapped while a
        // pull-to-refresh fetch is running; false lets touches through normally.
        listview_message.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsRefreshing_message) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**开始转动*/
    private void StartTurnRound(){
        // The animation is reloaded on each tap, and the linear interpolator keeps the spin speed
        // even. Both fetch callbacks call EndTurnRound, so the spin stops whichever way the fetch
        // ends.
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        img_refresh.startAnimation(operatingAnim);
    }
    /**结束转动*/
    private void EndTurnRound(){
        img_refresh.clearAnimation();
    }

    /**初始化列表数据*/
    private void initData(MessageInfoList model){
        // Builds a new list in a fixed order: a viewers row (type 1) if there are viewers, a
        // likers row (type 2) if there are likers, then one type-3 row per conversation in server
        // order. Only the first conversation gets is_show_title 1, so the chat header appears
        // once. Example: two viewers, no likers, three chats gives [type 1, type 3 title 1, type 3
        // title 0, type 3 title 0], four rows.
        messageInfoList_show = new ArrayList<>();
        //最前面加入Opened
        if (model.viewme!=null && model.viewme.users!=null && model.viewme.users.size()>0){
            MessageInfo_1 model_1 = new MessageInfo_1();
            model_1.type = 1;
            model_1.viewme = model.viewme;
            messageInfoList_show.add(model_1);
        }
        //其次加入Like
        if (model.likeme!=null && model.likeme.users!=null && model.likeme.users.size()>0){
            MessageInfo_1 model_1 = new MessageInfo_1();
            model_1.type = 2;
            model_1.likeme = model.likeme;
            messageInfoList_show.add(model_1);
        }
        //接下来加入聊天
        if (model.list!=null && model.list.size() > 0){
            for (int i = 0; i < model.list.size(); i++) {
                MessageInfo messageInfo = model.list.get(i);
                MessageInfo_1 model_1 = new MessageInfo_1();
                model_1.type = 3;
                model_1.messageInfo = messageInfo;
                if (i == 0){
                    model_1.is_show_title = 1;
                }else{
                    model_1.is_show_title = 0;
                }
                messageInfoList_show.add(model_1);
            }
        }
    }
    /**获取消息列表*/
    private void QueryMessageList(){
        // create() builds a fresh dialog from the builder on every call, and DialogStop on the
        // same builder is what the callbacks use to close it.
        if (is_show_loading == 1 && dialog_loading_1!=null){
            dialog_loading_1.create().show();
        }
        // The request is asynchronous; every change to views and to messageInfoList_show happens
        // in the callbacks below, not here.
        Call<Result<MessageInfoList> > call = ApiClient.
                getApiService().queryMessageList(token);
        call.enqueue(new BaseCallback<MessageInfoList>() {
            @Override
            protected void onSuccess(Call<Result<MessageInfoList>> call, MessageInfoList model) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.DialogStop();
                }
                // Cleared only on success, so after a failure the next fetch shows the loader
                // again.
                is_show_loading = 0;

                EndTurnRound();
                // Resetting this flag is what lets the list accept touches again after a
                // pull-to-refresh.
                mIsRefreshing_message = false;
                mSwipeRefreshWidget_message.setRefreshing(false);

                // A null body leaves the previous rows and the info/empty layouts exactly as they
                // were.
                if (model!=null){
                    initData(model);
                    if (messageInfoList_show!=null && messageInfoList_show.size() > 0){
                        layout_info.setVisibility(View.VISIBLE);
                        layout_noinfo.setVisibility(View.GONE);

                        // A new adapter is set on every non-empty result instead of notifying the
                        // old one; it reads the list initData has just replaced.
                        messageListAdapter = new MessageListAdapter();
                        listview_message.setAdapter(messageListAdapter);
                    }else{
                        layout_info.setVisibility(View.GONE);
                        layout_noinfo.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            protected void onFail(Call<Result<MessageInfoList>> call, Throwable tx, Response<Result<MessageInfoList>> response) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.DialogStop();
                }

                EndTurnRound();
                mIsRefreshing_message = false;
                mSwipeRefreshWidget_message.setRefreshing(false);

                // The empty layout is shown on failure, but messageInfoList_show keeps whatever
                // the last successful fetch put there.
                layout_info.setVisibility(View.GONE);
                layout_noinfo.setVisibility(View.VISIBLE);
            }
        });
    }
    /**删除消息
     * conv_id：聊天Id
     * user_id：用户id
     * */
    private void DeleteMessage(int conv_id, int user_id){
        // The server is asked first; the local database and the on-screen list change only after
        // the server reports success, so a failed call leaves everything as it was.
        if (dialog_loading != null){
            dialog_loading.create().show();
        }
        Call<Result<Void> > call = ApiClient.
                getApiService().deleteMessage(token, conv_id);
        call.enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void model) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                dbMessage.delMessageInfo(user_id, conv_id);

                // Removes only the first conversation row whose conv_id matches; summary rows are
                // skipped by the type check, and the break ends the scan as soon as the row is
                // gone.
                for (int i = 0; i < messageInfoList_show.size(); i++) {
                    MessageInfo_1 model_1 = messageInfoList_show.get(i);
                    if (model_1.type == 3 && model_1.messageInfo.conv_id == conv_id){
                        messageInfoList_show.remove(model_1);
                        break;
                    }
                }

                if (messageListAdapter!=null){
                    messageListAdapter.notifyDataSetChanged();
                }
                // Summary rows count toward the size, so the empty layout appears only when
                // neither viewers nor likers rows remain either.
                if (messageInfoList_show.size() == 0){
                    layout_info.setVisibility(View.GONE);
                    layout_noinfo.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable tx, Response<Result<Void>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                // The base class's failure handling runs only after the loader is closed.
                super.onFail(call, tx, response);
            }
        });
    }
    /**全部已读*/
    private void ReadAllMessage(){
        // Success only closes the loader; the unread badges on screen change when a later
        // QueryMessageList rebuilds the rows.
        if (dialog_loading != null){
            dialog_loading.create().show();
        }
        Call<Result<Void> > call = ApiClient.
                getApiService().ReadAllMessage(token);
        call.enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void model) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable tx, Response<Result<Void>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, tx, response);
            }
        });
    }

    @Override
    public void onUpLoad() {

    }
    @Override
    public void onRefresh() {
        //刷新消息列表
        mIsRefreshing_message = true;
        QueryMessageList();
    }
    @Override
    public void onClick(View v) {
        // Starts the spin and fetches without setting mIsRefreshing_message, so the list stays
        // touchable during this kind of refresh.
        if (v == img_refresh){
            StartTurnRound();
            QueryMessageList();
        }else if (v == img_top_anonymous){
            Intent intent = new Intent(mContext, ActivityAnonymousChat.class);
            // Opens the anonymous chat screen with ano_cnt set to 0.
            intent.putExtra("ano_cnt", 0);
            startActivity(intent);
        }else if (v == img_top_read){
            // Asks for confirmation first; only the positive button calls ReadAllMessage, and both
            // buttons dismiss the dialog.
            Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
            builder.setCannel(true);
            builder.setMessage("Want to mark all messages read?");
            builder.setPositiveButton(getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //全已读
                            ReadAllMessage();

                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.create().show();
        }
    }

    /**
     * Three row layouts plus a footer slot: type 1 entries use the viewers layout, type 2 the
     * likers layout, and every other type the conversation layout. The last position is reserved
     * for the footer.
     */
    public class MessageListAdapter extends SwipeRecyclerViewAdapter{
        /**
         * View-type codes handed to RecyclerView; they only need to be distinct from each other
         * and from TYPE_FOOTER and TYPE_NULL.
         */
        protected static final int TYPE_ITEM = 10;
        protected static final int TYPE_ITEM_1 = 11;
        protected static final int TYPE_ITEM_2 = 12;
        private static final int TYPE_FOOTER = 1;     //底部进度
        private static final int TYPE_NULL = -1;      //null底部

        @Override
        public int GetItemCount() {
            return messageInfoList_show.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The last position reported by getItemCount is the footer slot: isFullScreen from the
            // base class picks the spinner footer or the empty placeholder. Every other position
            // indexes messageInfoList_show directly; for example, with getItemCount() of 5,
            // position 4 is the footer and positions 0 to 3 are data rows.
            if(!isFullScreen && position + 1 == getItemCount()){
                return TYPE_NULL;
            } else if (isFullScreen && position + 1 == getItemCount()){
                return TYPE_FOOTER;
            }else {
                MessageInfo_1 model = messageInfoList_show.get(position);
                if (model.type == 1){
                    return TYPE_ITEM_1;
                }else if (model.type == 2){
                    return TYPE_ITEM_2;
                }else{
                    return TYPE_ITEM;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated with no parent, which drops the layout root's own params, so each
            // branch sets MATCH_PARENT width and WRAP_CONTENT height by hand.
            if (viewType == TYPE_FOOTER) {
                //底部进度View
                View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The footer holder is also stored in the base class's footerHolder field, not
                // just returned.
                footerHolder = new SwipeRecyclerViewAdapter.FooterViewHolder(footerView);
                return footerHolder;
            }else if (viewType == TYPE_NULL){
                // An empty TextView stands in for the footer when the list does not fill the
                // screen.
                SwipeRecyclerViewAdapter.NullViewHolder nullViewHolder =new SwipeRecyclerViewAdapter. NullViewHolder(new TextView(parent.getContext()));
                return nullViewHolder;
            }else if (viewType == TYPE_ITEM){
                //正常的列表项
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagelist, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ItemViewHolder holder = new ItemViewHolder(view);
                return holder;
            }else if (viewType == TYPE_ITEM_1){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagelist_viewme, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ItemViewHolder_ViewMe holder = new ItemViewHolder_ViewMe(view);
                return holder;
            }else if (viewType == TYPE_ITEM_2){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagelist_likedme, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ItemViewHolder_LikesMe holder = new ItemViewHolder_LikesMe(view);
                return holder;
            }

            return null;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The spinner inside the footer is hidden every time the footer is bound.
            if (viewHolder instanceof SwipeRecyclerViewAdapter.FooterViewHolder) {
                ((SwipeRecyclerViewAdapter.FooterViewHolder) viewHolder).footerRiv.setVisibility(View.GONE);
            }else if (viewHolder instanceof ItemViewHolder){
                // Binds one conversation; model is captured by the click listeners below, so they
                // read its fields when tapped, not when bound.
                final MessageInfo model = messageInfoList_show.get(position).messageInfo;
                ItemViewHolder holder = (ItemViewHolder) viewHolder;

                if (model.last_message!=null){
                    holder.tv_time.setText(MarketUtils.CompareDate(model.last_message.time));
                }
                // Only the first conversation row, as marked by initData, shows the chats header.
                if (messageInfoList_show.get(position).is_show_title == 1){
                    holder.tv_title.setVisibility(View.VISIBLE);
                }else{
                    holder.tv_title.setVisibility(View.GONE);
                }

                if (model.with!=null){
                    //头像
                    if (model.with.status == 1){
                        // A partner with status 1 always gets the default avatar, whatever
                        // photo_url holds; the same status also blocks opening the profile and
                        // sends is_block 1 to the chat screen.
                        Picasso.with(mContext).load(R.mipmap.head_default).into(holder.img_head);
                    }else{
                        // An empty photo_url falls back to the bundled default avatar; otherwise
                        // that avatar is only the placeholder while Picasso loads the URL.
                        if (!model.with.photo_url.equals("")){
                            Picasso.with(mContext)
                                    .load(model.with.photo_url)   // String imageURL
                                    .placeholder(R.mipmap.head_default)
                                    .into(holder.img_head);            // ImageView imageView
                        }else{
                            Picasso.with(mContext).load(R.mipmap.head_default).into(holder.img_head);
                        }
                    }
                    holder.tv_name.setText(model.with.nickname);

                    //头像点击
                    holder.img_head.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads status at tap time; status 1 shows a toast instead of opening
                            // the partner's profile.
                            if (model.with.status == 1){
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            }else{
                                //查看个人详情
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityUserHomePage.class);
                                intent.putExtra("user_id", model.with.user_id);
                                intent.putExtra("nickname", model.with.nickname);
                                startActivity(intent);
                            }
                        }
                    });
                    //跳转到聊天界面
                    holder.layout_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityMessage.class);
                            // The chat screen receives the partner's id, nickname, photo, VIP flag
                            // and is_other_side_sent. It also gets is_block derived from status (1
                            // only when status is 1) and is_blocked, which the block broadcast can
                            // change after binding.
                            intent.putExtra("user_id", model.with.user_id);
                            intent.putExtra("nickname", model.with.nickname);
                            intent.putExtra("photo_url", model.with.photo_url);
                            intent.putExtra("is_vip", model.with.is_vip);
                            intent.putExtra("is_other_side_sent", model.with.is_other_side_sent);
                            if (model.with.status == 1){
                                intent.putExtra("is_block", 1);
                            }else{
                                intent.putExtra("is_block", 0);
                            }
                            intent.putExtra("is_blocked", model.with.is_blocked);
                            startActivity(intent);
                        }
                    });
                    //删除消息
                    holder.layout_item.setOnLongClickListener( new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                            builder.setCannel(true);
                            builder.setTitle(getResources().getString(R.string.message_delete_tip));
                            builder.setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            // Only the confirm button deletes, using the conv_id and partner
                            // user_id of the row that was long-pressed.
                            builder.setPositiveButton(getResources().getString(R.string.done),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //删除消息items
                                            DeleteMessage(model.conv_id,  model.with.user_id);

                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                            return true;
                        }
                    });
                }

                //未读消息个数
                if (model.unread_cnt == 0){
                    // A zero count hides the badge; any other value up to 99 is printed as is, and
                    // anything above 99 is shown as "99" (150 becomes "99").
                    holder.tv_count.setVisibility(View.GONE);
                }else{
                    holder.tv_count.setVisibility(View.VISIBLE);
                    if (model.unread_cnt > 99){
                        holder.tv_count.setText("99");
                    }else{
                        holder.tv_count.setText(String.valueOf(model.unread_cnt));
                    }
                }
                //最后一条消息
                if (model.last_message!=null){
                    // The preview shows the image string resource in brackets when
                    // CheckMessageType returns 2. Otherwise, a message starting with
                    // "data:videochat;" has every occurrence of that prefix replaced, so
                    // "data:videochat;ended" reads "[VideoChat]ended"; any other message is shown
                    // unchanged.
                    if (MarketUtils.CheckMessageType(model.last_message.message) == 2){
                        holder.tv_content.setText("[" + getResources().getString(R.string.image) + "]");
                    }else if(model.last_message.message.indexOf("data:videochat;") == 0){
                        holder.tv_content.setText(model.last_message.message.replace("data:videochat;", "[VideoChat]"));
                    }else{
                        holder.tv_content.setText(model.last_message.message);
                    }
                }
            }else if (viewHolder instanceof ItemViewHolder_ViewMe){
                //没有opened
                UserInfoList model = messageInfoList_show.get(position).viewme;
                // This badge caps at "99+", unlike the plain "99" on conversation badges; for
                // example, 120 shows "99+" and 0 hides the badge.
                if (viewme_cnt > 0){
                    ItemViewHolder_ViewMe holder = (ItemViewHolder_ViewMe) viewHolder;
                    holder.tv_count.setVisibility(View.VISIBLE);
                    if (viewme_cnt > 99){
                        holder.tv_count.setText("99+");
                    }else{
                        holder.tv_count.setText(String.valueOf(viewme_cnt));
                    }
                }else{
                    ItemViewHolder_ViewMe holder = (ItemViewHolder_ViewMe) viewHolder;
                    holder.tv_count.setVisibility(View.GONE);
                }

                if (model.users!=null && model.users.size() > 0){
                    ItemViewHolder_ViewMe holder = (ItemViewHolder_ViewMe) viewHolder;

                    // Clears the avatars from the previous bind first, so a recycled or rebound
                    // holder does not show doubled tiles.
                    holder.layout_content.removeAllViewsInLayout();

                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    for (int i = 0; i < model.users.size(); i++) {
                        UserInfo user_model = model.users.get(i);
                        // One tile per user in the server's list; the tile count follows
                        // users.size(), not viewme_cnt.
                        View view = inflater.inflate(R.layout.item_viewme_sub, null);
                        ImageView img_head =view.findViewById(R.id.img_head);
                        ImageView img_viewd =view.findViewById(R.id.img_viewd);

                        // The extra marker is shown only for users with is_viewed 0.
                        if (user_model.is_viewed == 0){
                            img_viewd.setVisibility(View.VISIBLE);
                        }else{
                            img_viewd.setVisibility(View.GONE);
                        }
                        //是否已加入VIP
                        if (sp.getInt("is_vip", 0) == 0){
                            // Non-VIP users see each avatar blurred with BlurTransformation
                            // (radius 20, sampling 8); VIP users get the same request without the
                            // transform.
                            RequestOptions options = RequestOptions.bitmapTransform(new BlurTransformation(20, 8)).
                                    diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
                                    placeholder(R.mipmap.head_default);
                            Glide.with(mContext).load(user_model.photo_url).apply(options).into(img_head);
                        }else{
                            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
                                    placeholder(R.mipmap.head_default);
                            Glide.with(mContext).load(user_model.photo_url).apply(options).into(img_head);
                        }
                        //进入用户详情
                        img_head.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // "is_vip" is read again at tap time: non-VIP users are sent to
                                // the VIP payment screen, VIP users to that viewer's profile.
                                if (sp.getInt("is_vip", 0) == 0){
                                    //跳转到VIP支付界面
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityPayVIP.class);
                                    startActivity(intent);
                                }else{
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityUserHomePage.class);
                                    intent.putExtra("user_id", user_model.user_id);
                                    intent.putExtra("nickname", user_model.nickname);
                                    startActivity(intent);
                                }
                            }
                        });
                        holder.layout_content.addView(view);
                    }
                    // The "N+" tile depends on the broadcast count, not on the number of avatars
                    // drawn: viewme_cnt 7 gives "4+", while 3 or fewer adds no tile.
                    if (viewme_cnt > 3){
                        View view = inflater.inflate(R.layout.item_viewme_sub_1, null);
                        TextView tv_count = view.findViewById(R.id.tv_count);
                        tv_count.setText(String.valueOf(viewme_cnt - 3) + "+");

                        tv_count.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (sp.getInt("is_vip", 0) == 0){
                                    //跳转到VIP支付界面
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityPayVIP.class);
                                    startActivity(intent);
                                }else{
                                    //查看opened列表
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityWinkedList.class);
                                    // Opens the winked list with type 5 for viewers; the likers
                                    // row below uses type 1 for the same screen.
                                    intent.putExtra("type", 5);
                                    startActivity(intent);
                                }
                            }
                        });
                        holder.layout_content.addView(view);
                    }

                    // Tapping anywhere on the row follows the same VIP rule as the "N+" tile.
                    holder.layout_total.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (sp.getInt("is_vip", 0) == 0){
                                //跳转到VIP支付界面
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityPayVIP.class);
                                startActivity(intent);
                            }else{
                                //查看opened列表
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityWinkedList.class);
                                intent.putExtra("type", 5);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }else if (viewHolder instanceof ItemViewHolder_LikesMe){
                //没有like
                UserInfoList model = messageInfoList_show.get(position).likeme;
                // Mirrors the viewers row but uses likedme_cnt; over 99 shows "99+".
                if (likedme_cnt > 0){
                    ItemViewHolder_LikesMe holder = (ItemViewHolder_LikesMe) viewHolder;
                    holder.tv_count.setVisibility(View.VISIBLE);
                    if (likedme_cnt > 99){
                        holder.tv_count.setText("99+");
                    }else{
                        holder.tv_count.setText(String.valueOf(likedme_cnt));
                    }
                }else{
                    ItemViewHolder_LikesMe holder = (ItemViewHolder_LikesMe) viewHolder;
                    holder.tv_count.setVisibility(View.GONE);
                }

                if (model.users!=null && model.users.size() > 0){
                    ItemViewHolder_LikesMe holder = (ItemViewHolder_LikesMe) viewHolder;

                    // Same clearing as the viewers row, so rebinding never duplicates tiles.
                    holder.layout_content.removeAllViewsInLayout();

                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    for (int i = 0; i < model.users.size(); i++) {
                        View view = inflater.inflate(R.layout.item_viewme_sub, null);
                        UserInfo user_model = model.users.get(i);
                        ImageView img_head =view.findViewById(R.id.img_head);
                        ImageView img_viewd =view.findViewById(R.id.img_viewd);

                        if (user_model.is_viewed == 0){
                            img_viewd.setVisibility(View.VISIBLE);
                        }else{
                            img_viewd.setVisibility(View.GONE);
                        }
                        //是否已加入VIP
                        if (sp.getInt("is_vip", 0) == 0){
                            // The blur for non-VIP users is the same as on the viewers row: radius
                            // 20, sampling 8.
                            RequestOptions options = RequestOptions.bitmapTransform(new BlurTransformation(20, 8)).
                                    diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
                                    placeholder(R.mipmap.head_default);
                            Glide.with(mContext).load(user_model.photo_url).apply(options).into(img_head);
                        }else{
                            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).
                                    placeholder(R.mipmap.head_default);
                            Glide.with(mContext).load(user_model.photo_url).apply(options).into(img_head);
                        }
                        //进入用户详情
                        img_head.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (sp.getInt("is_vip", 0) == 0){
                                    //跳转到VIP支付界面
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityPayVIP.class);
                                    startActivity(intent);
                                }else{
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityUserHomePage.class);
                                    intent.putExtra("user_id", user_model.user_id);
                                    intent.putExtra("nickname", user_model.nickname);
                                    startActivity(intent);
                                }
                            }
                        });
                        holder.layout_content.addView(view);
                    }
                    // likedme_cnt 10 gives a "7+" tile; a count of 3 or less adds none.
                    if (likedme_cnt > 3){
                        View view = inflater.inflate(R.layout.item_viewme_sub_1, null);
                        TextView tv_count = view.findViewById(R.id.tv_count);
                        tv_count.setText(String.valueOf(likedme_cnt - 3) + "+");

                        tv_count.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (sp.getInt("is_vip", 0) == 0){
                                    //跳转到VIP支付界面
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityPayVIP.class);
                                    startActivity(intent);
                                }else{
                                    //查看like列表
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityWinkedList.class);
                                    // Type 1 selects the likers list on the winked list screen.
                                    intent.putExtra("type", 1);
                                    startActivity(intent);
                                }
                            }
                        });
                        holder.layout_content.addView(view);
                    }

                    // Tapping the whole likers row behaves like the "N+" tile: VIP payment for
                    // non-VIP users, the likers list otherwise.
                    holder.layout_total.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (sp.getInt("is_vip", 0) == 0){
                                //跳转到VIP支付界面
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityPayVIP.class);
                                startActivity(intent);
                            }else{
                                //查看like列表
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityWinkedList.class);
                                intent.putExtra("type", 1);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Views are looked up once when the holder is created and reused on each rebind; bindings
         * that do not reset a field leave the value from the last row bound to this holder.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView tv_title;
            public TextView tv_time;
            public RelativeLayout layout_item;
            public ImageView img_head;
            public TextView tv_count;
            public TextView tv_name;
            public TextView tv_content;

            public ItemViewHolder(View itemView) {
                super(itemView);
                tv_title = itemView.findViewById(R.id.tv_title);
                tv_time = itemView.findViewById(R.id.tv_time);
                layout_item = itemView.findViewById(R.id.layout_item);
                img_head = itemView.findViewById(R.id.img_head);
                tv_count = itemView.findViewById(R.id.tv_count);
                tv_name = itemView.findViewById(R.id.tv_name);
                tv_content = itemView.findViewById(R.id.tv_content);
            }
        }
        /**
         * The viewers and likers rows share the same three fields; their tiles go into
         * layout_content at bind time.
         */
        public class ItemViewHolder_ViewMe extends RecyclerView.ViewHolder {
            public TextView tv_count;
            public LinearLayout layout_content;
            public LinearLayout layout_total;

            public ItemViewHolder_ViewMe(View itemView) {
                super(itemView);
                tv_count = itemView.findViewById(R.id.tv_count);
                layout_content = itemView.findViewById(R.id.layout_content);
                layout_total = itemView.findViewById(R.id.layout_total);
            }
        }
        public class ItemViewHolder_LikesMe extends RecyclerView.ViewHolder {
            public TextView tv_count;
            public LinearLayout layout_content;
            public LinearLayout layout_total;

            public ItemViewHolder_LikesMe(View itemView) {
                super(itemView);
                tv_count = itemView.findViewById(R.id.tv_count);
                layout_content = itemView.findViewById(R.id.layout_content);
                layout_total = itemView.findViewById(R.id.layout_total);
            }
        }
    }

    /**
     * Handles only the four actions registered in onCreateView, so Action is always one of them
     * when this runs.
     */
    public class MyBroadcastReciver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String Action = intent.getAction();
            // A refresh broadcast always starts a new fetch, even if one is already in flight.
            if (Action.equals("com.velberel.dating.refreshmessage")){
                //刷新聊天消息页面
                QueryMessageList();
            }else if (Action.equals("com.velberel.dating.blockuser")){
                //拉黑用户
                int user_id = intent.getIntExtra("user_id", 0);
                // The chat row's click listener reads is_blocked when tapped, so changing the
                // model here takes effect on the next tap without redrawing the row. Only the
                // first conversation with that partner is updated, and nothing happens when no
                // rows are loaded.
                int is_blocked = intent.getIntExtra("is_blocked", 0);

                if (messageInfoList_show==null || messageInfoList_show.size() == 0){
                    return ;
                }
                for (int i = 0; i < messageInfoList_show.size(); i++) {
                    MessageInfo_1 model_1 = messageInfoList_show.get(i);
                    if (model_1.type == 3){
                        if (model_1.messageInfo.with.user_id == user_id){
                            model_1.messageInfo.with.is_blocked = is_blocked;
                            break;
                        }
                    }
                }
            }else if (Action.equals("com.velberel.dating.view_unviewed_cnt")){
                //没有查看的人数
                viewme_cnt = intent.getIntExtra("cnt", 0);
                // The count is stored at once but redrawn only by a new fetch, which starts only
                // if an adapter already exists; otherwise the first fetch picks up the stored
                // value when it binds.
                if (messageListAdapter!=null){
                    QueryMessageList();
                }
            }else if (Action.equals("com.velberel.dating.like_unread_cnt")){
                //没有喜欢的人数
                likedme_cnt = intent.getIntExtra("cnt", 0);
                // Same pattern as the viewers count, for the likers row.
                if (messageListAdapter!=null){
                    QueryMessageList();
                }
            }
        }
    }
}
