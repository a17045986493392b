/*
 * Shows two paged lists of user profiles, "online" (fed by QueryVideoChatList) and "verified" (fed
 * by QueryVerifiedUserList), and each can be drawn as one profile per row or as a grid of three
 * per row. onCreateView registers the broadcast receiver, binds the views, prepares the stored
 * search filter and then calls setView_top, which shows the selected tab and fetches its first
 * page if that tab has no data yet. Pull-to-refresh and load-more from SwipeRecyclerView come back
 * through onRefresh and onUpLoad. These set the tab's flashtype and page, then call the matching
 * query method, whose callbacks replace or append the tab's list, rebuild its grid rows and set or
 * notify the adapter. Both adapters read the fragment's lists, view-type flags and totals
 * directly, so those fields must be updated before an adapter is set or notified.
 */
package com.velberel.dating.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;
import androidx.core.content.ContextCompat;

import com.velberel.dating.AchatApplication;
import com.velberel.dating.R;
import com.velberel.dating.activity.ActivityMessage;
import com.velberel.dating.activity.ActivityUserHomePage;
import com.velberel.dating.activity.ActivityVerify;
import com.velberel.dating.dbutils.DbSearchFilter;
import com.velberel.dating.model.LikeInfo;
import com.velberel.dating.model.PhotoInfo;
import com.velberel.dating.model.SearchFilterInfo;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.model.UserInfoList;
import com.velberel.dating.model.UserInfo_Winked;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.recyclerview.SwipeRecyclerView;
import com.velberel.dating.recyclerview.SwipeRecyclerViewAdapter;
import com.velberel.dating.utils.ClickUtils;
import com.velberel.dating.utils.DoubleUtils;
import com.velberel.dating.utils.GlideRoundTransform;
import com.velberel.dating.utils.MarketUtils;
import com.velberel.dating.websocket.WsManagerNew;
import com.velberel.dating.websocket.WsSendInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as the click handler for the tab headers, refresh icon, switch icon and verify icon. It is
 * also the refresh/load listener that both SwipeRecyclerViews call back into; each callback is
 * routed by top_index to whichever tab is showing.
 */
public class Fragment_Main_2 extends Fragment implements OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener {
	private Context mContext;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * Read once from the "setting" preferences in onCreateView and passed to every API call, so a
	 * token stored later is only seen after the view is recreated.
	 */
	private String token;
	/**
	 * Display width in pixels, used by both adapters to size photos. It must be set before any
	 * adapter is constructed, because the adapters compute their sizes in field initializers.
	 */
	private int ScreenWidth;
	/**
	 * Created and registered in onCreateView and unregistered in onDestroyView, so each view
	 * lifetime holds exactly one registration.
	 */
	private MyBroadcastReciver myReceiver;
	/**
	 * Its dialog is shown only for a first automatic load (flashtype 1). Every refresh callback
	 * stops it, whichever way the request ends.
	 */
	private Dialog_Loading_1.Builder dialog_loading_1;
	
	private ImageView img_verified,img_switch;
	private LinearLayout layout_online_data,layout_verified_data;
	
	private LinearLayout layout_top_online;
	private LinearLayout layout_top_verified;
	private ImageView img_top_online;
	private ImageView img_top_verified;
	private int top_index = 1;//1-online    2-verified
	private int type_online = 2;//1-grid view  2-list view
	private int type_verified = 2;//1-grid view  2-list view
	
	private DbSearchFilter dbSearchFilter;
	/**
	 * Loaded or created by initFilterData from the per-user filter row in DbSearchFilter.
	 */
	private SearchFilterInfo searchFilterInfo;
	
	/** 视频 **/
	private LinearLayout layout_noinfo;
	private ImageView img_refresh;
	
	private SwipeRefreshLayout mSwipeRefreshWidget_spark;
	private SwipeRecyclerView listview_spark;
	private WrapContentLinearLayoutManager mLayoutManager_spark; 
	/**
	 * Replaced as a whole by a refresh and appended to by load-more. The list layout reads it
	 * directly, and initData_video slices it into grid rows.
	 */
	private List<UserInfo> userInfoVec = new ArrayList<>();//数据源
	/**
	 * Grid rows of up to three users, rebuilt from userInfoVec by initData_video. It stays null
	 * until the first successful load or the first switch to grid, which is why the grid adapter
	 * is only set after one of those.
	 */
	private List<UserInfo_Winked> userInfoVec_grid;
	/**
	 * A new instance is created after every refresh and every layout switch. Load-more only
	 * notifies the existing one, so notifying requires that a refresh has already set it.
	 */
	private UserInfoSparkAdapter userInfoSparkAdapter;
	/**
	 * Set to true by onRefresh and onUpLoad and cleared in every callback of SearchUserList. While
	 * it is true, the list's touch listener swallows all touches.
	 */
	private boolean mIsRefreshing_spark = false;//正在刷新
	/**
	 * Besides 1, 3 and 4, setView_top can set 2. SearchUserList then does nothing, because 2
	 * matches none of its branches.
	 */
	private int flashtype = 1;//1-自动刷新  3-加载更多  4-下拉刷新
	/**
	 * One-based page number. onRefresh and the refresh icon reset it to 1, onUpLoad raises it
	 * before requesting, and a failed load-more lowers it again.
	 */
	private int page_spark = 1;
	private int per_page_spark = 30;
	/**
	 * Total count reported by the server. The footer compares the loaded count with it to decide
	 * whether to keep spinning.
	 */
	private int total_spark;
	
	/** 认证 **/
	private LinearLayout layout_noinfo_verified;
	private SwipeRefreshLayout mSwipeRefreshWidget_verified;
	private SwipeRecyclerView listview_verified;
	private WrapContentLinearLayoutManager mLayoutManager_verified; 
	/**
	 * Same role as userInfoVec, but for the verified tab, filled only by QueryVerifiedUserList.
	 */
	private List<UserInfo> userInfoVec_verified = new ArrayList<>();//数据源
	private List<UserInfo_Winked> userInfoVec_grid_verified;
	private UserInfoVerifiedAdapter userInfoVerifiedAdapter;
	private boolean mIsRefreshing_verified = false;//正在刷新
	/**
	 * Same meanings as flashtype. A value of 2, set by setView_top when data exists, makes
	 * QueryVerifiedUserList skip the request.
	 */
	private int flashtype_verified = 1;//1-自动刷新  3-加载更多  4-下拉刷新
	/**
	 * Raised by onUpLoad and lowered again if that load-more fails, so a retry asks for the same
	 * page.
	 */
	private int page_verified = 1;
	private int per_page_verified = 30;
	private int total_verified;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for the fragment's lifetime and used by network callbacks, adapters and the
		// receiver, all of which may run after onCreateView returns.
		mContext = getContext();
		sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
		token = sp.getString("token", "");
		
		// Marked cancelable. Each show() builds a new dialog through create(), and DialogStop is
		// called from the callbacks to close it.
		dialog_loading_1 = new Dialog_Loading_1.Builder(mContext);
		dialog_loading_1.setCannel(true);
		
		// Uses the deprecated Display.getWidth, which returns the width of the default display in
		// pixels.
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    ScreenWidth = wm.getDefaultDisplay().getWidth();//屏幕宽度
		
		// Listens for "search" and "refreshlikelist". The second is also sent by LikeUser, so
		// likes made here reach this receiver as well.
		myReceiver = new MyBroadcastReciver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velberel.dating.search");
		filter.addAction("com.velberel.dating.refreshlikelist");
		// Not exported on any release, so only this app's broadcasts with these actions arrive.
		ContextCompat.registerReceiver(mContext, myReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
		// Must exist before initFilterData runs, which reads and writes the filter through it.
		dbSearchFilter = new DbSearchFilter(mContext);
		
		// Views are bound before setView_top because setView_top changes their visibility and may
		// start a request whose callbacks use them.
		View view = inflater.inflate(R.layout.fragment_main_2, container, false);
		initView(view);
		initFilterData();
		setView_top();
		return view;
	}

	@Override
	public void onDestroyView() {
		// Matches the registration in onCreateView. Without it, the next onCreateView would add a
		// second receiver on the same context.
		mContext.unregisterReceiver(myReceiver);
		super.onDestroyView();
	}
	
	/**
	 * Looks up and configures the tab headers and both tabs' SwipeRefreshLayout/SwipeRecyclerView
	 * pairs. Both lists get the same spinner colors, offset and touch guard.
	 */
	private void initView(View view){
		img_switch = view.findViewById(R.id.img_switch);
		img_verified = view.findViewById(R.id.img_verified);
		layout_online_data = view.findViewById(R.id.layout_online_data);
		layout_verified_data = view.findViewById(R.id.layout_verified_data);
		
		layout_top_online = view.findViewById(R.id.layout_top_online);
		img_top_online = view.findViewById(R.id.img_top_online);
		layout_top_verified = view.findViewById(R.id.layout_top_verified);
		img_top_verified = view.findViewById(R.id.img_top_verified);
		layout_top_online.setOnClickListener(this);
		layout_top_verified.setOnClickListener(this);
		
		/** 视频 **/
		layout_noinfo = view.findViewById(R.id.layout_noinfo);
		img_refresh = view.findViewById(R.id.img_refresh);
		img_refresh.setOnClickListener(this);
		mSwipeRefreshWidget_spark = view.findViewById(R.id.swipe_refresh_widget_spark);
		listview_spark = view.findViewById(R.id.listview_spark);
		mSwipeRefreshWidget_spark.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);//刷新时控件颜色渐变
		// Lets the spinner travel from -50 px to 50 dp. With a density of 3, for example, 50 dp is
		// 150 px.
		mSwipeRefreshWidget_spark.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		mSwipeRefreshWidget_spark.setSize(SwipeRefreshLayout.DEFAULT);
		// Hands the SwipeRefreshLayout to the list and registers this fragment, so pull and
		// load-more events reach onRefresh and onUpLoad.
		listview_spark.setOnRefreshAndLoadListener(mSwipeRefreshWidget_spark, this);
		listview_spark.setHasFixedSize(true);
		mLayoutManager_spark = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
		listview_spark.setLayoutManager(mLayoutManager_spark);
		listview_spark.setItemAnimator(new DefaultItemAnimator());
		// Returning true consumes the touch, so while a request of this tab is running the list
		// neither scrolls nor takes clicks.
		listview_spark.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mIsRefreshing_spark) {
					return true;//禁止用户点击
				} else {
					return false;//正常滑动
				}
			}
		});
		
		img_verified.setOnClickListener(this);
		img_switch.setOnClickListener(this);
		
		/** 认证 **/
		//无数据时显示的
		layout_noinfo_verified = view.findViewById(R.id.layout_noinfo_verified);
		mSwipeRefreshWidget_verified = view.findViewById(R.id.swipe_refresh_widget_verified);
		listview_verified = view.findViewById(R.id.listview_verified);
		mSwipeRefreshWidget_verified.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);//刷新时控件颜色渐变
		mSwipeRefreshWidget_verified.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		mSwipeRefreshWidget_verified.setSize(SwipeRefreshLayout.DEFAULT);
		// Both lists share this fragment as their listener. onRefresh and onUpLoad tell them apart
		// only by top_index, not by which list fired.
		listview_verified.setOnRefreshAndLoadListener(mSwipeRefreshWidget_verified, this);
		listview_verified.setHasFixedSize(true);
		mLayoutManager_verified = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
		listview_verified.setLayoutManager(mLayoutManager_verified);
		listview_verified.setItemAnimator(new DefaultItemAnimator());
		listview_verified.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mIsRefreshing_verified) {
					return true;//禁止用户点击
				} else {
					return false;//正常滑动
				}
			}
		});
	}
	
	/**
	 * Makes sure a search filter row exists for the stored user_id. With none, it writes defaults;
	 * with one, it clears the city for non-VIP users and writes the row back.
	 */
	private void initFilterData(){
		// A missing user_id reads as 0, so filters for a signed-out state are stored under user 0.
		searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id", 0));
		if (searchFilterInfo == null){
			searchFilterInfo = new SearchFilterInfo();
			searchFilterInfo.user_id = sp.getInt("user_id", 0);
			// Picks the opposite gender: a stored 1 gives a filter of 2, a stored 2 gives 1. Any
			// other stored value leaves gender at whatever new SearchFilterInfo holds.
			if (sp.getInt("gender", 1) == 1){
				searchFilterInfo.gender = 2;
			}else if (sp.getInt("gender", 1) == 2){
				searchFilterInfo.gender = 1;
			}
			searchFilterInfo.orientation = 0;
			// The default age range spans 18 to 99 inclusive.
			searchFilterInfo.filter_min_age = 18;
			searchFilterInfo.filter_max_age = 99;
			// Only the stored country "234" is copied into the filter. Any other value, including
			// a missing one, gives country_id "0" named "Anywhere".
			if (sp.getString("country_id", "").equals("234")){
				searchFilterInfo.country_id = sp.getString("country_id", "");
				searchFilterInfo.country_name = sp.getString("country_name", "");
				searchFilterInfo.country_iso = sp.getString("country_iso", "");
			}else{
				searchFilterInfo.country_id = "0";
				searchFilterInfo.country_name = "Anywhere";
				searchFilterInfo.country_iso = "anywhere";
			}
			searchFilterInfo.state_id = "";
			searchFilterInfo.state_name = "";
			searchFilterInfo.city_id = "";
			searchFilterInfo.city_name = "";
			// Called for a new row here and again in the non-VIP branch below; the same method
			// serves both the first write and the rewrite.
			dbSearchFilter.insertSearchFilter(searchFilterInfo);
		}else{
			// A missing is_vip reads as 0, so an unknown status is treated as non-VIP and the city
			// is cleared.
			if (sp.getInt("is_vip", 0) == 0){//非VIP
				searchFilterInfo.city_id = "";
				searchFilterInfo.city_name = "";
				dbSearchFilter.insertSearchFilter(searchFilterInfo);
			}
		}
	}
	
	//每三个用户组成一行网格数据
	private void initData_video(){
		// Rebuilds the grid from scratch on every call, so rows never hold users left over from an
		// earlier list.
		userInfoVec_grid = new ArrayList<>();
		// The row count is the user count divided by three, rounded up. With 7 users, div gives
		// about 2.33 and ceil gives 3 rows. With 0 users it gives 0 rows.
		int length = (int) Math.ceil(DoubleUtils.div(userInfoVec.size(), 3d));//必须强转double类型，否则除法不能得到精确结果
		int sub = 0;
		for (int i=0;i<length;i++){
			UserInfo userInfo_1 = null;
			UserInfo userInfo_2 = null;
			UserInfo userInfo_3 = null;
			// Each slot is fetched on its own, and an index past the end throws and leaves that
			// slot null. With 7 users, row 2 gets index 6 in slot 1, while indexes 7 and 8 leave
			// slots 2 and 3 empty.
			try{
				userInfo_1 = userInfoVec.get(sub*3);
			}catch (Exception e){}
			try{
				userInfo_2 = userInfoVec.get(sub*3+1);
			}catch (Exception e){}
			try{
				userInfo_3 = userInfoVec.get(sub*3+2);
			}catch (Exception e){}
			UserInfo_Winked userInfo_winked = new UserInfo_Winked();
			userInfo_winked.userInfo_1 = userInfo_1;
			userInfo_winked.userInfo_2 = userInfo_2;
			userInfo_winked.userInfo_3 = userInfo_3;
			// Rows keep the order of userInfoVec, so the grid reads left to right, then top to
			// bottom.
			userInfoVec_grid.add(userInfo_winked);
			sub++;
		}
	}
	
	//每三个用户组成一行网格数据
	private void initData_verified(){
		// Same slicing as initData_video, applied to userInfoVec_verified. A list of 4 gives rows
		// [0,1,2] and [3,null,null].
		userInfoVec_grid_verified = new ArrayList<>();
		int length = (int) Math.ceil(DoubleUtils.div(userInfoVec_verified.size(), 3d));//必须强转double类型，否则除法不能得到精确结果
		int sub = 0;
		for (int i=0;i<length;i++) {
			UserInfo userInfo_1 = null;
			UserInfo userInfo_2 = null;
			UserInfo userInfo_3 = null;
			try {
				userInfo_1 = userInfoVec_verified.get(sub*3);
			} catch (Exception e) {
			}
			try {
				userInfo_2 = userInfoVec_verified.get(sub*3+1);
			} catch (Exception e) {
			}
			try {
				userInfo_3 = userInfoVec_verified.get(sub*3+2);
			} catch (Exception e) {
			}
			UserInfo_Winked userInfo_winked = new UserInfo_Winked();
			userInfo_winked.userInfo_1 = userInfo_1;
			userInfo_winked.userInfo_2 = userInfo_2;
			userInfo_winked.userInfo_3 = userInfo_3;
			userInfoVec_grid_verified.add(userInfo_winked);
			sub++;
		}
	}
	
	/**
	 * Styles the two headers for top_index, shows only that tab's container and sets the switch
	 * icon from the tab's own layout type. It then calls the tab's query method, which fetches
	 * only if the tab is empty.
	 */
	private void setView_top(){
		if (top_index == 1){
			layout_top_online.setBackgroundResource(R.drawable.bg_top_left_on);
			layout_top_verified.setBackgroundResource(R.drawable.bg_top_right_off);
			img_top_online.setImageResource(R.mipmap.nav_online_select);
			img_top_verified.setImageResource(R.mipmap.nav_verified_normal);
			layout_online_data.setVisibility(View.VISIBLE);
			layout_verified_data.setVisibility(View.GONE);
			if (type_online == 1){
				img_switch.setImageResource(R.mipmap.ic_top_nearby_1);
			}else if (type_online == 2){
				img_switch.setImageResource(R.mipmap.ic_top_nearby_2);
			}
			
			// An empty or null list asks for an automatic load with the loading dialog. A filled
			// list sets 2 so that switching tabs does not refetch.
			if (userInfoVec == null || userInfoVec.size() == 0){//视频列表是否无数据
				flashtype = 1;//自动刷新
			}else{
				flashtype = 2;//不刷新
			}
			// Also runs after each layout switch in onClick. Because flashtype is 2 whenever the
			// tab has data, that switch causes no request in that case.
			SearchUserList();
		}else if (top_index == 2){
			layout_top_online.setBackgroundResource(R.drawable.bg_top_left_off);
			layout_top_verified.setBackgroundResource(R.drawable.bg_top_right_on);
			img_top_online.setImageResource(R.mipmap.nav_online_normal);
			img_top_verified.setImageResource(R.mipmap.nav_verified_select);
			layout_online_data.setVisibility(View.GONE);
			layout_verified_data.setVisibility(View.VISIBLE);
			if (type_verified == 1){
				img_switch.setImageResource(R.mipmap.ic_top_nearby_1);
			}else if (type_verified == 2){
				img_switch.setImageResource(R.mipmap.ic_top_nearby_2);
			}
			
			if (userInfoVec_verified == null || userInfoVec_verified.size() == 0){//认证列表是否无数据
				flashtype_verified = 1;//自动刷新
			}else{
				flashtype_verified = 2;//不刷新
			}
			// Same rule for the verified tab: it is fetched only when userInfoVec_verified is
			// empty.
			QueryVerifiedUserList();
		}
	}

	/**
	 * Spins img_refresh with a linear interpolator so the rotation speed stays even. EndTurnRound
	 * in the online callbacks stops it.
	 */
	private void StartTurnRound(){
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);//定义动画 
		LinearInterpolator lin = new LinearInterpolator();//设置动画匀速运动
	    animation.setInterpolator(lin);
	    img_refresh.startAnimation(animation);//开始动画
	}
	
	private void EndTurnRound(){
		img_refresh.clearAnimation();//停止动画
	}
	
	/**
	 * Fetches the online list for page_spark. With flashtype 1 or 4 the result replaces the list,
	 * with 3 it is appended, and any other value sends no request.
	 */
	private void SearchUserList(){
		if(flashtype == 1 || flashtype == 4){
			if (flashtype == 1){
				// Only the automatic first load shows the dialog. Pull-to-refresh and the refresh
				// icon (flashtype 4) rely on their own spinners.
				if (dialog_loading_1 != null){
					dialog_loading_1.create().show();
				}
			}
			ApiClient.getApiService().QueryVideoChatList(token, page_spark, per_page_spark).enqueue(new BaseCallback<UserInfoList>() {
				protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
					if (dialog_loading_1 != null){
						dialog_loading_1.DialogStop();
					}
					// Clears the refresh-icon rotation on every refresh result, including loads
					// that did not start it.
					EndTurnRound();
					mIsRefreshing_spark = false;//刷新完毕
					mSwipeRefreshWidget_spark.setRefreshing(false);
					// With null data only the spinners and the touch guard are reset; the current
					// list and adapter stay as they were.
					if (data != null){
						// The server's list becomes the backing list itself, and later load-mores
						// append to this same object.
						userInfoVec = data.users;
						total_spark = data.total;
						if (userInfoVec != null && userInfoVec.size() > 0){
							layout_noinfo.setVisibility(View.GONE);
							mSwipeRefreshWidget_spark.setVisibility(View.VISIBLE);
							// The grid rows are rebuilt before the new adapter is set, because in
							// grid mode its item count reads userInfoVec_grid.
							initData_video();
							// A fresh adapter scrolls back to the top and resets whatever state
							// the base adapter keeps for its footer.
							userInfoSparkAdapter = new UserInfoSparkAdapter();
							listview_spark.setAdapter(userInfoSparkAdapter);
						}else {
							// An empty first page hides the list and shows the no-data layout. A
							// request failure below does the same.
							mSwipeRefreshWidget_spark.setVisibility(View.GONE);
							layout_noinfo.setVisibility(View.VISIBLE);
						}
					}
				}
				@Override
				protected void onFail(Call<Result<UserInfoList>> call, Throwable t, Response<Result<UserInfoList>> response) {
					if (dialog_loading_1 != null){
						dialog_loading_1.DialogStop();
					}
					EndTurnRound();
					mIsRefreshing_spark = false;//刷新完毕
					mSwipeRefreshWidget_spark.setRefreshing(false);
					mSwipeRefreshWidget_spark.setVisibility(View.GONE);
					layout_noinfo.setVisibility(View.VISIBLE);
				}
			});	
			
		}else if(flashtype == 3){
			// Load-more branch: it shows no dialog and does not touch the refresh icon, since a
			// footer load starts neither.
			ApiClient.getApiService().QueryVideoChatList(token, page_spark, per_page_spark).enqueue(new BaseCallback<UserInfoList>() {
				protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
					mIsRefreshing_spark = false;//加载完毕
					mSwipeRefreshWidget_spark.setRefreshing(false);
					if (data != null){
						List<UserInfo> userInfoVec_otherdata = data.users;
						// A non-empty page is appended and the list is told the load is complete.
						// An empty page calls completeAllLoad("") instead, which ends further
						// loading.
						if (userInfoVec_otherdata != null && userInfoVec_otherdata.size() != 0){
							listview_spark.completeLoad();
							for (int i=0;i<userInfoVec_otherdata.size();i++){
								userInfoVec.add(userInfoVec_otherdata.get(i));
							}
							// The grid is rebuilt over the whole, larger list, so a row left
							// partly filled by the last page gets filled in.
							initData_video();
							// Guarded because load-more notifies the existing adapter rather than
							// creating one.
							if (userInfoSparkAdapter != null){
								userInfoSparkAdapter.notifyDataSetChanged();
							}
						}else{
							listview_spark.completeAllLoad("");
						}
					}
				}
				protected void onFail(Call<Result<UserInfoList>> call, Throwable t, Response<Result<UserInfoList>> response) {
					mIsRefreshing_spark = false;//加载完毕
					mSwipeRefreshWidget_spark.setRefreshing(false);
					// The page was not loaded, so the next load-more asks for it again.
					page_spark = page_spark - 1;
					listview_spark.completeLoad();
				}
			});
		}
	}
	
	/**
	 * Fetches the verified list for page_verified, following the same flashtype rules as
	 * SearchUserList. It differs only in not touching the refresh icon, which belongs to the
	 * online tab.
	 */
	private void QueryVerifiedUserList(){
		if(flashtype_verified == 1 || flashtype_verified == 4){
			if (flashtype_verified == 1){
				if (dialog_loading_1 != null){
					dialog_loading_1.create().show();
				}
			}
			ApiClient.getApiService().QueryVerifiedUserList(token, page_verified, per_page_verified).enqueue(new BaseCallback<UserInfoList>() {
				protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
					if (dialog_loading_1 != null){
						dialog_loading_1.DialogStop();
					}
					mIsRefreshing_verified = false;//刷新完毕
					mSwipeRefreshWidget_verified.setRefreshing(false);
					if (data != null){
						// Replaces the verified list with the server's list. total_verified is
						// then used by the footer to decide whether more pages remain.
						userInfoVec_verified = data.users;
						total_verified = data.total;
						if (userInfoVec_verified != null && userInfoVec_verified.size() > 0){
							layout_noinfo_verified.setVisibility(View.GONE);
							mSwipeRefreshWidget_verified.setVisibility(View.VISIBLE);
							// The rows are rebuilt before setting the adapter, because its grid
							// count reads userInfoVec_grid_verified.
							initData_verified();
							userInfoVerifiedAdapter = new UserInfoVerifiedAdapter();
							listview_verified.setAdapter(userInfoVerifiedAdapter);
						}else {
							mSwipeRefreshWidget_verified.setVisibility(View.GONE);
							layout_noinfo_verified.setVisibility(View.VISIBLE);
						}
					}
				}
				@Override
				protected void onFail(Call<Result<UserInfoList>> call, Throwable t, Response<Result<UserInfoList>> response) {
					if (dialog_loading_1 != null){
						dialog_loading_1.DialogStop();
					}
					mIsRefreshing_verified = false;//刷新完毕
					mSwipeRefreshWidget_verified.setRefreshing(false);
					mSwipeRefreshWidget_verified.setVisibility(View.GONE);
					layout_noinfo_verified.setVisibility(View.VISIBLE);
				}
			});	
			
		}else if(flashtype_verified == 3){
			// Load-more branch for the verified tab. The page was already raised by onUpLoad
			// before this request.
			ApiClient.getApiService().QueryVerifiedUserList(token, page_verified, per_page_verified).enqueue(new BaseCallback<UserInfoList>() {
				protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
					mIsRefreshing_verified = false;//加载完毕
					mSwipeRefreshWidget_verified.setRefreshing(false);
					if (data != null){
						List<UserInfo> userInfoVec_otherdata = data.users;
						// Same rule as the online tab: a non-empty page is appended and loading
						// completes, while an empty page ends all loading.
						if (userInfoVec_otherdata != null && userInfoVec_otherdata.size() != 0){
							listview_verified.completeLoad();
							for (int i=0;i<userInfoVec_otherdata.size();i++){
								userInfoVec_verified.add(userInfoVec_otherdata.get(i));
							}
							initData_verified();
							if (userInfoVerifiedAdapter != null){
								userInfoVerifiedAdapter.notifyDataSetChanged();
							}
						}else{
							listview_verified.completeAllLoad("");
						}
					}
				}
				protected void onFail(Call<Result<UserInfoList>> call, Throwable t, Response<Result<UserInfoList>> response) {
					mIsRefreshing_verified = false;//加载完毕
					mSwipeRefreshWidget_verified.setRefreshing(false);
					// The page was not loaded, so stepping back makes the next load-more ask for
					// it again.
					page_verified = page_verified - 1;
					listview_verified.completeLoad();
				}
			});
		}
	}
	
	/**
	 * Sends a like for user_id. On success it shows a toast, broadcasts "refreshlikelist" with the
	 * id and "refreshuserinfo_1", and marks that user as liked in the online list.
	 */
	private void LikeUser(final int user_id){
		ApiClient.getApiService().likeUser(token, user_id).enqueue(new BaseCallback<LikeInfo>() {
			protected void onSuccess(Call<Result<LikeInfo>> call, LikeInfo data) {
				Toast.makeText(mContext,getResources().getString(R.string.acp_wink_success), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setAction("com.velberel.dating.refreshlikelist");
				intent.putExtra("user_id", user_id);
				mContext.sendBroadcast(intent);
				// A second, separate broadcast with no extras. Its receivers are outside this
				// fragment.
				intent = new Intent("com.velberel.dating.refreshuserinfo_1");
				mContext.sendBroadcast(intent);
				// Stops at the first user with a matching id. If the id is not in the list,
				// nothing changes, but the adapter is still notified.
				if (userInfoVec != null && userInfoVec.size() > 0){
					for (int i=0;i<userInfoVec.size();i++){
						UserInfo userInfo = userInfoVec.get(i);
						if (userInfo.user_id == user_id){
							userInfo.is_liked = 1;
							break;
						}
					}
				}
				if (userInfoSparkAdapter != null){
					userInfoSparkAdapter.notifyDataSetChanged();
				}
			}
			protected void onFail(Call<Result<LikeInfo>> call, Throwable t, Response<Result<LikeInfo>> response) {
				// Leaves failure handling entirely to BaseCallback's default.
				super.onFail(call, t, response);
			}
		});
	}
	
	/** 通过WebSocket发起视频聊天 **/
    private void BeginVideoChat(int user_id) {
        // Asks the server over the WebSocket to open a video chat with user_id. Any exception
        // while building or sending is shown as a network error.
        try {
            WsSendInfo wsSendInfo = new WsSendInfo();
            wsSendInfo.type = "begin_video";
            wsSendInfo.to_id = String.valueOf(user_id);
            WsManagerNew.getInstance().mSocketClient.send(wsSendInfo.createSendInfo());
        } catch (Exception e) {
            Toast.makeText(mContext, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void onClick(View v) {
		// Dispatches by identity against the stored views. A view that matches none of them is
		// ignored.
		if (v == img_verified){
			Intent intent = new Intent(mContext,ActivityVerify.class);
			startActivity(intent);
		}else if (v == img_refresh){
			// The rotation started here is stopped by EndTurnRound in either refresh callback of
			// SearchUserList.
			StartTurnRound();
			// Reloads the online tab from page 1 with no loading dialog.
			// mIsRefreshing_spark is not set, so the list still takes touches meanwhile.
			flashtype = 4;
			page_spark = 1;
			SearchUserList();
		}else if (v == img_switch){
			if (top_index == 1){
				if (type_online == 1){//切换到list视图
					type_online = 2;
					setView_top();
					// The list layout reads userInfoVec directly, so no rows need rebuilding
					// before the new adapter is set.
					userInfoSparkAdapter = new UserInfoSparkAdapter();
					listview_spark.setAdapter(userInfoSparkAdapter);
				}else if (type_online == 2){//切换到grid视图
					type_online = 1;
					setView_top();
					// The grid layout reads row objects, so they are rebuilt before the adapter is
					// set to keep its count in step with the list.
					initData_video();
					userInfoSparkAdapter = new UserInfoSparkAdapter();
					listview_spark.setAdapter(userInfoSparkAdapter);
				}
			}else if (top_index == 2){
				if (type_verified == 1){//切换到list视图
					type_verified = 2;
					setView_top();
					userInfoVerifiedAdapter = new UserInfoVerifiedAdapter();
					listview_verified.setAdapter(userInfoVerifiedAdapter);
				}else if (type_verified == 2){//切换到grid视图
					type_verified = 1;
					setView_top();
					initData_verified();
					userInfoVerifiedAdapter = new UserInfoVerifiedAdapter();
					listview_verified.setAdapter(userInfoVerifiedAdapter);
				}
			}
		}else if (v == layout_top_online){
			// Re-selecting the current tab does nothing, so it neither restyles nor reloads.
			if (top_index != 1){
				top_index = 1;
				setView_top();
			}
		}else if (v == layout_top_verified){
			if (top_index != 2){
				top_index = 2;
				setView_top();
			}
		}
	}
	
	/**
	 * Load-more callback from SwipeRecyclerView. It blocks touches on the current tab, marks the
	 * request as append (3), moves to the next page and queries that tab.
	 */
	@Override
	public void onUpLoad() {//上拉加载
		if(top_index == 1){
			mIsRefreshing_spark = true;
			flashtype = 3;
			page_spark = page_spark + 1;
			SearchUserList();
		}else if(top_index == 2){
			mIsRefreshing_verified = true;
			flashtype_verified = 3;
			page_verified = page_verified + 1;
			QueryVerifiedUserList();
		}
	}

	/**
	 * Pull-to-refresh callback. It blocks touches, marks the request as a silent replace (4),
	 * restarts from page 1 and queries the current tab.
	 */
	@Override
	public void onRefresh() {//刷新
		if(top_index == 1){
			mIsRefreshing_spark = true;
			flashtype = 4;
			page_spark = 1;
			SearchUserList();
		}else if(top_index == 2){
			mIsRefreshing_verified = true;
			flashtype_verified = 4;
			page_verified = 1;
			QueryVerifiedUserList();
		}
	}
	
	/**
	 * Builds one ViewPager page per photo of model, each sized width by height and opening the
	 * user's home page on tap. A user with no photos gives an empty list, so the pager shows
	 * nothing and its counter is hidden.
	 */
	private List<View> GetListView(final UserInfo model, int width, int height){
		List<View> mListViews = new ArrayList<View>();
		if (model.photos != null && model.photos.size() > 0){
			LayoutInflater inflater_1 = LayoutInflater.from(mContext);
	        // One LayoutParams instance is shared by every image in this call, so they all get the
	        // same size.
	        LinearLayout.LayoutParams param_imgview = new LinearLayout.LayoutParams(width, height);
			for (int i=0;i<model.photos.size();i++){
				final PhotoInfo photoInfoModel = model.photos.get(i);
				// Inflated without a parent; the ViewPager adapter adds it to the pager later.
				View view = inflater_1.inflate(R.layout.item_nearby_spark_sub, null);
				ImageView imageView = view.findViewById(R.id.imageView);
				imageView.setLayoutParams(param_imgview);
				// An empty URL starts no load at all, so the image shows whatever the item layout
				// defines.
				if (!TextUtils.isEmpty(photoInfoModel.url)){
					try {
						// With DiskCacheStrategy.NONE nothing is written to Glide's disk cache, so
						// each bind fetches the photo again, or takes it from memory.
						RequestOptions options_1 = new RequestOptions()
								.diskCacheStrategy(DiskCacheStrategy.NONE)
								.placeholder(R.mipmap.head_default);
						// Any exception thrown while starting the load is swallowed, leaving that
						// page without the photo.
						Glide.with(mContext)
								.load(photoInfoModel.url)
								.apply(options_1)
								.into(imageView);
					} catch (Exception e) {}
				}
				imageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,ActivityUserHomePage.class);
						intent.putExtra("user_id", model.user_id);
						startActivity(intent);
					}
				});
				mListViews.add(view);
			}
		}
		return mListViews;
	}

	/**
	 * Always builds exactly one page, showing verified_photo. As a result, the page counter of a
	 * verified list item is always hidden.
	 */
	private List<View> GetListView_Verified(final UserInfo model, int width, int height){
		List<View> mListViews = new ArrayList<View>();
		LayoutInflater inflater_1 = LayoutInflater.from(mContext);
		LinearLayout.LayoutParams param_imgview = new LinearLayout.LayoutParams(width, height);
		View view = inflater_1.inflate(R.layout.item_nearby_spark_sub, null);
		ImageView imageView = view.findViewById(R.id.imageView);
		imageView.setLayoutParams(param_imgview);
		RequestOptions options_1 = new RequestOptions()
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.placeholder(R.mipmap.head_default);
		// Unlike GetListView, this call has no empty-URL check or try block: verified_photo is
		// passed to Glide as it is.
		Glide.with(mContext)
				.load(model.verified_photo)
				.apply(options_1)
				.into(imageView);
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,ActivityUserHomePage.class);
				intent.putExtra("user_id", model.user_id);
				startActivity(intent);
			}
		});
		mListViews.add(view);
		return mListViews;
	}
	
	/**
	 * Adapter for the online tab. It draws either userInfoVec (list, type_online 2) or
	 * userInfoVec_grid (grid, type_online 1) and adds a footer or an empty item at the end,
	 * according to SwipeRecyclerViewAdapter's isFullScreen flag.
	 */
	public class UserInfoSparkAdapter extends SwipeRecyclerViewAdapter {

        private static final int TYPE_NULL = -1;
        private static final int TYPE_FOOTER = 1;//底线
        protected static final int TYPE_ITEM_1 = 10;//中部
		protected static final int TYPE_ITEM_2 = 11;//中部

        /**
         * Sizes are fixed when the adapter is created. For example, if ScreenWidth is 1080 and
         * dip2px gives 72 for 24 dp, list photos are 1008 wide and (int)(1008*0.91) = 917 high.
         */
        private int tempWidth = ScreenWidth - MarketUtils.dip2px(mContext, 24);
        private int tempHeight = (int) (tempWidth * 0.91);
		/**
		 * A grid cell is a third of the width left after 48 dp. If dip2px gives 144 on a 1080-px
		 * screen, a cell is 312 wide and (int)(312*1.36) = 424 high.
		 */
		private int tempWidth_grid = (int) (DoubleUtils.div(ScreenWidth - MarketUtils.dip2px(mContext, 48), 3d));
		private int tempHeight_grid = (int) (tempWidth_grid * 1.36);

		/**
		 * Reports rows in grid mode and users in list mode. Any other type value gives 0 items.
		 */
		@Override
        public int GetItemCount() {
        	if (type_online == 1){
        		return userInfoVec_grid.size();
        	}else if (type_online == 2){
        		return userInfoVec.size();
        	}else{
        		return 0;
        	}
        }
		
		/**
		 * Uses getItemCount from SwipeRecyclerViewAdapter, so the last position is compared
		 * against the count that class reports. Whether the last item is an empty holder or a
		 * spinning footer depends on the base class's isFullScreen.
		 */
		@Override
		public int getItemViewType(int position) {
			if(!isFullScreen && position + 1  == getItemCount()){//非满屏并且是最后一位
				return TYPE_NULL;
			}else if(isFullScreen && position + 1 == getItemCount()){
				return TYPE_FOOTER;//满屏并且是最后一位
			}else if(type_online == 1){
				return TYPE_ITEM_1;
			}else{
				return TYPE_ITEM_2;
			}
		}

		/**
		 * Inflates each layout without a parent and then gives it MATCH_PARENT width, since a null
		 * root drops the layout's own root parameters.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			View itemView;
			if(viewType == TYPE_FOOTER){
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				itemView.setLayoutParams(layoutParams);
				// The footer holder is stored in the base class's footerHolder field, where that
				// class can reach it.
				footerHolder = new FooterViewHolder(itemView);
				return footerHolder;
			}else if(viewType == TYPE_NULL){
				// A bare TextView fills the last slot when the list does not fill the screen, so
				// no footer is shown.
				itemView = new TextView(parent.getContext());
				return new NullViewHolder(itemView);
			}else if(viewType == TYPE_ITEM_2){
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby_spark, null);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				itemView.setLayoutParams(layoutParams);
				return new ItemViewHolder(itemView);
			}else if(viewType == TYPE_ITEM_1){
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby_grid, null);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				itemView.setLayoutParams(layoutParams);
				return new ItemViewHolder_grid(itemView);
			}
			// Returns null for any view type other than the four above.
			return null;
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
				// Once the loaded count reaches the server total, the footer spinner is hidden.
				// Below the total, it rotates only while visible and while loading is not marked
				// complete.
				if (userInfoVec.size() >= total_spark) {
					footerViewHolder.footerRiv.setVisibility(View.GONE);
				} else {
					if (footerViewHolder.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
						footerViewHolder.footerRiv.startRotate();
					}
				}
			}else if (holder instanceof ItemViewHolder){
				// In list mode the position indexes userInfoVec directly, so this branch relies on
				// type_online being 2.
				final UserInfo FinalModel = userInfoVec.get(position);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempWidth, tempHeight);
				ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
				// The pager gets the same size passed to GetListView, so the pages and their
				// container match.
				itemViewHolder.viewpager.setLayoutParams(params);

				// The pager pages and their adapter are built again on every bind, so a recycled
				// holder never shows the photos of its previous user.
				final List<View> listview = GetListView(FinalModel,tempWidth,tempHeight);
				MyViewPagerAdapter mypagerAdapater = new MyViewPagerAdapter(listview);
				itemViewHolder.viewpager.setAdapter(mypagerAdapater);
				// The counter starts at page 0. With 3 photos it reads "1/3" until the user
				// swipes.
				setView_poing(itemViewHolder.tv_more_pic,listview.size(),0);
				// setOnPageChangeListener replaces the listener left by an earlier bind, so the
				// counter tracks only this user's pages.
				itemViewHolder.viewpager.setOnPageChangeListener(new OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						setView_poing(((ItemViewHolder) holder).tv_more_pic,listview.size(),position);
					}
				});

				// Only users with api_version 3 or higher get the video button.
				if (FinalModel.api_version >= 3){
					itemViewHolder.img_message.setVisibility(View.VISIBLE);
				}else{
					itemViewHolder.img_message.setVisibility(View.GONE);
				}
				// The VIP flag picks both the badge and the button icon, so the icon is set even
				// while the button is hidden.
				if (FinalModel.is_vip == 1){
					itemViewHolder.img_vip.setVisibility(View.VISIBLE);
					itemViewHolder.img_message.setImageResource(R.mipmap.online_video_vip);
				}else{
					itemViewHolder.img_vip.setVisibility(View.GONE);
					itemViewHolder.img_message.setImageResource(R.mipmap.online_video);
				}
				// The "more pictures" box follows the server's photo_num, not the size of the
				// photos list used for the pager.
				if (FinalModel.photo_num > 1){
					itemViewHolder.layout_more_pic.setVisibility(View.VISIBLE);
				}else{
					itemViewHolder.layout_more_pic.setVisibility(View.GONE);
				}

				if (FinalModel.is_online == 1){
					itemViewHolder.img_online.setVisibility(View.VISIBLE);
				}else{
					itemViewHolder.img_online.setVisibility(View.GONE);
				}

				if(FinalModel.gender == 1){
					itemViewHolder.layout_info.setBackgroundResource(R.drawable.bg_nearby_male);					
					itemViewHolder.img_sex.setImageResource(R.mipmap.ic_nearby_male);
				}else if(FinalModel.gender == 2){
					itemViewHolder.layout_info.setBackgroundResource(R.drawable.bg_nearby_female);
					itemViewHolder.img_sex.setImageResource(R.mipmap.ic_nearby_female);		
				}
				itemViewHolder.tv_age.setText(MarketUtils.GetUserAgeByBirthday(FinalModel.birth));
				itemViewHolder.tv_name.setText(FinalModel.nickname);
				if (FinalModel.verified == 1){
					itemViewHolder.img_verified.setVisibility(View.VISIBLE);
				}else{
					itemViewHolder.img_verified.setVisibility(View.GONE);
				}
				
				// Joins the city name, the state name and the country ISO code, skipping null
				// parts. With all three set it gives "C, S, XX"; with only a city it gives "C, "
				// and keeps the separator.
				String userLocation_all = "";
				if (FinalModel.city != null){
					userLocation_all = userLocation_all + FinalModel.city.name + ", ";
				}
				if (FinalModel.state != null){
					userLocation_all = userLocation_all + FinalModel.state.name + ", ";
				}
				if (FinalModel.country != null){
					userLocation_all = userLocation_all +  FinalModel.country.iso;
				}
				itemViewHolder.tv_location.setText(userLocation_all);

				// Asks for confirmation with the per-minute price before a video chat is started.
				itemViewHolder.img_message.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
						// points is taken from the user shown in this row, as captured when the
						// row was bound.
						builder.setMessage("Online chat costs " + FinalModel.points + " points per minute.");
						builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A chat is started only when no video chat id is currently held
								// and ClickUtils.isFastClick() returns true. The dialog closes in
								// every case.
								if (TextUtils.isEmpty(AchatApplication.getInstance().getVideoChatId())) {
									if (ClickUtils.isFastClick()) {
										BeginVideoChat(FinalModel.user_id);
									}
								}
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				});
			}else if (holder instanceof ItemViewHolder_grid){
				// Each grid row binds three cells the same way. An empty slot's cell is made
				// INVISIBLE rather than GONE, so it keeps its width and a partly filled last row
				// stays aligned with the others.
				UserInfo_Winked userInfo_winked_model = userInfoVec_grid.get(position);
				//第一列
				if (userInfo_winked_model.userInfo_1 != null){
					((ItemViewHolder_grid) holder).layout_user_1.setVisibility(View.VISIBLE);
					final UserInfo FinalModel_1 = userInfo_winked_model.userInfo_1;
					// One LayoutParams sizes both the photo frame and the VIP overlay, so the
					// overlay covers exactly the cell.
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(tempWidth_grid, tempHeight_grid);
					((ItemViewHolder_grid) holder).layout_item_1.setLayoutParams(param);
					((ItemViewHolder_grid) holder).layout_vip_1.setLayoutParams(param);
					// An empty photo_url loads default_pic directly. A real URL loads with rounded
					// corners and no disk cache, showing default_pic until it arrives.
					if(!TextUtils.isEmpty(FinalModel_1.photo_url)){
						RequestOptions options_1 = new RequestOptions()
							    .diskCacheStrategy(DiskCacheStrategy.NONE)
							    .transform(new GlideRoundTransform(6))
							    .placeholder(R.mipmap.default_pic);
						Glide.with(mContext)
				                .load(FinalModel_1.photo_url)
			                    .apply(options_1)
				                .into(((ItemViewHolder_grid) holder).img_head_1);
					}else{
						Glide.with(mContext).load(R.mipmap.default_pic).into(((ItemViewHolder_grid) holder).img_head_1);
					}
					((ItemViewHolder_grid) holder).img_head_1.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext,ActivityUserHomePage.class);
							intent.putExtra("user_id", FinalModel_1.user_id);
							startActivity(intent);
						}
					});

					if (FinalModel_1.is_online == 1){
						((ItemViewHolder_grid) holder).img_online_1.setVisibility(View.VISIBLE);
					}else{
						((ItemViewHolder_grid) holder).img_online_1.setVisibility(View.GONE);
					}
					// is_vip 0 hides the VIP overlay and uses the plain video icon; any other
					// value shows the overlay and the VIP icon.
					if (FinalModel_1.is_vip == 0){
						((ItemViewHolder_grid) holder).layout_vip_1.setVisibility(View.GONE);
						((ItemViewHolder_grid) holder).img_message_1.setImageResource(R.mipmap.main_gridview_video_1);
					}else{
						((ItemViewHolder_grid) holder).layout_vip_1.setVisibility(View.VISIBLE);
						((ItemViewHolder_grid) holder).img_message_1.setImageResource(R.mipmap.main_gridview_video_2);
					}

					if (FinalModel_1.gender == 1){
						((ItemViewHolder_grid) holder).layout_info_1.setBackgroundResource(R.drawable.bg_nearby_male);
						((ItemViewHolder_grid) holder).img_sex_1.setImageResource(R.mipmap.ic_nearby_male);
					}else if(FinalModel_1.gender == 2){
						((ItemViewHolder_grid) holder).layout_info_1.setBackgroundResource(R.drawable.bg_nearby_female);
						((ItemViewHolder_grid) holder).img_sex_1.setImageResource(R.mipmap.ic_nearby_female);
					}
					((ItemViewHolder_grid) holder).tv_age_1.setText(MarketUtils.GetUserAgeByBirthday(FinalModel_1.birth));
					((ItemViewHolder_grid) holder).tv_name_1.setText(FinalModel_1.nickname);

					((ItemViewHolder_grid) holder).img_message_1.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
							builder.setMessage("Online chat costs " + FinalModel_1.points + " points per minute.");
							builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (TextUtils.isEmpty(AchatApplication.getInstance().getVideoChatId())) {
										if (ClickUtils.isFastClick()) {
											BeginVideoChat(FinalModel_1.user_id);
										}
									}
									dialog.dismiss();
								}
							});
							builder.create().show();
						}
					});
				}else{
					((ItemViewHolder_grid) holder).layout_user_1.setVisibility(View.INVISIBLE);
				}

				//第二列
				if (userInfo_winked_model.userInfo_2 != null){
					((ItemViewHolder_grid) holder).layout_user_2.setVisibility(View.VISIBLE);
					// Same binding as the first cell, with the user from the row's middle slot.
					final UserInfo FinalModel_2 = userInfo_winked_model.userInfo_2;
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(tempWidth_grid, tempHeight_grid);
					((ItemViewHolder_grid) holder).layout_item_2.setLayoutParams(param);
					((ItemViewHolder_grid) holder).layout_vip_2.setLayoutParams(param);
					if(!TextUtils.isEmpty(FinalModel_2.photo_url)){
						RequestOptions options_1 = new RequestOptions()
							    .diskCacheStrategy(DiskCacheStrategy.NONE)
							    .transform(new GlideRoundTransform(6))
							    .placeholder(R.mipmap.default_pic);
						Glide.with(mContext)
				                .load(FinalModel_2.photo_url)
			                    .apply(options_1)
				                .into(((ItemViewHolder_grid) holder).img_head_2);
					}else{
						Glide.with(mContext).load(R.mipmap.default_pic).into(((ItemViewHolder_grid) holder).img_head_2);
					}
					((ItemViewHolder_grid) holder).img_head_2.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext,ActivityUserHomePage.class);
							intent.putExtra("user_id", FinalModel_2.user_id);
							startActivity(intent);
						}
					});

					if (FinalModel_2.is_online == 1){
						((ItemViewHolder_grid) holder).img_online_2.setVisibility(View.VISIBLE);
					}else{
						((ItemViewHolder_grid) holder).img_online_2.setVisibility(View.GONE);
					}
					if (FinalModel_2.is_vip == 0){
						((ItemViewHolder_grid) holder).layout_vip_2.setVisibility(View.GONE);
						((ItemViewHolder_grid) holder).img_message_2.setImageResource(R.mipmap.main_gridview_video_1);
					}else{
						((ItemViewHolder_grid) holder).layout_vip_2.setVisibility(View.VISIBLE);
						((ItemViewHolder_grid) holder).img_message_2.setImageResource(R.mipmap.main_gridview_video_2);
					}

					if (FinalModel_2.gender == 1){
						((ItemViewHolder_grid) holder).layout_info_2.setBackgroundResource(R.drawable.bg_nearby_male);
						((ItemViewHolder_grid) holder).img_sex_2.setImageResource(R.mipmap.ic_nearby_male);
					}else if(FinalModel_2.gender == 2){
						((ItemViewHolder_grid) holder).layout_info_2.setBackgroundResource(R.drawable.bg_nearby_female);
						((ItemViewHolder_grid) holder).img_sex_2.setImageResource(R.mipmap.ic_nearby_female);
					}
					((ItemViewHolder_grid) holder).tv_age_2.setText(MarketUtils.GetUserAgeByBirthday(FinalModel_2.birth));
					((ItemViewHolder_grid) holder).tv_name_2.setText(FinalModel_2.nickname);

					((ItemViewHolder_grid) holder).img_message_2.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
							builder.setMessage("Online chat costs " + FinalModel_2.points + " points per minute.");
							builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (TextUtils.isEmpty(AchatApplication.getInstance().getVideoChatId())) {
										if (ClickUtils.isFastClick()) {
											BeginVideoChat(FinalModel_2.user_id);
										}
									}
									dialog.dismiss();
								}
							});
							builder.create().show();
						}
					});
				}else{
					((ItemViewHolder_grid) holder).layout_user_2.setVisibility(View.INVISIBLE);
				}

				//第三列
				if (userInfo_winked_model.userInfo_3 != null){
					((ItemViewHolder_grid) holder).layout_user_3.setVisibility(View.VISIBLE);
					// Same binding as the first cell, with the user from the row's last slot.
					final UserInfo FinalModel_3 = userInfo_winked_model.userInfo_3;
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(tempWidth_grid, tempHeight_grid);
					((ItemViewHolder_grid) holder).layout_item_3.setLayoutParams(param);
					((ItemViewHolder_grid) holder).layout_vip_3.setLayoutParams(param);
					if(!TextUtils.isEmpty(FinalModel_3.photo_url)){
						RequestOptions options_1 = new RequestOptions()
							    .diskCacheStrategy(DiskCacheStrategy.NONE)
							    .transform(new GlideRoundTransform(6))
							    .placeholder(R.mipmap.default_pic);
						Glide.with(mContext)
				                .load(FinalModel_3.photo_url)
			                    .apply(options_1)
				                .into(((ItemViewHolder_grid) holder).img_head_3);
					}else{
						Glide.with(mContext).load(R.mipmap.default_pic).into(((ItemViewHolder_grid) holder).img_head_3);
					}
					((ItemViewHolder_grid) holder).img_head_3.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext,ActivityUserHomePage.class);
							intent.putExtra("user_id", FinalModel_3.user_id);
							startActivity(intent);
						}
					});
					
					if (FinalModel_3.is_online == 1){
						((ItemViewHolder_grid) holder).img_online_3.setVisibility(View.VISIBLE);
					}else{
						((ItemViewHolder_grid) holder).img_online_3.setVisibility(View.GONE);
					}
					if (FinalModel_3.is_vip == 0){
						((ItemViewHolder_grid) holder).layout_vip_3.setVisibility(View.GONE);
						((ItemViewHolder_grid) holder).img_message_3.setImageResource(R.mipmap.main_gridview_video_1);
					}else{
						((ItemViewHolder_grid) holder).layout_vip_3.setVisibility(View.VISIBLE);
						((ItemViewHolder_grid) holder).img_message_3.setImageResource(R.mipmap.main_gridview_video_2);
					}
					
					if (FinalModel_3.gender == 1){
						((ItemViewHolder_grid) holder).layout_info_3.setBackgroundResource(R.drawable.bg_nearby_male);
						((ItemViewHolder_grid) holder).img_sex_3.setImageResource(R.mipmap.ic_nearby_male);
					}else if(FinalModel_3.gender == 2){
						((ItemViewHolder_grid) holder).layout_info_3.setBackgroundResource(R.drawable.bg_nearby_female);
						((ItemViewHolder_grid) holder).img_sex_3.setImageResource(R.mipmap.ic_nearby_female);
					}
					((ItemViewHolder_grid) holder).tv_age_3.setText(MarketUtils.GetUserAgeByBirthday(FinalModel_3.birth));
					((ItemViewHolder_grid) holder).tv_name_3.setText(FinalModel_3.nickname);

					((ItemViewHolder_grid) holder).img_message_3.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
							builder.setMessage("Online chat costs " + FinalModel_3.points + " points per minute.");
							builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (TextUtils.isEmpty(AchatApplication.getInstance().getVideoChatId())) {
										if (ClickUtils.isFastClick()) {
											BeginVideoChat(FinalModel_3.user_id);
										}
									}
									dialog.dismiss();
								}
							});
							builder.create().show();
						}
					});
				}else{
					((ItemViewHolder_grid) holder).layout_user_3.setVisibility(View.INVISIBLE);
				}
			}
		}

		/**
		 * Holds the list-mode views. Its ids come from item_nearby_spark, which this adapter and
		 * the verified adapter both inflate.
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public RelativeLayout layout_pic;
			public MyViewPager viewpager;
			public LinearLayout layout_more_pic;
			public TextView tv_more_pic;
			public ImageView img_vip;
			public LinearLayout layout_info;
			public ImageView img_sex;
			public TextView tv_age;
			public TextView tv_name;
			public ImageView img_message;
			public TextView tv_location;
			public ImageView img_verified;
			public ImageView img_online;

			public ItemViewHolder(View view) {
				super(view);
				layout_pic = view.findViewById(R.id.layout_pic);
				viewpager = view.findViewById(R.id.viewpager);
				layout_more_pic = view.findViewById(R.id.layout_more_pic);
				tv_more_pic = view.findViewById(R.id.tv_more_pic);
				img_vip = view.findViewById(R.id.img_vip);
				layout_info = view.findViewById(R.id.layout_info);
				img_sex = view.findViewById(R.id.img_sex);
				tv_age = view.findViewById(R.id.tv_age);
				tv_name = view.findViewById(R.id.tv_name);
				img_message = view.findViewById(R.id.img_message);
				tv_location = view.findViewById(R.id.tv_location);
				img_verified = view.findViewById(R.id.img_verified);
				img_online = view.findViewById(R.id.img_online);
			}
		}

        /**
         * Each column's views are looked up inside that column's container. The three containers
         * reuse the same child ids, so a lookup on the whole row would find only the first match.
         */
        public class ItemViewHolder_grid extends RecyclerView.ViewHolder {
			//第一列
            public View layout_user_1;
			public RelativeLayout layout_item_1;
            public RelativeLayout layout_vip_1;
            public ImageView img_head_1;
			public LinearLayout layout_info_1;
			public ImageView img_sex_1;
			public TextView tv_age_1;
			public TextView tv_name_1;
			public ImageView img_message_1;
			public ImageView img_online_1;
			//第二列
			public View layout_user_2;
			public RelativeLayout layout_item_2;
			public RelativeLayout layout_vip_2;
			public ImageView img_head_2;
			public LinearLayout layout_info_2;
			public ImageView img_sex_2;
			public TextView tv_age_2;
			public TextView tv_name_2;
			public ImageView img_message_2;
			public ImageView img_online_2;
			//第三列
			public View layout_user_3;
			public RelativeLayout layout_item_3;
			public RelativeLayout layout_vip_3;
			public ImageView img_head_3;
			public LinearLayout layout_info_3;
			public ImageView img_sex_3;
			public TextView tv_age_3;
			public TextView tv_name_3;
			public ImageView img_message_3;
			public ImageView img_online_3;
			
            public ItemViewHolder_grid(View view) {
                super(view);
				layout_user_1 = view.findViewById(R.id.layout_user_1);
				layout_item_1 = layout_user_1.findViewById(R.id.layout_item);
				layout_vip_1 = layout_user_1.findViewById(R.id.layout_vip);
				img_head_1 = layout_user_1.findViewById(R.id.img_head);
				layout_info_1 = layout_user_1.findViewById(R.id.layout_info);
				img_sex_1 = layout_user_1.findViewById(R.id.img_sex);
				tv_age_1 = layout_user_1.findViewById(R.id.tv_age);
				tv_name_1 = layout_user_1.findViewById(R.id.tv_name);
				img_message_1 = layout_user_1.findViewById(R.id.img_message);
				img_online_1 = layout_user_1.findViewById(R.id.img_online);
				
				layout_user_2 = view.findViewById(R.id.layout_user_2);
				layout_item_2 = layout_user_2.findViewById(R.id.layout_item);
				layout_vip_2 = layout_user_2.findViewById(R.id.layout_vip);
				img_head_2 = layout_user_2.findViewById(R.id.img_head);
				layout_info_2 = layout_user_2.findViewById(R.id.layout_info);
				img_sex_2 = layout_user_2.findViewById(R.id.img_sex);
				tv_age_2 = layout_user_2.findViewById(R.id.tv_age);
				tv_name_2 = layout_user_2.findViewById(R.id.tv_name);
				img_message_2 = layout_user_2.findViewById(R.id.img_message);
				img_online_2 = layout_user_2.findViewById(R.id.img_online);
				
				layout_user_3 = view.findViewById(R.id.layout_user_3);
				layout_item_3 = layout_user_3.findViewById(R.id.layout_item);
				layout_vip_3 = layout_user_3.findViewById(R.id.layout_vip);
				img_head_3 = layout_user_3.findViewById(R.id.img_head);
				layout_info_3 = layout_user_3.findViewById(R.id.layout_info);
				img_sex_3 = layout_user_3.findViewById(R.id.img_sex);
				tv_age_3 = layout_user_3.findViewById(R.id.tv_age);
				tv_name_3 = layout_user_3.findViewById(R.id.tv_name);
				img_message_3 = layout_user_3.findViewById(R.id.img_message);
				img_online_3 = layout_user_3.findViewById(R.id.img_online);
            }
        }
		/**
		 * Shows "current/total" only for more than one page. Java adds the numbers before joining
		 * the text, so position 0 of 4 gives 0+1 = 1 and then "1/4".
		 */
		private void setView_poing(TextView textView, int total_count, int now_position){
			if (total_count > 1){
				textView.setVisibility(View.VISIBLE);
				textView.setText(now_position + 1 + "/" + total_count);
			}else{
				textView.setVisibility(View.GONE);
			}
		}
    }
	
	/**
	 * Adapter for the verified tab. It is laid out like UserInfoSparkAdapter, but the photo comes
	 * from verified_photo, there is no online dot, and the button opens a message screen instead
	 * of a video chat.
	 */
	public class UserInfoVerifiedAdapter extends SwipeRecyclerViewAdapter {

		private static final int TYPE_NULL = -1;
		private static final int TYPE_FOOTER = 1;//底线
		protected static final int TYPE_ITEM_1 = 10;//中部
		protected static final int TYPE_ITEM_2 = 11;//中部

		/**
		 * Same size rules as the online adapter, computed from ScreenWidth when this adapter is
		 * created.
		 */
		private int tempWidth = ScreenWidth - MarketUtils.dip2px(mContext, 24);
		private int tempHeight = (int) (tempWidth * 0.91);
		private int tempWidth_grid = (int) (DoubleUtils.div(ScreenWidth - MarketUtils.dip2px(mContext, 48), 3d));
		private int tempHeight_grid = (int) (tempWidth_grid * 1.36);

		@Override
		public int GetItemCount() {
			// Follows type_verified, so it counts grid rows or users of the verified tab only.
			if (type_verified == 1){
				return userInfoVec_grid_verified.size();
			}else if (type_verified == 2){
				return userInfoVec_verified.size();
			}else{
				return 0;
			}
		}

		@Override
		public int getItemViewType(int position) {
			if(!isFullScreen && position + 1  == getItemCount()){//非满屏并且是最后一位
				return TYPE_NULL;
			}else if(isFullScreen && position + 1 == getItemCount()){
				return TYPE_FOOTER;//满屏并且是最后一位
			}else if(type_verified == 1){
				return TYPE_ITEM_1;
			}else{
				return TYPE_ITEM_2;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			View itemView;
			if(viewType == TYPE_FOOTER){
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				itemView.setLayoutParams(layoutParams);
				footerHolder = new FooterViewHolder(itemView);
				return footerHolder;
			}else if(viewType == TYPE_NULL){
				itemView = new TextView(parent.getContext());
				return new NullViewHolder(itemView);
			}else if(viewType == TYPE_ITEM_2){
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby_spark, null);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				itemView.setLayoutParams(layoutParams);
				return new ItemViewHolder(itemView);
			}else if(viewType == TYPE_ITEM_1){
				itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby_grid, null);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				itemView.setLayoutParams(layoutParams);
				return new ItemViewHolder_grid(itemView);
			}
			return null;
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
				// The footer stops spinning once userInfoVec_verified holds at least
				// total_verified users.
				if (userInfoVec_verified.size() >= total_verified) {
					footerViewHolder.footerRiv.setVisibility(View.GONE);
				} else {
					if (footerViewHolder.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
						footerViewHolder.footerRiv.startRotate();
					}
				}
			}else if (holder instanceof ItemViewHolder){
				// List mode indexes userInfoVec_verified directly by position.
				final UserInfo FinalModel = userInfoVec_verified.get(position);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempWidth, tempHeight);
				ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
				itemViewHolder.viewpager.setLayoutParams(params);

				// Always gives one page, so the counter set just below is hidden.
				final List<View> listview = GetListView_Verified(FinalModel,tempWidth,tempHeight);
				MyViewPagerAdapter mypagerAdapater = new MyViewPagerAdapter(listview);
				itemViewHolder.viewpager.setAdapter(mypagerAdapater);
				setView_poing(itemViewHolder.tv_more_pic,listview.size(),0);
				itemViewHolder.viewpager.setOnPageChangeListener(new OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						setView_poing(((ItemViewHolder) holder).tv_more_pic,listview.size(),position);
					}
				});

				// As in the online tab, users below api_version 3 get no message button.
				if (FinalModel.api_version >= 3){
					itemViewHolder.img_message.setVisibility(View.VISIBLE);
				}else{
					itemViewHolder.img_message.setVisibility(View.GONE);
				}
				if (FinalModel.is_vip == 1){
					itemViewHolder.img_vip.setVisibility(View.VISIBLE);
					// Message icons rather than video icons, chosen by the VIP flag.
					itemViewHolder.img_message.setImageResource(R.mipmap.meet_message_vip);
				}else{
					itemViewHolder.img_vip.setVisibility(View.GONE);
					itemViewHolder.img_message.setImageResource(R.mipmap.meet_message);
				}
				// Always hidden here, because the pager shows only the verified photo.
				itemViewHolder.layout_more_pic.setVisibility(View.GONE);
				if(FinalModel.gender == 1){
					itemViewHolder.layout_info.setBackgroundResource(R.drawable.bg_nearby_male);
					itemViewHolder.img_sex.setImageResource(R.mipmap.ic_nearby_male);
				}else if(FinalModel.gender == 2){
					itemViewHolder.layout_info.setBackgroundResource(R.drawable.bg_nearby_female);
					itemViewHolder.img_sex.setImageResource(R.mipmap.ic_nearby_female);
				}
				itemViewHolder.tv_age.setText(MarketUtils.GetUserAgeByBirthday(FinalModel.birth));
				itemViewHolder.tv_name.setText(FinalModel.nickname);
				if (FinalModel.verified == 1){
					itemViewHolder.img_verified.setVisibility(View.VISIBLE);
				}else{
					itemViewHolder.img_verified.setVisibility(View.GONE);
				}

				// Built like the online location: city, state and country ISO, skipping null
				// parts.
				String userLocation_all = "";
				if (FinalModel.city != null){
					userLocation_all = userLocation_all + FinalModel.city.name + ", ";
				}
				if (FinalModel.state != null){
					userLocation_all = userLocation_all + FinalModel.state.name + ", ";
				}
				if (FinalModel.country != null){
					userLocation_all = userLocation_all +  FinalModel.country.iso;
				}
				itemViewHolder.tv_location.setText(userLocation_all);

				// Opens ActivityMessage with the user's id, name, photo, VIP flag and the
				// is_other_side_sent and is_blocked values taken from the model.
				itemViewHolder.img_message.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(mContext,ActivityMessage.class);
						intent.putExtra("user_id", FinalModel.user_id);
						intent.putExtra("nickname", FinalModel.nickname);
						intent.putExtra("photo_url", FinalModel.photo_url);
						intent.putExtra("is_vip", FinalModel.is_vip);
						intent.putExtra("is_other_side_sent", FinalModel.is_other_side_sent);
						// is_block is derived from status: 1 when status is 1, and 0 for any other
						// status.
						if (FinalModel.status == 1){
							intent.putExtra("is_block", 1);
						}else{
							intent.putExtra("is_block", 0);
						}
						intent.putExtra("is_blocked", FinalModel.is_blocked);
						startActivity(intent);
					}
				});
			}else if (holder instanceof ItemViewHolder_grid){
				// Grid mode: the three cells bind in the same way, and empty slots become
				// INVISIBLE to keep the row aligned.
				UserInfo_Winked userInfo_winked_model = userInfoVec_grid_verified.get(position);
				//第一列
				if (userInfo_winked_model.userInfo_1 != null){
					((ItemViewHolder_grid) holder).layout_user_1.setVisibility(View.VISIBLE);
					final UserInfo FinalModel_1 = userInfo_winked_model.userInfo_1;
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(tempWidth_grid, tempHeight_grid);
					((ItemViewHolder_grid) holder).layout_item_1.setLayoutParams(param);
					((ItemViewHolder_grid) holder).layout_vip_1.setLayoutParams(param);
					// verified_photo is shown in the cell when present; otherwise default_pic is
					// loaded.
					if(!TextUtils.isEmpty(FinalModel_1.verified_photo)){
						RequestOptions options_1 = new RequestOptions()
								.diskCacheStrategy(DiskCacheStrategy.NONE)
								.transform(new GlideRoundTransform(6))
								.placeholder(R.mipmap.default_pic);
						Glide.with(mContext)
								.load(FinalModel_1.verified_photo)
								.apply(options_1)
								.into(((ItemViewHolder_grid) holder).img_head_1);
					}else{
						Glide.with(mContext).load(R.mipmap.default_pic).into(((ItemViewHolder_grid) holder).img_head_1);
					}
					((ItemViewHolder_grid) holder).img_head_1.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext,ActivityUserHomePage.class);
							intent.putExtra("user_id", FinalModel_1.user_id);
							startActivity(intent);
						}
					});
					// The VIP flag picks the overlay and the message icon, as in the list layout.
					if (FinalModel_1.is_vip == 0){
						((ItemViewHolder_grid) holder).layout_vip_1.setVisibility(View.GONE);
						((ItemViewHolder_grid) holder).img_message_1.setImageResource(R.mipmap.main_gridview_msg_1);
					}else{
						((ItemViewHolder_grid) holder).layout_vip_1.setVisibility(View.VISIBLE);
						((ItemViewHolder_grid) holder).img_message_1.setImageResource(R.mipmap.main_gridview_msg_2);
					}

					if (FinalModel_1.gender == 1){
						((ItemViewHolder_grid) holder).layout_info_1.setBackgroundResource(R.drawable.bg_nearby_male);
						((ItemViewHolder_grid) holder).img_sex_1.setImageResource(R.mipmap.ic_nearby_male);
					}else if(FinalModel_1.gender == 2){
						((ItemViewHolder_grid) holder).layout_info_1.setBackgroundResource(R.drawable.bg_nearby_female);
						((ItemViewHolder_grid) holder).img_sex_1.setImageResource(R.mipmap.ic_nearby_female);
					}
					((ItemViewHolder_grid) holder).tv_age_1.setText(MarketUtils.GetUserAgeByBirthday(FinalModel_1.birth));
					((ItemViewHolder_grid) holder).tv_name_1.setText(FinalModel_1.nickname);

					((ItemViewHolder_grid) holder).img_message_1.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(mContext,ActivityMessage.class);
							intent.putExtra("user_id", FinalModel_1.user_id);
							intent.putExtra("nickname", FinalModel_1.nickname);
							intent.putExtra("photo_url", FinalModel_1.photo_url);
							intent.putExtra("is_vip", FinalModel_1.is_vip);
							intent.putExtra("is_other_side_sent", FinalModel_1.is_other_side_sent);
							if (FinalModel_1.status == 1){
								intent.putExtra("is_block", 1);
							}else{
								intent.putExtra("is_block", 0);
							}
							intent.putExtra("is_blocked", FinalModel_1.is_blocked);
							startActivity(intent);
						}
					});
				}else{
					((ItemViewHolder_grid) holder).layout_user_1.setVisibility(View.INVISIBLE);
				}

				//第二列
				if (userInfo_winked_model.userInfo_2 != null){
					((ItemViewHolder_grid) holder).layout_user_2.setVisibility(View.VISIBLE);
					// Same binding as the first cell, with the row's middle user.
					final UserInfo FinalModel_2 = userInfo_winked_model.userInfo_2;
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(tempWidth_grid, tempHeight_grid);
					((ItemViewHolder_grid) holder).layout_item_2.setLayoutParams(param);
					((ItemViewHolder_grid) holder).layout_vip_2.setLayoutParams(param);
					if(!TextUtils.isEmpty(FinalModel_2.verified_photo)){
						RequestOptions options_1 = new RequestOptions()
								.diskCacheStrategy(DiskCacheStrategy.NONE)
								.transform(new GlideRoundTransform(6))
								.placeholder(R.mipmap.default_pic);
						Glide.with(mContext)
								.load(FinalModel_2.verified_photo)
								.apply(options_1)
								.into(((ItemViewHolder_grid) holder).img_head_2);
					}else{
						Glide.with(mContext).load(R.mipmap.default_pic).into(((ItemViewHolder_grid) holder).img_head_2);
					}
					((ItemViewHolder_grid) holder).img_head_2.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext,ActivityUserHomePage.class);
							intent.putExtra("user_id", FinalModel_2.user_id);
							startActivity(intent);
						}
					});
					if (FinalModel_2.is_vip == 0){
						((ItemViewHolder_grid) holder).layout_vip_2.setVisibility(View.GONE);
						((ItemViewHolder_grid) holder).img_message_2.setImageResource(R.mipmap.main_gridview_msg_1);
					}else{
						((ItemViewHolder_grid) holder).layout_vip_2.setVisibility(View.VISIBLE);
						((ItemViewHolder_grid) holder).img_message_2.setImageResource(R.mipmap.main_gridview_msg_2);
					}

					if (FinalModel_2.gender == 1){
						((ItemViewHolder_grid) holder).layout_info_2.setBackgroundResource(R.drawable.bg_nearby_male);
						((ItemViewHolder_grid) holder).img_sex_2.setImageResource(R.mipmap.ic_nearby_male);
					}else if(FinalModel_2.gender == 2){
						((ItemViewHolder_grid) holder).layout_info_2.setBackgroundResource(R.drawable.bg_nearby_female);
						((ItemViewHolder_grid) holder).img_sex_2.setImageResource(R.mipmap.ic_nearby_female);
					}
					((ItemViewHolder_grid) holder).tv_age_2.setText(MarketUtils.GetUserAgeByBirthday(FinalModel_2.birth));
					((ItemViewHolder_grid) holder).tv_name_2.setText(FinalModel_2.nickname);

					((ItemViewHolder_grid) holder).img_message_2.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(mContext,ActivityMessage.class);
							intent.putExtra("user_id", FinalModel_2.user_id);
							intent.putExtra("nickname", FinalModel_2.nickname);
							intent.putExtra("photo_url", FinalModel_2.photo_url);
							intent.putExtra("is_vip", FinalModel_2.is_vip);
							intent.putExtra("is_other_side_sent", FinalModel_2.is_other_side_sent);
							if (FinalModel_2.status == 1){
								intent.putExtra("is_block", 1);
							}else{
								intent.putExtra("is_block", 0);
							}
							intent.putExtra("is_blocked", FinalModel_2.is_blocked);
							startActivity(intent);
						}
					});
				}else{
					((ItemViewHolder_grid) holder).layout_user_2.setVisibility(View.INVISIBLE);
				}

				//第三列
				if (userInfo_winked_model.userInfo_3 != null){
					((ItemViewHolder_grid) holder).layout_user_3.setVisibility(View.VISIBLE);
					// Same binding as the first cell, with the row's last user.
					final UserInfo FinalModel_3 = userInfo_winked_model.userInfo_3;
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(tempWidth_grid, tempHeight_grid);
					((ItemViewHolder_grid) holder).layout_item_3.setLayoutParams(param);
					((ItemViewHolder_grid) holder).layout_vip_3.setLayoutParams(param);
					if(!TextUtils.isEmpty(FinalModel_3.verified_photo)){
						RequestOptions options_1 = new RequestOptions()
								.diskCacheStrategy(DiskCacheStrategy.NONE)
								.transform(new GlideRoundTransform(6))
								.placeholder(R.mipmap.default_pic);
						Glide.with(mContext)
								.load(FinalModel_3.verified_photo)
								.apply(options_1)
								.into(((ItemViewHolder_grid) holder).img_head_3);
					}else{
						Glide.with(mContext).load(R.mipmap.default_pic).into(((ItemViewHolder_grid) holder).img_head_3);
					}
					((ItemViewHolder_grid) holder).img_head_3.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext,ActivityUserHomePage.class);
							intent.putExtra("user_id", FinalModel_3.user_id);
							startActivity(intent);
						}
					});
					if (FinalModel_3.is_vip == 0){
						((ItemViewHolder_grid) holder).layout_vip_3.setVisibility(View.GONE);
						((ItemViewHolder_grid) holder).img_message_3.setImageResource(R.mipmap.main_gridview_msg_1);
					}else{
						((ItemViewHolder_grid) holder).layout_vip_3.setVisibility(View.VISIBLE);
						((ItemViewHolder_grid) holder).img_message_3.setImageResource(R.mipmap.main_gridview_msg_2);
					}

					if (FinalModel_3.gender == 1){
						((ItemViewHolder_grid) holder).layout_info_3.setBackgroundResource(R.drawable.bg_nearby_male);
						((ItemViewHolder_grid) holder).img_sex_3.setImageResource(R.mipmap.ic_nearby_male);
					}else if(FinalModel_3.gender == 2){
						((ItemViewHolder_grid) holder).layout_info_3.setBackgroundResource(R.drawable.bg_nearby_female);
						((ItemViewHolder_grid) holder).img_sex_3.setImageResource(R.mipmap.ic_nearby_female);
					}
					((ItemViewHolder_grid) holder).tv_age_3.setText(MarketUtils.GetUserAgeByBirthday(FinalModel_3.birth));
					((ItemViewHolder_grid) holder).tv_name_3.setText(FinalModel_3.nickname);

					((ItemViewHolder_grid) holder).img_message_3.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(mContext,ActivityMessage.class);
							intent.putExtra("user_id", FinalModel_3.user_id);
							intent.putExtra("nickname", FinalModel_3.nickname);
							intent.putExtra("photo_url", FinalModel_3.photo_url);
							intent.putExtra("is_vip", FinalModel_3.is_vip);
							intent.putExtra("is_other_side_sent", FinalModel_3.is_other_side_sent);
							if (FinalModel_3.status == 1){
								intent.putExtra("is_block", 1);
							}else{
								intent.putExtra("is_block", 0);
							}
							intent.putExtra("is_blocked", FinalModel_3.is_blocked);
							startActivity(intent);
						}
					});
				}else{
					((ItemViewHolder_grid) holder).layout_user_3.setVisibility(View.INVISIBLE);
				}
			}
		}

		/**
		 * List holder for the verified tab. Unlike the online holder, it has no online indicator.
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public RelativeLayout layout_pic;
			public MyViewPager viewpager;
			public LinearLayout layout_more_pic;
			public TextView tv_more_pic;
			public ImageView img_vip;
			public LinearLayout layout_info;
			public ImageView img_sex;
			public TextView tv_age;
			public TextView tv_name;
			public ImageView img_message;
			public TextView tv_location;
			public ImageView img_verified;

			public ItemViewHolder(View view) {
				super(view);
				layout_pic = view.findViewById(R.id.layout_pic);
				viewpager = view.findViewById(R.id.viewpager);
				layout_more_pic = view.findViewById(R.id.layout_more_pic);
				tv_more_pic = view.findViewById(R.id.tv_more_pic);
				img_vip = view.findViewById(R.id.img_vip);
				layout_info = view.findViewById(R.id.layout_info);
				img_sex = view.findViewById(R.id.img_sex);
				tv_age = view.findViewById(R.id.tv_age);
				tv_name = view.findViewById(R.id.tv_name);
				img_message = view.findViewById(R.id.img_message);
				tv_location = view.findViewById(R.id.tv_location);
				img_verified = view.findViewById(R.id.img_verified);
			}
		}

		/**
		 * Grid holder for the verified tab. As in the online holder, each column's views are
		 * looked up inside that column's container, because the ids repeat across columns.
		 */
		public class ItemViewHolder_grid extends RecyclerView.ViewHolder {
			//第一列
			public View layout_user_1;
			public RelativeLayout layout_item_1;
			public RelativeLayout layout_vip_1;
			public ImageView img_head_1;
			public LinearLayout layout_info_1;
			public ImageView img_sex_1;
			public TextView tv_age_1;
			public TextView tv_name_1;
			public ImageView img_message_1;
			//第二列
			public View layout_user_2;
			public RelativeLayout layout_item_2;
			public RelativeLayout layout_vip_2;
			public ImageView img_head_2;
			public LinearLayout layout_info_2;
			public ImageView img_sex_2;
			public TextView tv_age_2;
			public TextView tv_name_2;
			public ImageView img_message_2;
			//第三列
			public View layout_user_3;
			public RelativeLayout layout_item_3;
			public RelativeLayout layout_vip_3;
			public ImageView img_head_3;
			public LinearLayout layout_info_3;
			public ImageView img_sex_3;
			public TextView tv_age_3;
			public TextView tv_name_3;
			public ImageView img_message_3;

			public ItemViewHolder_grid(View view) {
				super(view);
				layout_user_1 = view.findViewById(R.id.layout_user_1);
				layout_item_1 = layout_user_1.findViewById(R.id.layout_item);
				layout_vip_1 = layout_user_1.findViewById(R.id.layout_vip);
				img_head_1 = layout_user_1.findViewById(R.id.img_head);
				layout_info_1 = layout_user_1.findViewById(R.id.layout_info);
				img_sex_1 = layout_user_1.findViewById(R.id.img_sex);
				tv_age_1 = layout_user_1.findViewById(R.id.tv_age);
				tv_name_1 = layout_user_1.findViewById(R.id.tv_name);
				img_message_1 = layout_user_1.findViewById(R.id.img_message);

				layout_user_2 = view.findViewById(R.id.layout_user_2);
				layout_item_2 = layout_user_2.findViewById(R.id.layout_item);
				layout_vip_2 = layout_user_2.findViewById(R.id.layout_vip);
				img_head_2 = layout_user_2.findViewById(R.id.img_head);
				layout_info_2 = layout_user_2.findViewById(R.id.layout_info);
				img_sex_2 = layout_user_2.findViewById(R.id.img_sex);
				tv_age_2 = layout_user_2.findViewById(R.id.tv_age);
				tv_name_2 = layout_user_2.findViewById(R.id.tv_name);
				img_message_2 = layout_user_2.findViewById(R.id.img_message);

				layout_user_3 = view.findViewById(R.id.layout_user_3);
				layout_item_3 = layout_user_3.findViewById(R.id.layout_item);
				layout_vip_3 = layout_user_3.findViewById(R.id.layout_vip);
				img_head_3 = layout_user_3.findViewById(R.id.img_head);
				layout_info_3 = layout_user_3.findViewById(R.id.layout_info);
				img_sex_3 = layout_user_3.findViewById(R.id.img_sex);
				tv_age_3 = layout_user_3.findViewById(R.id.tv_age);
				tv_name_3 = layout_user_3.findViewById(R.id.tv_name);
				img_message_3 = layout_user_3.findViewById(R.id.img_message);
			}
		}
		/**
		 * Same counter rule as in the online adapter: with total_count of 1 or 0 the counter is
		 * hidden.
		 */
		private void setView_poing(TextView textView, int total_count, int now_position){
			if (total_count > 1){
				textView.setVisibility(View.VISIBLE);
				textView.setText(now_position + 1 + "/" + total_count);
			}else{
				textView.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Pages a fixed list of prebuilt views. Each view is both the page and the key returned for
     * it, so it must belong to only one pager at a time.
     */
    public class MyViewPagerAdapter extends PagerAdapter {

		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		/**
		 * Removes the page's view when the ViewPager drops it. instantiateItem adds the same view
		 * back if the page returns.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the view to the container and returns that same view as the page key, which
			// isViewFromObject then matches by identity.
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Saved state is ignored, so pages are always rebuilt from the list passed in.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	}
	
	/**
	 * Reacts to the two actions registered in onCreateView; other actions never reach it.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.velberel.dating.search")) {
			}else if (action.equals("com.velberel.dating.refreshlikelist")){
				// A missing user_id reads as 0, which matches a user only if one has id 0.
				int user_id = intent.getIntExtra("user_id", 0);
				// Marks the first user with that id as liked in the online list. It does not
				// notify the adapter, so the change shows when a row is next bound.
				if (userInfoVec != null && userInfoVec.size() > 0){
					for (int i=0;i<userInfoVec.size();i++){
						UserInfo userInfo = userInfoVec.get(i);
						if (userInfo.user_id == user_id){
							userInfo.is_liked = 1;
							break;
						}
					}
				}
			}
		}
	}
}
