/*
 * Shows the signed-in user's anonymous chat conversations, fetched from the server, in a
 * pull-to-refresh list. From a row the user can open the chat, open the other user's profile, or
 * long-press to delete the conversation. QueryMessageList replaces the shared messageInfoList and
 * attaches a fresh MessageListAdapter, which reads that same list directly. DeleteMessage and the
 * broadcast receiver change that list in place. onCreate builds the views before the first query,
 * because both query callbacks touch those views.
 */
package com.velberel.dating.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.core.content.ContextCompat;

import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Model;
import com.velberel.dating.common.WrapContentLinearLayoutManager;
import com.velberel.dating.dbutils.DbMessage;
import com.velberel.dating.model.MessageInfo;
import com.velberel.dating.model.MessageInfoList;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.recyclerview.SwipeRecyclerView;
import com.velberel.dating.recyclerview.SwipeRecyclerViewAdapter;
import com.velberel.dating.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityAnonymousChatList extends ActivityBase implements SwipeRecyclerView.OnRefreshAndLoadListener,View.OnClickListener {

    /**
     * Holds the activity itself, so the inner adapter, listeners and receiver can pass it to
     * Picasso, Toast and Intent.
     */
    private Context mContext;
    private DbMessage dbMessage;
    private LinearLayout layout_info,layout_noinfo;
    private ImageView img_refresh;

    private WrapContentLinearLayoutManager mLayoutManager_message;
    private SwipeRecyclerView listview_message;
    /**
     * Set only by onRefresh and cleared in both query callbacks; while it is true, the list's
     * touch listener consumes every touch.
     */
    private boolean mIsRefreshing_message = false;
    private SwipeRefreshLayout mSwipeRefreshWidget_message;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or the
     * receiver outlives the activity.
     */
    private MyBroadcastReciver myReceiver;

    /**
     * Replaced by the server list on each successful query. The adapter reads this list directly,
     * so in-place removals followed by notifyDataSetChanged keep the rows in step.
     */
    private List<MessageInfo> messageInfoList;
    /**
     * Stays null until the first non-empty result arrives, and is rebuilt on every later non-empty
     * result, so DeleteMessage checks it for null.
     */
    private MessageListAdapter messageListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView, so this call
        // must come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_anonymouschatlist);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.anonymous_messages));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);
        super.SetTopLayoutBGColor(R.color.bg_gray);

        mContext = this;
        myReceiver = new MyBroadcastReciver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velberel.dating.refreshmessage");
        filter.addAction("com.velberel.dating.blockuser");
        // Not exported on any release, so only this app's refresh and block actions arrive.
        ContextCompat.registerReceiver(this, myReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The local message store; only DeleteMessage uses it, to drop the deleted conversation's
        // local copy.
        dbMessage = new DbMessage(mContext);
        initView();
        // load the anonymous message list
        QueryMessageList();
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate, before the base class tears down.
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    private void initView() {
        layout_info = (LinearLayout) findViewById(R.id.layout_info);
        layout_noinfo = (LinearLayout) findViewById(R.id.layout_noinfo);
        img_refresh = (ImageView) findViewById(R.id.img_refresh);
        img_refresh.setOnClickListener(this);

        mSwipeRefreshWidget_message = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget_message);
        listview_message = (SwipeRecyclerView) findViewById(R.id.listview_message);

        mSwipeRefreshWidget_message.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        // Start and end offsets are in pixels, so the spinner starts 50 px above the top and comes
        // to rest 50 dp down; at a density of 2.0 that is 100 px.
        mSwipeRefreshWidget_message.setProgressViewOffset(true, -50, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        mSwipeRefreshWidget_message.setSize(SwipeRefreshLayout.DEFAULT);
        // Routes pull-to-refresh and load-more from the list to this activity's onRefresh and
        // onUpLoad.
        listview_message.setOnRefreshAndLoadListener(mSwipeRefreshWidget_message, this);
        listview_message.setHasFixedSize(true);
        mLayoutManager_message = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listview_message.setLayoutManager(mLayoutManager_message);
        listview_message.setItemAnimator(new DefaultItemAnimator());
        // swallow touches while a refresh is running
        listview_message.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true stops the list from handling the touch, so rows can't be scrolled
                // or tapped until the refresh callback clears the flag.
                if (mIsRefreshing_message) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Spins the refresh icon for as long as a query runs; the linear interpolator keeps the speed
     * even across each turn. EndTurnRound in both query callbacks stops it.
     */
    private void StartTurnRound() {
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        img_refresh.startAnimation(operatingAnim);
    }

    private void EndTurnRound(){
        img_refresh.clearAnimation();
    }

    /**
     * Called from onCreate, pull-to-refresh, the refresh icon and the refresh broadcast. Both
     * callbacks first stop the spinner, clear the refreshing flag and hide the pull indicator.
     * Only then do they choose which layout to show.
     */
    private void QueryMessageList(){
        ApiClient.getApiService().QueryACMessageList(token).enqueue(new BaseCallback<MessageInfoList>() {
            @Override
            protected void onSuccess(Call<Result<MessageInfoList>> call, MessageInfoList response) {
                EndTurnRound();
                mIsRefreshing_message = false;
                mSwipeRefreshWidget_message.setRefreshing(false);
                // When the body is null, neither layout's visibility changes, so the screen keeps
                // whatever it showed before.
                if (response!=null){
                    messageInfoList = response.list;
                    // A null or empty list shows the no-info layout and keeps the previous adapter
                    // attached; any non-empty list gets a new adapter rather than a notify.
                    if (messageInfoList!=null&&messageInfoList.size()>0){
                        layout_info.setVisibility(View.VISIBLE);
                        layout_noinfo.setVisibility(View.GONE);
                        messageListAdapter = new MessageListAdapter();
                        listview_message.setAdapter(messageListAdapter);
                    }else{
                        layout_info.setVisibility(View.GONE);
                        layout_noinfo.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            protected void onFail(Call<Result<MessageInfoList>> call, Throwable t, Response<Result<MessageInfoList>> response) {
                EndTurnRound();
                mIsRefreshing_message = false;
                mSwipeRefreshWidget_message.setRefreshing(false);
                // A failure hides the list even if rows were showing before; messageInfoList
                // itself is left as it was.
                layout_info.setVisibility(View.GONE);
                layout_noinfo.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Deletes on the server by conv_id, then removes the local copy by user_id and conv_id. Only
     * after that does it remove the row from the shared list. The loading dialog comes from the
     * base class and is used only when it exists.
     */
    private void DeleteMessage(final int conv_id,final int user_id){
        if (dialog_loading!=null){
            dialog_loading.create().show();
        }
        ApiClient.getApiService().deleteMessage(token,conv_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void response) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                dbMessage.delMessageInfo(user_id,conv_id);
                // Removes only the first conversation whose conv_id matches. The break is needed
                // because removing an element shifts the later indexes under the running loop.
                for (int i=0;i<messageInfoList.size();i++){
                    MessageInfo model = messageInfoList.get(i);
                    if (model.conv_id==conv_id){
                        messageInfoList.remove(model);
                        break;
                    }
                }
                if (messageListAdapter!=null){
                    messageListAdapter.notifyDataSetChanged();
                }
                // Switches to the no-info layout once the last conversation is gone; for example,
                // deleting the only row leaves a size of 0.
                if (messageInfoList.size()<=0){
                    layout_info.setVisibility(View.GONE);
                    layout_noinfo.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
                if (dialog_loading!=null){
                    dialog_loading.DialogStop();
                }
                // The list and local store stay untouched on failure; after closing the dialog,
                // reporting is left to BaseCallback's default handling.
                super.onFail(call, t, response);
            }
        });
    }


    /**
     *
     *
     **********************************************Event handling area**********************************************
     *
     */



    @Override
    public void onRefresh() {
        // The flag is set before the query starts, so touches are blocked for the whole round
        // trip.
        mIsRefreshing_message = true;
        QueryMessageList();
    }

    @Override
    public void onUpLoad() {

    }

    @Override
    public void onClick(View v) {
        // Only the refresh icon registers this listener. This path spins the icon but leaves the
        // refreshing flag false, so the list stays touchable.
        if (v==img_refresh){
            StartTurnRound();
            QueryMessageList();
        }
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity at once; returning true keeps the base class from handling
        // the key as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds messageInfoList rows. GetItemCount returns the list size, and the base class's
     * getItemCount and isFullScreen decide the trailing footer slot.
     */
    public class MessageListAdapter extends SwipeRecyclerViewAdapter{
        /**
         * View-type codes returned by getItemViewType and matched in onCreateItemViewHolder.
         */
        private static final int TYPE_FOOTER = 1;
        protected static final int TYPE_ITEM = 10;
        private static final int TYPE_NULL = -1;

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView tv_time;
            public RelativeLayout layout_item;
            public ImageView img_head;
            public TextView tv_count;
            public TextView tv_name;
            public TextView tv_content;
            public ItemViewHolder(View view) {
                super(view);
                tv_time = (TextView) view.findViewById(R.id.tv_time);
                layout_item = (RelativeLayout) view.findViewById(R.id.layout_item);
                img_head = (ImageView) view.findViewById(R.id.img_head);
                tv_count = (TextView) view.findViewById(R.id.tv_count);
                tv_name = (TextView) view.findViewById(R.id.tv_name);
                tv_content = (TextView) view.findViewById(R.id.tv_content);
            }
        }

        @Override
        public int GetItemCount() {
            return messageInfoList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The last position counted by getItemCount becomes a blank placeholder when
            // isFullScreen is false, or the footer when it is true. For example, with getItemCount
            // of 4, positions 0 to 2 are message rows and position 3 is the footer or placeholder.
            if (!isFullScreen&&position+1 == getItemCount()) {
                return TYPE_NULL;
            }

            if (isFullScreen&&position+1 == getItemCount()) {
                return TYPE_FOOTER;
            }
            return TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                // Inflated without a parent, so explicit MATCH_PARENT width and WRAP_CONTENT
                // height are set to make the view fill the row.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // Kept in the base class's footerHolder field as well as returned.
                footerHolder = new FooterViewHolder(view);
                return footerHolder;
            }

            if (viewType == TYPE_NULL) {
                TextView tv_null = new TextView(parent.getContext());
                return new NullViewHolder(tv_null);
            }

            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagelist, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return new ItemViewHolder(view);
            }
            // Reached only for a view type other than the three codes above.
            return null;
        }
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The footer is bound with its footerRiv hidden.
            if (viewHolder instanceof FooterViewHolder) {
                ((FooterViewHolder) viewHolder).footerRiv.setVisibility(View.GONE);
            }else if(viewHolder instanceof ItemViewHolder){
                final MessageInfo model = messageInfoList.get(position);
                final ItemViewHolder holder = (ItemViewHolder) viewHolder;
                // The time text is set only when a last message exists; otherwise a recycled row
                // keeps its earlier text.
                if (model.last_message!=null){
                    holder.tv_time.setText(MarketUtils.CompareDate(model.last_message.time));
                }
                if (model.with!=null){
                    // An unreplied conversation always shows the ic_head_mohu_1 image, whatever
                    // the account status. A replied one with status 1 shows head_default, and any
                    // other status loads photo_url.
                    if (model.is_msg_replied == 0){
                        Picasso.with(mContext).load(R.mipmap.ic_head_mohu_1).into(holder.img_head);
                    }else{
                        if (model.with.status == 1){
                            Picasso.with(mContext).load(R.mipmap.head_default).into(holder.img_head);
                        }else{
                            // photo_url must be non-null here. An empty string shows head_default.
                            if (!model.with.photo_url.equals("")){
                                Picasso.with(mContext).load(model.with.photo_url).placeholder(R.mipmap.head_default).into(holder.img_head);
                            }else{
                                Picasso.with(mContext).load(R.mipmap.head_default).into(holder.img_head);
                            }
                        }
                    }
                    holder.tv_name.setText(model.with.nickname);
                    // Listeners are set again on every bind, replacing those of the recycled row,
                    // so each captures this position's model.
                    holder.img_head.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Status 1 only shows a toast. Otherwise, the profile opens only once
                            // is_msg_replied is 1, and any other value makes the tap do nothing.
                            if (model.with.status==1){
                                Toast.makeText(mContext,getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            }else{
                                if (model.is_msg_replied == 1){
                                    Intent intent = new Intent();
                                    intent.setClass(mContext,ActivityUserHomePage.class);
                                    intent.putExtra("user_id", model.with.user_id);
                                    intent.putExtra("nickname", model.with.nickname);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                    holder.layout_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext,ActivityMessage.class);
                            intent.putExtra("user_id",model.with.user_id);
                            intent.putExtra("nickname", model.with.nickname);
                            intent.putExtra("photo_url", model.with.photo_url);
                            // Account status 1 is passed to the chat screen as is_block 1, and
                            // every other status as 0.
                            if (model.with.status==1){
                                intent.putExtra("is_block", 1);
                            }else{
                                intent.putExtra("is_block", 0);
                            }
                            // Marks the chat as anonymous and passes the reply state, so the chat
                            // screen can tell this conversation from a normal one.
                            intent.putExtra("is_anonymouschat", 1);
                            intent.putExtra("is_msg_replied", model.is_msg_replied);
                            startActivity(intent);
                        }
                    });
                    holder.layout_item.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                            builder.setCannel(true);
                            builder.setTitle(getResources().getString(R.string.message_delete_tip));
                            builder.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(android.content.DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.setPositiveButton(getResources().getString(R.string.done), new android.content.DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(android.content.DialogInterface dialog, int which) {
                                            // Deletion starts only after the user confirms; cancel
                                            // just closes the dialog.
                                            DeleteMessage(model.conv_id, model.with.user_id);
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                            // Returning true consumes the long press, so the row's click handler
                            // does not also open the chat.
                            return true;
                        }
                    });
                }
                // The unread badge is hidden at 0 and capped at 99; for example, 150 unread shows
                // "99" and 7 shows "7".
                if (model.unread_cnt==0){
                    holder.tv_count.setVisibility(View.GONE);
                }else{
                    holder.tv_count.setVisibility(View.VISIBLE);
                    if (model.unread_cnt>99){
                        holder.tv_count.setText("99");
                    }else{
                        holder.tv_count.setText(String.valueOf(model.unread_cnt));
                    }
                }
                if (model.last_message!=null){
                    // Without a last message, the content text is left unset, as with the time
                    // above.
                    int msgType = MarketUtils.CheckMessageType(model.last_message.message);
                    // type 2 is an image message
                    if (msgType==2){
                        holder.tv_content.setText("["+getResources().getString(R.string.image)+"]");
                    }else{
                        holder.tv_content.setText(model.last_message.message);
                    }
                }

            }
        }
    }

    /**
     * Handles the two actions registered in onCreate: one re-queries the whole list, the other
     * updates a user's blocked flag in place.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.velberel.dating.refreshmessage")){
                QueryMessageList();
            }else if (action.equals("com.velberel.dating.blockuser")){
                // A missing extra reads as 0 for both values.
                int user_id = intent.getIntExtra("user_id", 0);
                int is_blocked = intent.getIntExtra("is_blocked", 0);
                // The blocked flag changes only in the model; no notify is sent, so rows already
                // on screen are not redrawn.
                if (messageInfoList!=null&&messageInfoList.size()>0){
                    for (int i = 0;i<messageInfoList.size();i++){
                        final MessageInfo model = messageInfoList.get(i);
                        if (model.with.user_id==user_id){
                            model.with.is_blocked = is_blocked;
                            // Stops at the first conversation with that user, so any later
                            // conversation with the same user_id keeps its old flag.
                            return;
                        }
                    }
                }
            }
        }
    }
}
