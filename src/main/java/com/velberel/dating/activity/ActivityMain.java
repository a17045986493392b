/*
 * Main tabbed screen that users reach once signed in: a five-page pager switched from a bottom
 * bar, plus the hub that reacts to app-wide broadcasts. Most work runs as a loop: a server call or
 * socket event sends a broadcast, MyBroadcastReciver gets it, and the handler shows a banner,
 * dialog or screen. That handler mostly acts only while the "in_Main" preference is true, and
 * onResume and onPause keep that flag current. Worker threads count down one-second ticks and hand
 * results to the main-thread Handler by message code. For an incoming video call, the RTC engine
 * callbacks set two join flags, and the video screen opens only once both are set.
 */
package com.velberel.dating.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velberel.dating.AchatApplication;
import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Loading;
import com.velberel.dating.common.Dialog_Model;
import com.velberel.dating.common.Dialog_Push_User_Chat;
import com.velberel.dating.common.Dialog_Push_User_Online;
import com.velberel.dating.common.Dialog_Push_User_Vicinity;
import com.velberel.dating.common.Dialog_Rating;
import com.velberel.dating.common.Fragment_Main_1;
import com.velberel.dating.common.Fragment_Main_2;
import com.velberel.dating.common.Fragment_Main_3;
import com.velberel.dating.common.Fragment_Main_4;
import com.velberel.dating.common.Fragment_Main_5;
import com.velberel.dating.common.NoScrollViewPager;
import com.velberel.dating.common.ThreadPushUser;
import com.velberel.dating.dbutils.DbNotification;
import com.velberel.dating.model.AppVersion;
import com.velberel.dating.model.DefaultModel;
import com.velberel.dating.model.NotificationInfo_1;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.model.VideoChatInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.ClickUtils;
import com.velberel.dating.utils.MarketUtils;
import com.velberel.dating.websocket.WsManagerNew;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityMain extends FragmentActivity implements View.OnClickListener{
	/**
	 * Holds the "setting" preferences: token, user_id, is_vip, the in_Main flag, and the counters
	 * that limit how often the rating dialogs appear.
	 */
	private SharedPreferences sp;
	/**
	 * Each write site reassigns this editor from sp.edit() just before use, so no edit is carried
	 * over between calls.
	 */
	private SharedPreferences.Editor editor;
	
	private Context mContext;
	/**
	 * Receiver for the app's own actions. It is registered as not exported in onCreate and
	 * unregistered in onDestroy.
	 */
	private MyBroadcastReciver myReceiver;
	/**
	 * Watches connectivity changes and reconnects the websocket when a network becomes available.
	 */
	private NetStatusReceiver netStatusReceiver;

	//通知表
	private DbNotification dbNotification;
	
	/**
	 * Session token read once in onCreate. An empty token stops both countdown threads from
	 * starting.
	 */
	private String token;
	/**
	 * Request code that onRequestPermissionsResult checks before retrying the location upload.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	private NoScrollViewPager viewpager_main;
	/**
	 * Pages in adapter order 1, 2, 3, 5, 4. The pager index, not the class number, is what the
	 * tabs and notifications refer to.
	 */
	private List<Fragment> fragmentList_main;
	/**
	 * Countdown thread started by StartThread. The 401 handler interrupts it and clears it once
	 * backtime reaches zero.
	 */
	private Thread thread;													//进入主页倒计时线程
	//页脚
	private RelativeLayout layout_bottom_item1,layout_bottom_item2,layout_bottom_item3,layout_bottom_item4,layout_bottom_item5;
	//底部
	private ImageView img_bottom_1,img_bottom_2,img_bottom_3,img_bottom_4,img_bottom_5;
	/**
	 * Shown when like_unviewed_cnt is above zero. Hidden otherwise.
	 */
	private ImageView img_liked_tip;
	/**
	 * Badge showing the sum of the unread message, unviewed like and unviewed view counts, capped
	 * at "99+".
	 */
	private TextView tv_message_tip;
	private Fragment_Main_1 fragment_main_1;
	private Fragment_Main_2 fragment_main_2;
	private Fragment_Main_3 fragment_main_3;
	private Fragment_Main_4 fragment_main_4;
	private Fragment_Main_5 fragment_main_5;
	/**
	 * Selected pager index, 0 to 4. onClick and finishUpdate both write it so the bottom icons
	 * follow the pager.
	 */
	private int currenttab_main = 0;//当前页面
	/**
	 * Counted down once per second by the StartThread worker. The thread keeps no copy of it, so a
	 * second run starts at whatever value is left.
	 */
	private int backtime = 30;//显示评价弹框前的倒计时(秒)
	/**
	 * Latest counts from their broadcasts. setView_message_tip adds the three together.
	 */
	private int message_unread_cnt = 0,like_unviewed_cnt = 0,view_unviewed_cnt = 0;

	//推送
	private Thread thread_push_user_chat,thread_push_user_online,thread_push_user_vicinity;
	/**
	 * Only threadChat is assigned in the shown code. onResume and onPause resume and pause it.
	 */
	private ThreadPushUser threadOnline,threadVicinity,threadChat;
	/**
	 * Hides the push banner after push_user_back_time seconds, by sending message 502.
	 */
	private Thread thread_push_user_back_time;
	/**
	 * Seconds left before the banner hides. The push_user handler sets it to 60, and the worker
	 * decrements it off the main thread.
	 */
	private int push_user_back_time;
	/**
	 * User shown in the chat push banner. GetPushUserInfo and its vicinity and chat variants set
	 * it before they broadcast, and the 502 handler clears it.
	 */
	private UserInfo push_user_info;
	private LinearLayout layout_push_user;
	private TextView tv_push_user;

	/**
	 * Config lists from GetPushUserConf. Only the chat list is filled in the shown code.
	 */
	private List<Integer> push_user_conf_chat_list;
	private List<Integer> push_user_conf_online_list;
	private List<Integer> push_user_conf_vicinity_list;

	/**
	 * Kept so a new push dialog can first stop the one already showing, which avoids stacked
	 * copies.
	 */
	private Dialog_Push_User_Chat.Builder push_user_chat_builder;
	private Dialog_Push_User_Online.Builder push_user_online_builder;
	private Dialog_Push_User_Vicinity.Builder push_user_vicinity_builder;

	//视频聊天
	private VideoChatInfo videoChatInfo;
	/**
	 * 1 once this device has joined the channel and once the remote user has joined.
	 * video_chat_uid is the remote uid passed on to the video screen. All three are reset by
	 * videochat_over.
	 */
	private int video_chat_me_is_join = 0,video_chat_other_is_join = 0,video_chat_uid = 0;

	/**
	 * Built during construction on the main thread, so it handles messages from the worker threads
	 * on that thread. The worker threads post 401 and 502 here and never touch views themselves.
	 */
	private Handler handler = new Handler(){
	  	public void handleMessage(Message msg) {
	    	switch (msg.what){
    			// The review countdown is over. The worker is stopped here, because it would
    			// otherwise keep looping at zero, and then the in-app review broadcast is sent,
    			// which MyBroadcastReciver handles.
    			case 401: //进主页计时
					if (thread != null) {
						thread.interrupt();
						thread = null;
					}
					Intent intent = new Intent();
					intent.setAction("com.velberel.dating.start_showreviewinapp");
					sendBroadcast(intent);
					super.handleMessage(msg);
					break;
				// Banner time has run out. The countdown thread is stopped, the banner is hidden,
				// and push_user_info is cleared so a later click cannot reuse a stale user.
				case 502: //推送消费返回时间
					if (thread_push_user_back_time != null) {
						thread_push_user_back_time.interrupt();
						thread_push_user_back_time = null;
					}
					layout_push_user.setVisibility(View.GONE);
					push_user_info = null;
					super.handleMessage(msg);
					break;
	    	}
	  	}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate and setContentView, because window features cannot be
		// requested after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		MarketUtils.setStatusBarColor(this, R.color.bg_gray);


		// The token is read before any API call below, since every request in this class passes
		// it.
		sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
		token = sp.getString("token","");

        mContext = this;
		// Created once and reused by RefuseAnchorVideo. It cannot be cancelled, so it stays up
		// until the request ends.
		dialog_loading = new Dialog_Loading.Builder(this);
		dialog_loading.setCannel(false);

		netStatusReceiver = new NetStatusReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		// Before Android S the two-argument overload is used. From S on, the overload with an
		// explicit export flag is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			registerReceiver(netStatusReceiver, filter);
		} else {
			registerReceiver(netStatusReceiver, filter,Context.RECEIVER_EXPORTED);
		}

		//注册广播
		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.velberel.dating.message_unread_cnt");
		intentFilter.addAction("com.velberel.dating.turntosearch");
		intentFilter.addAction("com.velberel.dating.profile_tip");
		intentFilter.addAction("com.velberel.dating.userblock");
		intentFilter.addAction("com.velberel.dating.like_unread_cnt");
		intentFilter.addAction("com.velberel.dating.videochat_wait");
		intentFilter.addAction("com.velberel.dating.videochat_insufficient_balance");
		intentFilter.addAction("com.velberel.dating.videochat_error");
		intentFilter.addAction("com.velberel.dating.logout");
		intentFilter.addAction("com.velberel.dating.start_showreviewinapp");
		intentFilter.addAction("com.velberel.dating.push_user");
		intentFilter.addAction("com.velberel.dating.push_user_online");
		intentFilter.addAction("com.velberel.dating.push_user_vicinity");
		intentFilter.addAction("com.velberel.dating.check_pop_rating");
		intentFilter.addAction("com.velberel.dating.push_user_thread");
		intentFilter.addAction("com.velberel.dating.video_invite");
		intentFilter.addAction("com.velberel.dating.view_unviewed_cnt");
		intentFilter.addAction("com.velberel.dating.ag_join_room");
		intentFilter.addAction("com.velberel.dating.videochat_over");
		intentFilter.addAction("com.velberel.dating.videochat_leave_room");
		// Uses ContextCompat so the not-exported flag also applies on older API levels. All
		// actions listed above are handled in MyBroadcastReciver.onReceive.
		ContextCompat.registerReceiver(this, myReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		//通知
		dbNotification = new DbNotification(this);

		// The version check is asynchronous. If the server reports the build can't be used, a
		// blocking dialog appears on top of whatever else loads below.
		CheckAppVersion();
		// Views must be bound before setView_main_content, because it sets the adapter on
		// viewpager_main.
		initView();

		// Starts the socket only when the application flag says it is not already connected, so a
		// new instance of this screen does not open a second connection.
		if (!AchatApplication.getInstance().websocket_is_connect) {
			WsManagerNew.getInstance().init();
		}

		setView_main_content();

		// Runtime permissions exist only from M. Below it, the location is read straight away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String [] permissions;
			List<String> mPermissionList = new ArrayList<>();
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			// The upload runs here only when no location permission is missing. Otherwise
			// permissions are requested, and onRequestPermissionsResult runs it once answered.
			if (mPermissionList.size() == 0) {
				GetLocationInfo();
			} else {
				permissions = new String[mPermissionList.size()];
				mPermissionList.toArray(permissions);
				requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS);
			}
		}else{
			GetLocationInfo();
		}
		
		// Starts the chat push thread only if the server returns a non-empty chat list.
		GetPushUserConf();//推送项设置

		// Handles an intent that opened this screen from a notification. onNewIntent repeats this
		// for later intents.
		processExtraData();
	}

	@Override
	protected void onDestroy() {
		// Both receivers are unregistered and the socket is closed here, so broadcasts and socket
		// events stop reaching a dead activity.
		super.onDestroy();

		unregisterReceiver(netStatusReceiver);
		//反注册
		unregisterReceiver(myReceiver);

		WsManagerNew.getInstance().disconnect();//断开连接
	}

	@Override
	public void onResume() {
		// Marks this screen as in front. Most receiver branches check this flag before they show
		// any dialog or banner.
		editor = sp.edit();
		editor.putBoolean("in_Main",true);
		editor.apply();
	    super.onResume();
		if (threadChat != null) {
			// Lets the chat push thread go on while the screen is visible.
			threadChat.resumeThread();
		}
	}

	@Override
	public void onPause() {
		// Cleared on pause, so broadcasts that arrive while another screen is in front show
		// nothing here.
		editor = sp.edit();
		editor.putBoolean("in_Main",false);
		editor.apply();
		super.onPause();
		if (threadChat != null) {
			threadChat.pauseThread();
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so processExtraData reads the new extras, not those from the
		// first launch.
		setIntent(intent);
		processExtraData();
	}

	private void processExtraData() {
		// no_id is the notification row id. 0 (absent) or a negative value means there is nothing
		// to handle.
		int no_id = getIntent().getIntExtra("no_id",0);
		if (no_id > 0) {
			Vector<NotificationInfo_1> vector = dbNotification.selectNotificationInfoById(no_id);
			// An unknown id gives an empty result and does nothing.
			if(vector != null && vector.size() > 0){
				NotificationInfo_1 notificationInfo = vector.get(0);
				if (notificationInfo.push_type.equals("like_you") || notificationInfo.push_type.equals("view_you") || notificationInfo.push_type.equals("message")) {
					// Page 2 is the page that bottom item 5 selects. finishUpdate then brings
					// currenttab_main and the icons in line with it.
					viewpager_main.setCurrentItem(2);
				}else if (notificationInfo.push_type.equals("video_invite")) {//视频请求
					// A video invite needs the caller's profile first, so the dialog is shown from
					// GetUserInfoById's callback.
					GetUserInfoById(notificationInfo.user_id);
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs each time the window regains focus, so returning from another screen refreshes the
		// profile.
		if (hasFocus) {
			//刷新个人资料
			if (sp.getInt("userProfile",0) == 1) {
				Intent intent = new Intent();
				intent.setAction("com.velberel.dating.refreshuserinfo_1");
				sendBroadcast(intent);

				editor = sp.edit();
				editor.putInt("userProfile",0);
				editor.apply();
			}
		}
	}

	private void initView(){
        // All views in this class are bound here and nowhere else. Calling anything that uses them
        // before initView gives a NullPointerException.
        viewpager_main = findViewById(R.id.viewpager_main);
        viewpager_main.setNoScroll(true);

		layout_bottom_item1 = findViewById(R.id.layout_bottom_item1);
		layout_bottom_item2 = findViewById(R.id.layout_bottom_item2);
		layout_bottom_item3 = findViewById(R.id.layout_bottom_item3);
		layout_bottom_item4 = findViewById(R.id.layout_bottom_item4);
		layout_bottom_item5 = findViewById(R.id.layout_bottom_item5);
		
		img_bottom_1 = findViewById(R.id.img_bottom_1);
		img_bottom_2 = findViewById(R.id.img_bottom_2);
		img_bottom_3 = findViewById(R.id.img_bottom_3);
		img_bottom_4 = findViewById(R.id.img_bottom_4);
		img_bottom_5 = findViewById(R.id.img_bottom_5);

		img_liked_tip = findViewById(R.id.img_liked_tip);
		tv_message_tip = findViewById(R.id.tv_message_tip);

		// This activity is the one click listener for the five tabs and the banner. onClick tells
		// them apart by reference.
		layout_bottom_item1.setOnClickListener(this);
		layout_bottom_item2.setOnClickListener(this);
		layout_bottom_item3.setOnClickListener(this);
		layout_bottom_item4.setOnClickListener(this);
		layout_bottom_item5.setOnClickListener(this);

		//推送
		layout_push_user = findViewById(R.id.layout_push_user);
		tv_push_user = findViewById(R.id.tv_push_user);
		layout_push_user.setOnClickListener(this);
	}

	private void setView_main_content(){
		// Order matters: adapter position i is fragmentList_main.get(i), and the tabs and
		// processExtraData select by position.
		fragmentList_main = new ArrayList<>();
		fragment_main_1 = new  Fragment_Main_1();
		fragmentList_main.add(fragment_main_1);
		fragment_main_2 = new  Fragment_Main_2();
		fragmentList_main.add(fragment_main_2);
		fragment_main_3 = new  Fragment_Main_3();
		fragmentList_main.add(fragment_main_3);
		fragment_main_5 = new  Fragment_Main_5();
		fragmentList_main.add(fragment_main_5);
		fragment_main_4 = new  Fragment_Main_4();
		fragmentList_main.add(fragment_main_4);

		// Uses the FragmentActivity's support manager, so the pages are hosted in this activity's
		// fragment state.
		viewpager_main.setAdapter(new MyFrageStatePagerAdapter(getSupportFragmentManager()));
		// A limit equal to the page count keeps all five pages in memory, so switching tabs does
		// not rebuild them.
		viewpager_main.setOffscreenPageLimit(fragmentList_main.size());
	}
	
	private void setView_main(){//设置底部
		// Each branch gives the selected tab the image that ends in 2 and gives every other tab
		// its default. Tab 2 is drawn on img_bottom_5 and tab 3 on img_bottom_3, matching the
		// item-to-index mapping in onClick.
		if (currenttab_main == 0) {
			img_bottom_1.setImageResource(R.mipmap.main_bottom_12);
			img_bottom_2.setImageResource(R.mipmap.main_bottom_21);
			img_bottom_5.setImageResource(R.mipmap.main_bottom_31);
			img_bottom_3.setImageResource(R.mipmap.main_bottom_51);
			img_bottom_4.setImageResource(R.mipmap.main_bottom_41);
		}else if (currenttab_main == 1) {
			img_bottom_1.setImageResource(R.mipmap.main_bottom_11);
			img_bottom_2.setImageResource(R.mipmap.main_bottom_22);
			img_bottom_5.setImageResource(R.mipmap.main_bottom_31);
			img_bottom_3.setImageResource(R.mipmap.main_bottom_51);
			img_bottom_4.setImageResource(R.mipmap.main_bottom_41);
		}else if (currenttab_main == 2) {
			img_bottom_1.setImageResource(R.mipmap.main_bottom_11);
			img_bottom_2.setImageResource(R.mipmap.main_bottom_21);
			img_bottom_5.setImageResource(R.mipmap.main_bottom_32);
			img_bottom_3.setImageResource(R.mipmap.main_bottom_51);
			img_bottom_4.setImageResource(R.mipmap.main_bottom_41);
		}else if (currenttab_main == 3) {
			img_bottom_1.setImageResource(R.mipmap.main_bottom_11);
			img_bottom_2.setImageResource(R.mipmap.main_bottom_21);
			img_bottom_5.setImageResource(R.mipmap.main_bottom_31);
			img_bottom_3.setImageResource(R.mipmap.main_bottom_52);
			img_bottom_4.setImageResource(R.mipmap.main_bottom_41);
		}else if (currenttab_main == 4) {
			img_bottom_1.setImageResource(R.mipmap.main_bottom_11);
			img_bottom_2.setImageResource(R.mipmap.main_bottom_21);
			img_bottom_5.setImageResource(R.mipmap.main_bottom_31);
			img_bottom_3.setImageResource(R.mipmap.main_bottom_51);
			img_bottom_4.setImageResource(R.mipmap.main_bottom_42);
		}
	}

	/**
	 * Pager adapter over the prebuilt fragment list. It also keeps the bottom bar in step with
	 * pager changes that did not come from a tab click.
	 */
	public class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {

		public MyFrageStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
	        // Returns the same instance each time instead of creating one, so the fields
	        // fragment_main_1 to fragment_main_5 stay the live pages.
	        return fragmentList_main.get(position);
		}

		@Override
		public int getCount() {
			// This must equal the number of fragments added in setView_main_content, or getItem goes
			// out of range.
			return 5;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// Called after each pager update, including setCurrentItem from processExtraData. A
			// change in the current item is copied into currenttab_main and the icons are redrawn.
			super.finishUpdate(container);
			
			int currentitem = viewpager_main.getCurrentItem();
			// After a tab click currenttab_main already matches, so this returns early and skips
			// redrawing twice.
			if (currentitem == currenttab_main) {
				return;
			}else {
				currenttab_main = viewpager_main.getCurrentItem();
			}

			setView_main();
		}

		@Override
		public Parcelable saveState() {
			// Returning null keeps no page state in the pager's saved state.
			return null;
		}
		
	}

    private void GetLocationInfo() {
		//1.获取位置管理器对象
     	LocationManager locationManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);

     	//2.获取位置提供器，
        //Location Provider:确定位置的提供器。
     	//GPS_Provider LocationManager.GPS_PROVIDER
     	//NETWORK_PROVIDER LocationManager.NETWORK_PROVIDER
     	String locationProvider = "";
     	// true limits the list to providers that are enabled. GPS is preferred when both are on.
     	List<String> providers = locationManager.getProviders(true);
     	if (providers.contains(LocationManager.GPS_PROVIDER)) {
     		locationProvider = LocationManager.GPS_PROVIDER;
     	} else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
     		locationProvider = LocationManager.NETWORK_PROVIDER;
     	}else {
     		return;
     	}
     	//获取位置信息
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
     	// Only a cached location is read and no update is requested, so with no earlier fix
     	// nothing is sent.
     	Location location = locationManager.getLastKnownLocation(locationProvider);
     	if (location != null) {
     		//更新当前的位置信息
     		UpdateLonAndLat(String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()));
     	}
    }

	private void UpdateLonAndLat(String lat,String lng){
		// The API method takes longitude before latitude, so the two arguments are swapped
		// relative to this method's order. The empty success body means the result is not used.
		ApiClient.getApiService().UpdateLonAndLat(token,lng,lat).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
			}
		});

	}

	/**
	 * Reacts to the system connectivity broadcast. On each change with an available active
	 * network, it asks the socket manager to reconnect.
	 */
	public class NetStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				// 处理网络状态变化
				ConnectivityManager conn = (ConnectivityManager) AchatApplication.getGlobalContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = conn.getActiveNetworkInfo();
				// A null active network means no connection. In that case nothing is done, and the
				// next change that brings a network triggers the reconnect.
				boolean mHasInternet = (activeNetworkInfo != null && activeNetworkInfo.isAvailable());
				if (mHasInternet) {
					WsManagerNew.getInstance().reconnect();
				}
			}
		}
	}

	public void StartThread() {
		// Starts the review countdown only for a signed-in session. Each second the thread
		// decrements backtime. With backtime at 30 it sends 401 about 30 seconds after starting.
		if (!TextUtils.isEmpty(token)){
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop ends when the 401 handler interrupts the thread. That interrupt
					// also ends a sleep early through the catch below.
					while (!Thread.currentThread().isInterrupted()) {
						if (backtime > 0) {
							try {
								Thread.sleep(1000);
								backtime--;
								// The message is sent only on the tick that reaches zero, so at
								// most one 401 is sent per run.
								if (backtime == 0) {
									Message message = new Message();
									message.what = 401;
									handler.sendMessage(message);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								return;
							}
						}
					}
				}
			});
			//开启线程
			thread.start();
		}
	}

	public void PushUserBackTimeThread() {
		// Same one-second countdown pattern as StartThread, but over push_user_back_time. Reaching
		// zero sends 502, which hides the banner.
		if (!TextUtils.isEmpty(token)){
			// A countdown still running for an earlier banner is ended first.
			if (thread_push_user_back_time != null) {
				thread_push_user_back_time.interrupt();
			}
			thread_push_user_back_time = new Thread(new Runnable() {
				@Override
				public void run() {
					// Cleared by the 502 handler or by a banner click. Either one interrupts the
					// thread and sets the field to null.
					while (!Thread.currentThread().isInterrupted()) {
						if (push_user_back_time > 0) {
							try {
								Thread.sleep(1000);
								push_user_back_time--;
								if (push_user_back_time == 0) {
									Message message = new Message();
									message.what = 502;
									handler.sendMessage(message);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								return;
							}
						}
					}
				}
			});
			//开启线程
			thread_push_user_back_time.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the whole task to the background rather than finishing this screen, so the
		// fragments and the socket stay alive.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Each tab changes page only when it is not already selected. The icons are updated first
		// and the pager moves after. Item 5 maps to index 2 and item 3 to index 3, following the
		// order of fragmentList_main.
		if (v == layout_bottom_item1) {
			if (currenttab_main != 0) {
				currenttab_main = 0;
				setView_main();
				viewpager_main.setCurrentItem(currenttab_main);
			}
		}else if (v == layout_bottom_item2) {
			if (currenttab_main != 1) {
				currenttab_main = 1;
				setView_main();
				viewpager_main.setCurrentItem(currenttab_main);
			}
		}else if (v == layout_bottom_item5) {
			if (currenttab_main != 2) {
				currenttab_main = 2;
				setView_main();
				viewpager_main.setCurrentItem(currenttab_main);
			}
		}else if (v == layout_bottom_item3) {
			if (currenttab_main != 3) {
				currenttab_main = 3;
				setView_main();
				viewpager_main.setCurrentItem(currenttab_main);
			}
		}else if (v == layout_bottom_item4) {
			if (currenttab_main != 4) {
				currenttab_main = 4;
				setView_main();
				viewpager_main.setCurrentItem(currenttab_main);
			}
		}else if (v == layout_push_user) {
			// A banner tap hides the banner and cancels its countdown, then opens the chat dialog
			// for push_user_info. Non-VIP users are sent to the VIP purchase screen instead of the
			// message screen.
			layout_push_user.setVisibility(View.GONE);
			if (thread_push_user_back_time != null) {
				thread_push_user_back_time.interrupt();
				thread_push_user_back_time = null;
			}
			push_user_chat_builder = new Dialog_Push_User_Chat.Builder(mContext, push_user_info);
			push_user_chat_builder.setCannel(true);
			push_user_chat_builder.setPositiveButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (sp.getInt("is_vip", 0) == 0) {
						Intent intent = new Intent();
						intent.setClass(mContext, ActivityPayVIP.class);
						startActivity(intent);
					}else {
						Intent intent = new Intent();
						intent.setClass(mContext,ActivityMessage.class);
						intent.putExtra("user_id",push_user_info.user_id);
						intent.putExtra("nickname",push_user_info.nickname);
						intent.putExtra("photo_url",push_user_info.photo_url);
						intent.putExtra("is_vip",push_user_info.is_vip);
						intent.putExtra("is_other_side_sent",push_user_info.is_other_side_sent);
						// A status of 1 is passed on as is_block 1. Every other status is passed
						// as 0.
						if (push_user_info.status == 1) {
							intent.putExtra("is_block",1);
						}else {
							intent.putExtra("is_block",0);
						}
						intent.putExtra("is_blocked",push_user_info.is_blocked);
						startActivity(intent);
					}
					dialog.dismiss();
				}
			});
			push_user_chat_builder.create().show();
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
		// Whatever the user chose, GetLocationInfo runs again and checks the permissions itself.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// GetLocationInfo sends nothing unless a location permission was granted.
		if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
			GetLocationInfo();
		}
	}

	/**
	 * RTC engine callbacks come on an engine thread, so the ones that change state post to the UI
	 * thread before they touch the join flags.
	 */
	private IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
		@Override
		public void onJoinChannelSuccess(String channel,int uid,int elapsed){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					video_chat_me_is_join = 1;
					CheckVideoChat();
				}
			});
		}
		@Override
		public void onConnectionStateChanged(int state,int reason) {
		}
		@Override
		public void onUserJoined(int uid,int elapsed) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					video_chat_uid = uid;
					video_chat_other_is_join = 1;
					CheckVideoChat();
				}
			});
		}

		@Override
		public void onUserOffline(int uid,int reason) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//对方离开
				}
			});
		}

		@Override
		public void onRemoteVideoStateChanged(int uid,int state,int reason, int elapsed) {
		}
	};

	private void initializeEngine() {
		try {
			// The engine is kept on the application object, so the videochat_leave_room branch and
			// other screens can reach the same instance.
			AchatApplication.getInstance().mRtcEngine = RtcEngine.create(getBaseContext(),getString(R.string.agora_app_id),mRtcEventHandler);
		} catch (Exception e) {
			Log.e("videochat",Log.getStackTraceString(e));
			// Engine creation failing is treated as fatal: the exception is logged and then
			// rethrown unchecked, which ends the broadcast handling that called it.
			throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
		}
	}

	private void setupVideoConfig() {
		// Turns on video and audio and sets a 960x720, 15 fps encoder locked to portrait.
		AchatApplication.getInstance().mRtcEngine.enableVideo();
		AchatApplication.getInstance().mRtcEngine.enableAudio();
		AchatApplication.getInstance().mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_960x720,VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,0,VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
	}

	private void joinChannel() {
		// An empty chat_token is replaced with null before joining.
		if (TextUtils.isEmpty(videoChatInfo.chat_token)){
			videoChatInfo.chat_token = null; // default, no token
		}

		ChannelMediaOptions options = new ChannelMediaOptions();
		// The live broadcasting profile with the broadcaster role lets this side publish its
		// stream into the channel.
		options.channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
		options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;

		// The local uid is the user_id from preferences, or 0 if it is missing. The join succeeds
		// asynchronously through onJoinChannelSuccess.
		AchatApplication.getInstance().mRtcEngine.joinChannel(videoChatInfo.chat_token,videoChatInfo.chat_name,sp.getInt("user_id",0),options);
		// Local audio is muted straight after the join call, so the microphone stream does not go
		// out until it is unmuted elsewhere.
		AchatApplication.getInstance().mRtcEngine.muteLocalAudioStream(true);
	}

	/**
	 * 双方都已加入频道时进入视频聊天页面
	 */
	private void CheckVideoChat() {
		// Both flags must be 1. Whichever join callback comes second starts the video screen, with
		// CLEAR_TOP so an existing instance is reused.
		if (video_chat_me_is_join == 1 && video_chat_other_is_join == 1) {
			Intent intent = new Intent(mContext,ActivityNewVideoChat.class);
			intent.putExtra("model", videoChatInfo);
			intent.putExtra("video_chat_uid", video_chat_uid);
			intent.putExtra("is_ag_connect", 1);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	public class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// One receiver for every registered action. Each branch reads its own extras, and most
			// show UI only while in_Main is true.
			String action=intent.getAction();
			if (action.equals("com.velberel.dating.like_unread_cnt")) {
				// A missing cnt extra counts as 0, which hides the tip.
				like_unviewed_cnt = intent.getIntExtra("cnt",0);
				if (like_unviewed_cnt > 0) {
					img_liked_tip.setVisibility(View.VISIBLE);
				}else{
					img_liked_tip.setVisibility(View.GONE);
				}

				setView_message_tip();
			}else if (action.equals("com.velberel.dating.videochat_wait")) {
				// Copies the caller details onto the intent for the connect screen. This branch
				// does not check in_Main.
				String id = intent.getStringExtra("id");
				String side = intent.getStringExtra("side");
				int user_id = intent.getIntExtra("user_id",0);
				String nickname = intent.getStringExtra("nickname");
				String photo_url = intent.getStringExtra("photo_url");

				//等待接通
				Intent intent1 = new Intent(ActivityMain.this, ActivityVideoConnect.class);
				intent1.putExtra("id", id);
				intent1.putExtra("side", side);
				intent1.putExtra("user_id", user_id);
				intent1.putExtra("nickname", nickname);
				intent1.putExtra("photo_url", photo_url);
				startActivity(intent1);
			}else if (action.equals("com.velberel.dating.videochat_insufficient_balance")) {//余额不足
				// A balance prompt appears only when this screen is in front. The positive button
				// opens the top-up screen.
				if (sp.getBoolean("in_Main",false)) {
					String notice = getResources().getString(R.string.video_tip_1);
					Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
					builder.setCannel(false);
					builder.setMessage(notice);
					builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							//充值
							Intent intent = new Intent(mContext,ActivityPayVideoTime.class);
							startActivity(intent);
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}else if (action.equals("com.velberel.dating.videochat_error")) {//失败
				if (sp.getBoolean("in_Main",false)) {
					String error = intent.getStringExtra("error");
					Toast.makeText(mContext,error,Toast.LENGTH_SHORT).show();
				}
			}else if (action.equals("com.velberel.dating.logout")) {
				finish();
			}else if (action.equals("com.velberel.dating.start_showreviewinapp")) {
				// Here the in_Main default is true, so the review dialog shows even if the flag
				// was never written.
				if (sp.getBoolean("in_Main",true)) {
					ShowReviewInApp();
				}
			}else if (action.equals("com.velberel.dating.push_user")) {
				if (sp.getBoolean("in_Main",false)) {
					// Stops any open chat dialog before the banner is refreshed.
					if (push_user_chat_builder != null) {
						push_user_chat_builder.DialogStop();
					}
					layout_push_user.setVisibility(View.VISIBLE);
					// Banner text depends on push_user_info.type. A type other than 3 or 4 leaves
					// the earlier text in place. The user comes from the field set by the fetcher,
					// not from the intent extra.
					if (push_user_info.type == 3) {
						tv_push_user.setText(push_user_info.nickname+" is nearby, just say hi!");
					}else if (push_user_info.type == 4) {
						tv_push_user.setText(push_user_info.nickname+" is online, just say hi!");
					}
					// Starting a new countdown interrupts any earlier one, so a new push shows for
					// the full 60 seconds.
					push_user_back_time = 60;
					PushUserBackTimeThread();
				}
			}else if (action.equals("com.velberel.dating.push_user_online")) {
				if (sp.getBoolean("in_Main",false)) {
					// The online dialog asks for confirmation twice. The second dialog states the
					// per-minute point cost before a video chat starts.
					UserInfo userInfo = (UserInfo) intent.getSerializableExtra("userinfo");
					if (push_user_online_builder != null) {
						push_user_online_builder.DialogStop();
					}
					push_user_online_builder = new Dialog_Push_User_Online.Builder(mContext, userInfo);
					push_user_online_builder.setCannel(false);
					push_user_online_builder.setPositiveButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
							builder.setMessage("Online chat costs " + userInfo.points + " points per minute.");
							builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// A chat starts only when no video chat id is set and
									// ClickUtils.isFastClick() returns true.
									if (TextUtils.isEmpty(AchatApplication.getInstance().getVideoChatId()) && ClickUtils.isFastClick()) {
										MarketUtils.BeginVideoChat(userInfo.user_id);
									}
									dialog.dismiss();
								}
							});
							builder.create().show();
							dialog.dismiss();
						}
					});
					push_user_online_builder.setNegativeButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					push_user_online_builder.create().show();
				}
			}else if (action.equals("com.velberel.dating.push_user_vicinity")) {
				if (sp.getBoolean("in_Main",false)) {
					// Same VIP gate as the banner dialog: non-VIP users are sent to the purchase
					// screen, and VIP users go straight to messaging.
					UserInfo userInfo = (UserInfo) intent.getSerializableExtra("userinfo");
					if (push_user_vicinity_builder != null) {
						push_user_vicinity_builder.DialogStop();
					}
					push_user_vicinity_builder = new Dialog_Push_User_Vicinity.Builder(mContext, userInfo);
					push_user_vicinity_builder.setCannel(false);
					push_user_vicinity_builder.setPositiveButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (sp.getInt("is_vip", 0) == 0) {
								Intent intent = new Intent();
								intent.setClass(mContext, ActivityPayVIP.class);
								startActivity(intent);
							}else {
								Intent intent = new Intent();
								intent.setClass(mContext,ActivityMessage.class);
								intent.putExtra("user_id",userInfo.user_id);
								intent.putExtra("nickname",userInfo.nickname);
								intent.putExtra("photo_url",userInfo.photo_url);
								intent.putExtra("is_vip",userInfo.is_vip);
								intent.putExtra("is_other_side_sent",userInfo.is_other_side_sent);
								if (userInfo.status == 1) {
									intent.putExtra("is_block",1);
								}else {
									intent.putExtra("is_block",0);
								}
								intent.putExtra("is_blocked",userInfo.is_blocked);
								startActivity(intent);
							}
							dialog.dismiss();
						}
					});
					push_user_vicinity_builder.create().show();
				}
			}else if (action.equals("com.velberel.dating.check_pop_rating")) {
				if (sp.getBoolean("in_Main",false)) {
					ShowRatingDialog();
				}
			}else if (action.equals("com.velberel.dating.push_user_thread")) {
				String type = intent.getStringExtra("type");
				// The type chooses the fetcher. The message, vicinity and chat fetchers all
				// broadcast push_user, and only the online fetcher broadcasts push_user_online.
				if (type.equals("message")) {
					GetPushUserInfo();
				}else if (type.equals("online")) {
					GetPushUserInfo_online();
				}else if (type.equals("vicinity")) {
					GetPushUserInfo_vicinity();
				}else if (type.equals("chat")) {
					GetPushUserInfo_chat();
				}
			}else if (action.equals("com.velberel.dating.video_invite")) {
				// The is_video_invite flag is written even when no dialog is shown.
				editor = sp.edit();
				editor.putInt("is_video_invite",1);
				editor.apply();

				UserInfo userInfo = (UserInfo) intent.getSerializableExtra("model");
				// A dialog appears only when this screen is in front and no video chat is in
				// progress. Declining either the first or the cost dialog tells the server through
				// RefuseAnchorVideo.
				if (sp.getBoolean("in_Main",false) && TextUtils.isEmpty(AchatApplication.getInstance().getVideoChatId())) {
					if (push_user_online_builder != null) {
						push_user_online_builder.DialogStop();
					}
					push_user_online_builder = new Dialog_Push_User_Online.Builder(mContext, userInfo);
					push_user_online_builder.setCannel(false);
					push_user_online_builder.setPositiveButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
							builder.setMessage("Online chat costs " + userInfo.points + " points per minute.");
							builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									RefuseAnchorVideo(userInfo.user_id);
									dialog.dismiss();
								}
							});
							builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (TextUtils.isEmpty(AchatApplication.getInstance().getVideoChatId()) && ClickUtils.isFastClick()) {
										MarketUtils.BeginVideoChat(userInfo.user_id);
									}
									dialog.dismiss();
								}
							});
							builder.create().show();
							dialog.dismiss();
						}
					});
					push_user_online_builder.setNegativeButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							RefuseAnchorVideo(userInfo.user_id);
							dialog.dismiss();
						}
					});
					push_user_online_builder.create().show();
				}
			}else if (action.equals("com.velberel.dating.message_unread_cnt")) {
				// Unread messages, unviewed likes and unviewed views share one badge, so each
				// update recomputes the total.
				message_unread_cnt = intent.getIntExtra("cnt",0);
				setView_message_tip();
			}else if (action.equals("com.velberel.dating.view_unviewed_cnt")) {
				view_unviewed_cnt = intent.getIntExtra("cnt",0);
				setView_message_tip();
			}else if (action.equals("com.velberel.dating.ag_join_room")) {
				// side "from" opens the video screen at once. side "to" creates the engine and
				// joins the channel, and the screen then opens from CheckVideoChat once both sides
				// have joined.
				videoChatInfo = (VideoChatInfo) intent.getSerializableExtra("model");
				if (videoChatInfo.side.equals("from")){
					//进入房间
					Intent intent1 = new Intent(mContext,ActivityNewVideoChat.class);
					intent1.putExtra("model", videoChatInfo);
					startActivity(intent1);
				}else if (videoChatInfo.side.equals("to")) {
					//进入房间
					if (videoChatInfo != null) {
						initializeEngine();
						joinChannel();
					}
				}
			}else if (action.equals("com.velberel.dating.videochat_over")) {
				// Clears the join state and the shared video chat id, so later invites and dialogs
				// no longer see a call in progress.
				video_chat_me_is_join = 0;
				video_chat_other_is_join = 0;
				video_chat_uid = 0;
				videoChatInfo = null;
				AchatApplication.getInstance().setVideoChatId("");

			}else if (action.equals("com.velberel.dating.videochat_leave_room")) {
				//退出房间
				if(AchatApplication.getInstance().mRtcEngine != null) {
					// Leaves the channel if an engine exists, then destroys the engine so the next
					// call creates a new one.
					AchatApplication.getInstance().mRtcEngine.leaveChannel();
				}
				RtcEngine.destroy();
			}
		}
	}

	private void setView_message_tip(){
		// Totals the three counts. For example, 50 + 40 + 20 = 110 shows "99+", 3 + 0 + 2 shows
		// "5", and 0 hides the badge.
		int cnt = message_unread_cnt + like_unviewed_cnt + view_unviewed_cnt;
		if (cnt>0) {
			tv_message_tip.setVisibility(View.VISIBLE);
			if (cnt > 99) {
				tv_message_tip.setText("99+");
			}else{
				tv_message_tip.setText(String.valueOf(cnt));
			}
		}else{
			tv_message_tip.setVisibility(View.GONE);
		}
	}

	private void CheckAppVersion() {
		// Only can_use == 0 does anything. It shows a dialog that cannot be cancelled, offering to
		// exit the process or open the store listing.
		ApiClient.getApiService().checkAppversion(token).enqueue(new BaseCallback<AppVersion>() {
			@Override
			protected void onSuccess(Call<Result<AppVersion>> call, AppVersion data) {
				if (data.can_use == 0) {
					final Dialog_Model.Builder builder = new Dialog_Model.Builder(ActivityMain.this);
					builder.setCannel(false);
					builder.setTitle(getResources().getString(R.string.update_app_notice));
					builder.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							System.exit(0);
						}
					});
					builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							MarketUtils.launchAppDetail(ActivityMain.this, "com.velberel.dating");
						}
					});
					builder.create().show();
				}
			}
		});
	}

	/**
	 * 获取推送项设置
	 */
	private void GetPushUserConf(){
		ApiClient.getApiService().GetPushUserConf(token).enqueue(new BaseCallback<DefaultModel>() {
			@Override
			protected void onSuccess(Call<Result<DefaultModel>> call, DefaultModel data) {
				// The chat thread starts only when the server returns a non-empty chat list. The
				// runnable is kept in threadChat so lifecycle calls can pause and resume it.
				if (data != null && data.chat != null && data.chat.size() > 0) {
					push_user_conf_chat_list = data.chat;
					threadChat = new ThreadPushUser(push_user_conf_chat_list,"chat");
					thread_push_user_chat = new Thread(threadChat);
					//开启线程
					thread_push_user_chat.start();
				}
			}
		});
	}

	private void GetPushUserInfo(){
		ApiClient.getApiService().GetPushUserInfo(token).enqueue(new BaseCallback<DefaultModel>() {
			@Override
			protected void onSuccess(Call<Result<DefaultModel>> call, DefaultModel data) {
				// push_user_info is assigned before the broadcast because the push_user branch
				// reads this field rather than the intent extra.
				if (data != null && data.user != null) {
					push_user_info = data.user;
					Intent intent = new Intent();
					intent.setAction("com.velberel.dating.push_user");
					intent.putExtra("userinfo",push_user_info);
					sendBroadcast(intent);
				}
			}
		});
	}

	private void GetPushUserInfo_online(){
		// Unlike the other fetchers, this one does not store the user in push_user_info. The user
		// goes only in the extra, and push_user_online reads it from there.
		ApiClient.getApiService().GetPushUserInfo_Online(token,1).enqueue(new BaseCallback<DefaultModel>() {
			@Override
			protected void onSuccess(Call<Result<DefaultModel>> call, DefaultModel data) {
				if (data != null && data.user != null) {
					Intent intent = new Intent();
					intent.setAction("com.velberel.dating.push_user_online");
					intent.putExtra("userinfo",data.user);
					sendBroadcast(intent);
				}
			}

			// The empty override means a failed request shows nothing to the user.
			@Override
			protected void onFail(Call<Result<DefaultModel>> call, Throwable t, Response<Result<DefaultModel>> response) {
			}
		});
	}

	private void GetPushUserInfo_vicinity(){
		ApiClient.getApiService().GetPushUserInfo_Vicinity(token,2).enqueue(new BaseCallback<DefaultModel>() {
			@Override
			protected void onSuccess(Call<Result<DefaultModel>> call, DefaultModel data) {
				if (data != null && data.user != null) {
					// The vicinity fetch feeds the same push_user banner as the message fetch, so
					// it also fills push_user_info first.
					push_user_info = data.user;
					Intent intent = new Intent();
					intent.setAction("com.velberel.dating.push_user");
					intent.putExtra("userinfo",push_user_info);
					sendBroadcast(intent);
				}
			}

			@Override
			protected void onFail(Call<Result<DefaultModel>> call, Throwable t, Response<Result<DefaultModel>> response) {
			}
		});
	}

	private void GetPushUserInfo_chat(){
		ApiClient.getApiService().GetPushUserInfo_Chat(token,3).enqueue(new BaseCallback<DefaultModel>() {
			@Override
			protected void onSuccess(Call<Result<DefaultModel>> call, DefaultModel data) {
				if (data != null && data.user != null) {
					push_user_info = data.user;
					Intent intent = new Intent();
					intent.setAction("com.velberel.dating.push_user");
					intent.putExtra("userinfo",push_user_info);
					sendBroadcast(intent);
				}
			}

			@Override
			protected void onFail(Call<Result<DefaultModel>> call, Throwable t, Response<Result<DefaultModel>> response) {
			}
		});
	}

	/**
	 * Loading dialog created in onCreate and reused for each RefuseAnchorVideo call.
	 */
	protected Dialog_Loading.Builder dialog_loading;
	/**
	 * 拒绝
	 * @param user_id
	 */
	private void RefuseAnchorVideo(final int user_id){
		// RefuseAnchorVideo sends a refusal of the call from user_id. The loading dialog is shown
		// first, then stopped on success and on failure, so it never stays stuck on screen.
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		ApiClient.getApiService().RefuseAnchorVideo(token,user_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
			}

			@Override
			protected void onFail(Call<Result<Void>> call, Throwable t, Response<Result<Void>> response) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				// Unlike the push fetchers, failure still reaches the base callback's handling.
				super.onFail(call, t, response);
			}
		});
	}

	/**
	 * 根据用户id获取用户信息
	 * @param user_id
	 */
	private void GetUserInfoById(final int user_id){
		// GetUserInfoById loads the caller from a video-invite notification and shows the same
		// two-step invite dialog as the video_invite broadcast. It does not check in_Main or
		// whether a call is in progress.
		ApiClient.getApiService().getUserInfoById(token,user_id).enqueue(new BaseCallback<UserInfo>() {
			@Override
			protected void onSuccess(Call<Result<UserInfo>> call, final UserInfo data) {
				//处理结果
				if (data != null) {
					// The previous online dialog is stopped first, because this dialog and the
					// broadcast-driven ones share push_user_online_builder.
					if (push_user_online_builder != null) {
						push_user_online_builder.DialogStop();
					}
					push_user_online_builder = new Dialog_Push_User_Online.Builder(mContext, data);
					push_user_online_builder.setCannel(false);
					push_user_online_builder.setPositiveButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
							builder.setMessage("Online chat costs " + data.points + " points per minute.");
							builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									RefuseAnchorVideo(data.user_id);
									dialog.dismiss();
								}
							});
							builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (TextUtils.isEmpty(AchatApplication.getInstance().getVideoChatId()) && ClickUtils.isFastClick()) {
										MarketUtils.BeginVideoChat(data.user_id);
									}
									dialog.dismiss();
								}
							});
							builder.create().show();
							dialog.dismiss();
						}
					});
					push_user_online_builder.setNegativeButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							RefuseAnchorVideo(data.user_id);
							dialog.dismiss();
						}
					});
					push_user_online_builder.create().show();
				}
			}

			@Override
			protected void onFail(Call<Result<UserInfo>> call, Throwable t, Response<Result<UserInfo>> response) {
			}
		});
	}

	/**
	 * 关注及好评返现请求
	 */
	private void MallGradeAwardRequest(){
		// MallGradeAwardRequest asks for the 10-point award. On success it shows a toast, then
		// opens the store rating dialog 2000 ms later so the toast can be read.
		ApiClient.getApiService().MallGradeAwardRequest(token).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				Toast.makeText(mContext,"10 free points have been added to your account.",Toast.LENGTH_SHORT).show();
				// This Handler uses the looper of the thread that runs this callback.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Dialog_Rating.Builder builder = new Dialog_Rating.Builder(mContext);
						builder.setCannel(false);
						builder.setPositiveButton(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MarketUtils.launchAppDetail(mContext, "com.velberel.dating");
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				},2000);
			}
		});
	}

	/**
	 * 应用内评价
	 */
	private void ShowReviewInApp(){
		// ShowReviewInApp shows the rating dialog at most three times across launches. The stored
		// count goes 0, 1, 2 and is incremented before each showing. At 3 nothing more is shown.
		int show_system_rate_pop_count = sp.getInt("show_system_rate_pop_count",0);
		if (show_system_rate_pop_count < 3) {
			editor = sp.edit();
			editor.putInt("show_system_rate_pop_count",show_system_rate_pop_count+1);
			editor.apply();
			Dialog_Rating.Builder builder = new Dialog_Rating.Builder(mContext);
			builder.setCannel(false);
			builder.setPositiveButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MarketUtils.launchAppDetail(mContext, "com.velberel.dating");
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * 定制化评价
	 */
	private void ShowRatingDialog(){
		// ShowRatingDialog needs can_grade to be 1 and fewer than two earlier showings. Counts 0
		// and 1 pass, and the count is raised before showing, so a third request is ignored.
		int show_custom_rate_pop_time = sp.getInt("show_custom_rate_pop_time",0);
		int can_grade = sp.getInt("can_grade",0);
		if (can_grade == 1 && show_custom_rate_pop_time < 2) {
			editor = sp.edit();
			editor.putInt("show_custom_rate_pop_time",show_custom_rate_pop_time+1);
			editor.apply();
			Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
			builder.setCannel(true);
			builder.setTitle("Looking forward to getting Free points?");
			builder.setMessage("With points, you may chat with online members all around the world and the distanse is not a problem. Now you may apply for 10 free points.");
			builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("Apply",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Applying sends the award request. Its success callback later offers the
					// store rating dialog.
					MallGradeAwardRequest();
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
}
