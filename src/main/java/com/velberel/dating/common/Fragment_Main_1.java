/*
 * Shows two user lists on one screen, a filtered meet list and a location-based vicinity list, and
 * switches between them with top_index. setView_top draws the current tab and asks SearchUserList
 * or QueryVicinityUserList to fetch. The flashtype fields choose among first load, silent reload,
 * load-more or no request. Responses replace or extend the flat user lists, which initData_nearby
 * and initData_vicinity regroup into rows of three for grid mode. One adapter per list draws
 * either cards or grid rows from them, and a receiver registered in onCreateView and unregistered
 * in onDestroyView reloads or patches the lists when app broadcasts arrive.
 */
package com.velberel.dating.common;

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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.core.content.ContextCompat;

import com.velberel.dating.R;
import com.velberel.dating.activity.ActivityAddMoment;
import com.velberel.dating.activity.ActivityAnonymousChat;
import com.velberel.dating.activity.ActivityMessage;
import com.velberel.dating.activity.ActivityNearByFilter;
import com.velberel.dating.activity.ActivityUserHomePage;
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
 * Acts as the click listener for its own views and as the refresh and load-more listener of both
 * lists. Both lists call the same onRefresh and onUpLoad, so those methods pick a list by
 * top_index, and a callback is applied to whichever tab is current.
 */
public class Fragment_Main_1 extends Fragment implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener{

    /**
     * Preferences file "setting": the source of token, user_id, gender, the country fields and
     * is_vip, and the store for the once-per-user rating flag written in LikeUser.
     */
    private SharedPreferences sp;
    /**
     * Read once in onCreateView and sent with every API request in this class. A token changed
     * later in preferences is not seen until the view is created again.
     */
    private String token;

    private ImageView img_switch,img_setting,img_refresh,img_top_meet,img_top_vicinity;

    private RelativeLayout layout_gps;
    private TextView tv_gps_ok;
    private Context mContext;

    /**
     * Display width in pixels, read once in onCreateView. Both adapters derive card and grid cell
     * sizes from it when they are constructed, so it must be set before any adapter is created.
     */
    private int ScreenWidth;
    /**
     * top_index is the shown tab, 1 for meet and 2 for vicinity. type_meet and type_vicinity hold
     * each tab's layout separately, so switching the layout on one tab leaves the other unchanged.
     */
    private int top_index=1,type_meet=2,type_vicinity=2; //1=grid, 2=card

    /**
     * Its fields are the query parameters of searchUserMain; set by initFilterData and reread from
     * the database on the search broadcast.
     */
    private SearchFilterInfo searchFilterInfo;
    /**
     * Flat list of meet users, bound directly by the card view. A first load or reload replaces it
     * with the response list, and load-more appends to it.
     */
    private List<UserInfo> userInfoVec = new ArrayList<UserInfo>();
    private List<UserInfo> userInfoVec_vicinity = new ArrayList<UserInfo>();

    /**
     * Rows of up to three users built from the flat lists by initData_nearby and
     * initData_vicinity. Each rebuild replaces the whole list, so it must run after every change
     * to the flat list before a grid adapter reads it.
     */
    private List<UserInfo_Winked> userInfoVec_grid;
    private List<UserInfo_Winked> userInfoVec_grid_vicinity;

    /**
     * Shown only when flashtype or flashtype_vicinity is 1, and stopped in every callback of those
     * first-load and reload requests.
     */
    private Dialog_Loading_1.Builder dialog_loading_1;

    private LinearLayout layout_noinfo,layout_noinfo_vicinity;
    private SwipeRefreshLayout mSwipeRefreshWidget_spark,mSwipeRefreshWidget_vicinity;
    private SwipeRecyclerView listview_spark,listview_vicinity;
    private WrapContentLinearLayoutManager mLayoutManager_spark,mLayoutManager_vicinity;
    private UserInfoSparkAdapter userInfoSparkAdapter;
    private UserInfoVicinityAdapter userInfoVicinityAdapter;
    /**
     * flashtype selects what SearchUserList does: 1 loads page_nearby with the loading dialog, 4
     * loads it without the dialog, 3 appends page page_nearby, and 2 sends nothing. page_nearby
     * counts from 1, and per_page_nearby is the page size sent to the server.
     */
    private int flashtype=1,page_nearby=1, per_page_nearby=30;
    /**
     * Total count reported by the server with the last first-page response. The meet footer keeps
     * its spinner while page_nearby times per_page_nearby is below it; for example, 2 times 30 is
     * 60, which is below 75.
     */
    private int total_nearby;
    /**
     * True from a pull-to-refresh or load-more until its response or failure arrives. While it is
     * true, the list's touch listener swallows touches.
     */
    private boolean mIsRefreshing_spark = false;
    private boolean mIsRefreshing_vicinity = false;
    /**
     * Same roles as flashtype, page_nearby and per_page_nearby, for the vicinity list.
     */
    private int flashtype_vicinity=1,page_vicinity=1,per_page_vicinity=30;
    /**
     * Total vicinity users reported by the server. The vicinity footer compares the loaded list
     * size against it, rather than page times page size.
     */
    private int total_vicinity;

    /**
     * Local store of search filters keyed by user id. initFilterData reads and writes it, and the
     * search broadcast rereads from it.
     */
    private DbSearchFilter dbSearchFilter;
    /**
     * Unread anonymous chat count last received by broadcast. It drives the tip dot and is handed
     * to the anonymous chat screen when that screen is opened.
     */
    private int ano_cnt=0;
    private ImageView img_ano_tip;
    private LinearLayout layout_anonymous_chat;
    private LinearLayout layout_nearby_data,layout_vicinity_data;
    private LinearLayout layout_top_meet,layout_top_vicinity;
    private MyBroadcastReciver myReceiver;
    /**
     * Used only to write the rating flag in LikeUser.
     */
    private SharedPreferences.Editor editor;
    /**
     * Set by onCreateView, whose setView_top starts the first load, so the resume that follows it
     * does not send a second one.
     */
    private boolean mIsViewCreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mContext is kept for the whole view lifetime and is used by the callbacks, the adapters
        // and the receiver.
        mContext = getContext();
        sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        token = sp.getString("token", "");
        myReceiver = new MyBroadcastReciver();
        // Each action added here is matched by a string comparison in
        // MyBroadcastReciver.onReceive.
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.velberel.dating.search");
        filter.addAction("com.velberel.dating.blockuser");
        filter.addAction("com.velberel.dating.refreshlikelist");
        filter.addAction("com.velberel.dating.chat_unread_ano_msg");
        filter.addAction("com.velberel.dating.refresh_moment");
        filter.addAction("com.velberel.dating.add_moment");

        // Not exported on any release, so broadcasts from other apps do not reach it.
        ContextCompat.registerReceiver(mContext, myReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        // Width in pixels of the default display, taken before initView so that the adapters
        // created later can size their items.
        ScreenWidth = wm.getDefaultDisplay().getWidth();

        // Opened here so that initFilterData can read or create the saved search filter for the
        // current user.
        dbSearchFilter = new DbSearchFilter(mContext);

        dialog_loading_1 = new Dialog_Loading_1.Builder(mContext);
        dialog_loading_1.setCannel(true);

        // Order matters here. initView binds the views that setView_top changes, and
        // initFilterData must set searchFilterInfo before setView_top reaches SearchUserList,
        // which reads its fields.
        View view = inflater.inflate(R.layout.fragment_main_1, container, false);
        initView(view);
        initFilterData();
        setView_top();
        mIsViewCreated = true;
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView. The receiver lives only while the view
        // exists, since it touches views found in initView.
        mContext.unregisterReceiver(myReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on every later resume, so a location permission granted on the app settings
        // page is picked up on return. When the current tab already has data, flashtype becomes 2
        // and no request is sent.
        if(!mIsViewCreated){
            setView_top();
        }
        mIsViewCreated = false;
    }

    /**
     * Binds the views and configures both lists the same way: colors, spinner offset, size, layout
     * manager, animator and a touch guard.
     */
    private void initView(View view){
        img_switch = view.findViewById(R.id.img_switch);
        img_setting = view.findViewById(R.id.img_setting);
        layout_noinfo = view.findViewById(R.id.layout_noinfo);
        img_refresh = view.findViewById(R.id.img_refresh);
        img_refresh.setOnClickListener(this);

        mSwipeRefreshWidget_spark = view.findViewById(R.id.swipe_refresh_widget_spark);
        listview_spark = view.findViewById(R.id.listview_spark);
        mSwipeRefreshWidget_spark.setColorSchemeResources(R.color.color1,R.color.color2,R.color.color3,R.color.color4);
        // The spinner travels from -50 px to 50 dp. applyDimension turns the dp value into pixels,
        // for example 150 px at a density of 3.
        mSwipeRefreshWidget_spark.setProgressViewOffset(true,-50,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,getResources().getDisplayMetrics()));
        mSwipeRefreshWidget_spark.setSize(SwipeRefreshLayout.DEFAULT);
        // Hands the list its swipe layout and this fragment as listener, so pull-to-refresh calls
        // onRefresh here and reaching the end calls onUpLoad here.
        listview_spark.setOnRefreshAndLoadListener(mSwipeRefreshWidget_spark,this);
        listview_spark.setHasFixedSize(true);

        // A vertical, non-reversed layout manager; each list gets its own instance.
        mLayoutManager_spark = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listview_spark.setLayoutManager(mLayoutManager_spark);
        listview_spark.setItemAnimator( new DefaultItemAnimator());
        // Returning true consumes the touch, so the list cannot be scrolled or tapped while a
        // refresh or load-more has mIsRefreshing_spark set.
        listview_spark.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsRefreshing_spark) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        img_setting.setOnClickListener(this);
        img_switch.setOnClickListener(this);
        layout_anonymous_chat = view.findViewById(R.id.layout_anonymous_chat);
        img_ano_tip = view.findViewById(R.id.img_ano_tip);
        layout_anonymous_chat.setOnClickListener(this);
        layout_nearby_data = view.findViewById(R.id.layout_nearby_data);
        layout_vicinity_data = view.findViewById(R.id.layout_vicinity_data);

        layout_top_meet = view.findViewById(R.id.layout_top_meet);
        img_top_meet = view.findViewById(R.id.img_top_meet);
        layout_top_vicinity = view.findViewById(R.id.layout_top_vicinity);
        img_top_vicinity = view.findViewById(R.id.img_top_vicinity);
        layout_top_meet.setOnClickListener(this);
        layout_top_vicinity.setOnClickListener(this);

        layout_noinfo_vicinity = view.findViewById(R.id.layout_noinfo_vicinity);
        mSwipeRefreshWidget_vicinity = view.findViewById(R.id.swipe_refresh_widget_vicinity);
        listview_vicinity = view.findViewById(R.id.listview_vicinity);
        mSwipeRefreshWidget_vicinity.setColorSchemeResources(R.color.color1,R.color.color2,R.color.color3,R.color.color4);
        mSwipeRefreshWidget_vicinity.setProgressViewOffset(true,-50,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,getResources().getDisplayMetrics()));
        mSwipeRefreshWidget_vicinity.setSize(SwipeRefreshLayout.DEFAULT);
        listview_vicinity.setOnRefreshAndLoadListener(mSwipeRefreshWidget_vicinity,this);
        listview_vicinity.setHasFixedSize(true);

        mLayoutManager_vicinity = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        listview_vicinity.setLayoutManager(mLayoutManager_vicinity);
        listview_vicinity.setItemAnimator( new DefaultItemAnimator());
        // Same touch guard for the vicinity list, keyed on mIsRefreshing_vicinity.
        listview_vicinity.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsRefreshing_vicinity) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Permission notice for the vicinity tab; its button opens the app settings page in
        // onClick.
        layout_gps = view.findViewById(R.id.layout_gps);
        tv_gps_ok = view.findViewById(R.id.tv_gps_ok);
        tv_gps_ok.setOnClickListener(this);
    }

    /**
     * Draws the selected tab and its layout icon, then starts that tab's fetch. It is called on
     * creation, on later resumes, on tab clicks and on layout switches. It relies on the flashtype
     * checks below so that repeated calls with data already loaded send no request.
     */
    private void setView_top(){
        if(top_index==1){
            layout_top_meet.setBackgroundResource(R.drawable.bg_top_left_on);
            layout_top_vicinity.setBackgroundResource(R.drawable.bg_top_right_off);
            img_top_meet.setImageResource(R.mipmap.nav_meet_select);
            img_top_vicinity.setImageResource(R.mipmap.nav_nearby_normal);
            layout_nearby_data.setVisibility(View.VISIBLE);
            layout_vicinity_data.setVisibility(View.GONE);
            layout_gps.setVisibility(View.GONE);
            // img_switch shows the current layout of this tab; values other than 1 and 2 leave the
            // icon as it was.
            if(type_meet==1){
                img_switch.setImageResource(R.mipmap.ic_top_nearby_1);
            }else if(type_meet==2){
                img_switch.setImageResource(R.mipmap.ic_top_nearby_2);
            }
            // A loaded list sets flashtype to 2, which makes SearchUserList do nothing. An empty
            // or null list sets 1, a full load with the loading dialog.
            if(userInfoVec!=null && userInfoVec.size()!=0){
                flashtype = 2;
            }else{
                flashtype = 1;
            }
            SearchUserList();
        }else if(top_index==2){
            layout_top_meet.setBackgroundResource(R.drawable.bg_top_left_off);
            layout_top_vicinity.setBackgroundResource(R.drawable.bg_top_right_on);
            img_top_meet.setImageResource(R.mipmap.nav_meet_normal);
            img_top_vicinity.setImageResource(R.mipmap.nav_nearby_select);

            // This branch only runs on API 23 and above, where location permissions are checked at
            // runtime. The list collects each permission not granted and is used only for its
            // size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> permissionVec = new ArrayList<String>();
                if (mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissionVec.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissionVec.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                // With both permissions granted, the last known location is uploaded first. The
                // vicinity list is then shown and fetched with the same 2-or-1 rule as the meet
                // tab.
                if (permissionVec.size() == 0) {
                    GetLocationInfo();
                    layout_nearby_data.setVisibility(View.GONE);
                    layout_vicinity_data.setVisibility(View.VISIBLE);
                    layout_gps.setVisibility(View.GONE);

                    if(type_vicinity==1){
                        img_switch.setImageResource(R.mipmap.ic_top_nearby_1);
                    }else if(type_vicinity==2){
                        img_switch.setImageResource(R.mipmap.ic_top_nearby_2);
                    }

                    if(userInfoVec_vicinity!=null && userInfoVec_vicinity.size()!=0){
                        flashtype_vicinity = 2;
                    }else{
                        flashtype_vicinity = 1;
                    }
                    QueryVicinityUserList();
                }else{
                    layout_nearby_data.setVisibility(View.GONE);
                    layout_vicinity_data.setVisibility(View.GONE);
                    layout_gps.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Loads the saved search filter for the current user_id, creating and saving a default one on
     * first use, and strips the city for non-VIP users.
     */
    private void initFilterData(){
        searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id",0));
        if(searchFilterInfo==null){
            searchFilterInfo = new SearchFilterInfo();
            searchFilterInfo.user_id = sp.getInt("user_id",0);
            // The default searches the other gender from the user's own: own 1 gives 2, and own 2
            // gives 1. A missing gender reads as 1; any other stored value leaves gender at
            // SearchFilterInfo's default.
            if(sp.getInt("gender",1)==1){ //male
                searchFilterInfo.gender = 2; //female
            }else if(sp.getInt("gender",1)==2){ //female
                searchFilterInfo.gender = 1; //male
            }
            searchFilterInfo.orientation = 0;
            // Default age range is 18 to 99.
            searchFilterInfo.filter_min_age = 18;
            searchFilterInfo.filter_max_age = 99;
            // Only a stored country_id equal to "234" keeps the user's own country and state as
            // the default. Any other value sets country_id "0", named Anywhere, with no state.
            if(sp.getString("country_id","").equals("234")){
                searchFilterInfo.country_id = sp.getString("country_id","");
                searchFilterInfo.country_name = sp.getString("country_name","");
                searchFilterInfo.country_iso = sp.getString("country_iso","");
                searchFilterInfo.state_id = sp.getString("state_id","");
                searchFilterInfo.state_name = sp.getString("state_name","");
            }else{
                searchFilterInfo.country_id = "0";
                searchFilterInfo.country_name = "Anywhere";
                searchFilterInfo.country_iso = "anywhere";
                searchFilterInfo.state_id = "";
                searchFilterInfo.state_name = "";
            }

            // City is blank in every new default filter.
            searchFilterInfo.city_id = "";
            searchFilterInfo.city_name = "";
            dbSearchFilter.insertSearchFilter(searchFilterInfo);
        }else{
            // An existing filter keeps its city only for VIP users. For is_vip 0, the city is
            // cleared and the cleared filter is written back each time this runs.
            if(sp.getInt("is_vip",0)==0){
                searchFilterInfo.city_id = "";
                searchFilterInfo.city_name = "";
                dbSearchFilter.updateInfoByUserId(searchFilterInfo);
            }
        }
    }

    /**
     * Regroups userInfoVec into rows of three for the grid. The row count is the rounded-up
     * quotient; for example, 7 users give ceil(2.33) = 3 rows, and the last row gets only index 6.
     * The lookups at 7 and 8 throw index errors that are caught, leaving userInfo_2 and userInfo_3
     * null, and the grid binder hides those slots. An empty list gives zero rows.
     */
    private void initData_nearby(){
        userInfoVec_grid = new ArrayList<UserInfo_Winked>();
        int size = (int) Math.ceil(DoubleUtils.div(userInfoVec.size(),3));
        // k always equals i; it gives the row's first flat index as k times 3.
        int k=0;
        for(int i=0;i<size;i++){
            UserInfo_Winked userInfo_winked = new UserInfo_Winked();
            try {
                userInfo_winked.userInfo_1 = userInfoVec.get(k*3);
            } catch (Exception e) {
            }
            try {
                userInfo_winked.userInfo_2 = userInfoVec.get(k*3+1);
            } catch (Exception e) {
            }
            try {
                userInfo_winked.userInfo_3 = userInfoVec.get(k*3+2);
            } catch (Exception e) {
            }
            userInfoVec_grid.add(userInfo_winked);
            k = k + 1;
        }
    }

    /**
     * Same grouping of userInfoVec_vicinity into userInfoVec_grid_vicinity, with the same caught
     * index errors for a short last row.
     */
    private void initData_vicinity(){
        userInfoVec_grid_vicinity = new ArrayList<UserInfo_Winked>();
        int size = (int) Math.ceil(DoubleUtils.div(userInfoVec_vicinity.size(),3));
        int k=0;
        for(int i=0;i<size;i++){
            UserInfo_Winked userInfo_winked = new UserInfo_Winked();
            try {
                userInfo_winked.userInfo_1 = userInfoVec_vicinity.get(k*3);
            } catch (Exception e) {
            }
            try {
                userInfo_winked.userInfo_2 = userInfoVec_vicinity.get(k*3+1);
            } catch (Exception e) {
            }
            try {
                userInfo_winked.userInfo_3 = userInfoVec_vicinity.get(k*3+2);
            } catch (Exception e) {
            }
            userInfoVec_grid_vicinity.add(userInfo_winked);
            k = k + 1;
        }
    }

    /**
     * Spins the refresh icon with the turnaround animation at a constant rate. The animation runs
     * until EndTurnRound clears it, and only the meet first-load and reload callbacks call
     * EndTurnRound.
     */
    private void StartTurnRound(){
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        img_refresh.startAnimation(operatingAnim);
    }

    private void EndTurnRound(){
        img_refresh.clearAnimation();
    }

    /**
     * Uploads the device's last known position once. Among enabled providers, GPS is preferred
     * over the network provider; with neither enabled, the method returns silently.
     */
    private void GetLocationInfo(){
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        String locationProvider;
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            return;
        }

        // Returns only when both location permissions are denied, so one granted permission is
        // enough to read the location here.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // getLastKnownLocation returns a cached fix and may be null. In that case nothing is
        // uploaded and no new fix is requested.
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location != null) {
            // Passes latitude first. UpdateLonAndLat reorders the values because the API call
            // takes longitude before latitude.
            UpdateLonAndLat(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
        }
    }

    /**
     * Sends the position with the token. The success callback is empty, so the result has no
     * effect on this screen.
     */
    private void UpdateLonAndLat(String lat,String lon){
        ApiClient.getApiService().UpdateLonAndLat(token,lon,lat)
                .enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void resultEntity) {

                    }
                });
    }

    /**
     * Fetches the meet list with the current filter and page. flashtype 1 or 4 requests
     * page_nearby and replaces the list, 3 appends the page, and any other value, 2 included,
     * sends nothing. Callers set page_nearby first: 1 for reloads, or one past the last page for
     * load-more.
     */
    private void SearchUserList(){
        if(flashtype==1 || flashtype==4){
            if(flashtype==1){
                // The loading dialog appears only for flashtype 1. A reload with 4 shows the swipe
                // spinner or the turning refresh icon instead.
                if(dialog_loading_1!=null){
                    dialog_loading_1.create().show();
                }
            }
            ApiClient.getApiService().searchUserMain(token,searchFilterInfo.gender,searchFilterInfo.orientation,searchFilterInfo.country_id,searchFilterInfo.state_id,searchFilterInfo.city_id,
                    searchFilterInfo.filter_min_age,searchFilterInfo.filter_max_age,page_nearby,per_page_nearby)
                    .enqueue(new BaseCallback<UserInfoList>() {
                        @Override
                        protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList userInfoList) {
                            // Every outcome of a first load or reload stops all three indicators
                            // and clears the touch guard, whichever indicator was started.
                            if(dialog_loading_1!=null){
                                dialog_loading_1.DialogStop();
                            }
                            EndTurnRound();
                            mIsRefreshing_spark = false;
                            mSwipeRefreshWidget_spark.setRefreshing(false);
                            // A null body changes nothing else; the previous list, adapter and
                            // visibility stay as they were.
                            if(userInfoList!=null){
                                // The response list replaces userInfoVec. Grid rows are rebuilt
                                // and a fresh adapter is set, so both layouts read the new data.
                                userInfoVec = userInfoList.users;
                                total_nearby = userInfoList.total;
                                if(userInfoVec!=null && userInfoVec.size()>0){
                                    layout_noinfo.setVisibility(View.GONE);
                                    layout_nearby_data.setVisibility(View.VISIBLE);
                                    initData_nearby();
                                    userInfoSparkAdapter = new UserInfoSparkAdapter();
                                    listview_spark.setAdapter(userInfoSparkAdapter);
                                }else{
                                    layout_nearby_data.setVisibility(View.GONE);
                                    layout_noinfo.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // A failed first load or reload shows the no-info layout, the same as an
                        // empty result, while userInfoVec keeps its old contents.
                        @Override
                        protected void onFail(Call<Result<UserInfoList>> call, Throwable e, Response<Result<UserInfoList>> response) {
                            if(dialog_loading_1!=null){
                                dialog_loading_1.DialogStop();
                            }
                            EndTurnRound();
                            mIsRefreshing_spark = false;
                            mSwipeRefreshWidget_spark.setRefreshing(false);
                            layout_nearby_data.setVisibility(View.GONE);
                            layout_noinfo.setVisibility(View.VISIBLE);
                        }
                    });
        }else if(flashtype==3){ //load more
            ApiClient.getApiService().searchUserMain(token, searchFilterInfo.gender, searchFilterInfo.orientation, searchFilterInfo.country_id, searchFilterInfo.state_id, searchFilterInfo.city_id,
                    searchFilterInfo.filter_min_age, searchFilterInfo.filter_max_age, page_nearby, per_page_nearby)
                    .enqueue(new BaseCallback<UserInfoList>() {
                        @Override
                        protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList userInfoList) {
                            mIsRefreshing_spark = false;
                            mSwipeRefreshWidget_spark.setRefreshing(false);
                            if(userInfoList!=null){
                                List<UserInfo> vec = userInfoList.users;
                                if(vec!=null && vec.size()!=0){
                                    // New users are appended to the flat list, the grid rows are
                                    // rebuilt from the whole list, and the existing adapter is
                                    // notified instead of being replaced.
                                    listview_spark.completeLoad();
                                    for(int i=0;i<vec.size();i++){
                                        userInfoVec.add(vec.get(i));
                                    }
                                    initData_nearby();
                                    if(userInfoSparkAdapter!=null){
                                        userInfoSparkAdapter.notifyDataSetChanged();
                                    }
                                }else{
                                    listview_spark.completeAllLoad("");
                                }
                            }
                        }

                        @Override
                        protected void onFail(Call<Result<UserInfoList>> call, Throwable e, Response<Result<UserInfoList>> response) {
                            mIsRefreshing_spark = false;
                            mSwipeRefreshWidget_spark.setRefreshing(false);
                            // The page was not loaded, so the next load-more asks for it again.
                            page_nearby = (page_nearby - 1);
                            listview_spark.completeLoad();
                        }
                    });
        }
    }

    /**
     * Fetches the vicinity list by token and page only, with no search filter. flashtype_vicinity
     * follows the same rules for 1, 4, 3 and other values as flashtype. Unlike SearchUserList, it
     * does not stop the refresh icon.
     */
    private void QueryVicinityUserList(){
        if(flashtype_vicinity==1 || flashtype_vicinity==4){
            if(flashtype_vicinity==1){
                if(dialog_loading_1!=null){
                    dialog_loading_1.create().show();
                }
            }
            ApiClient.getApiService().QueryVicinityUserList(token,page_vicinity, per_page_vicinity)
                    .enqueue(new BaseCallback<UserInfoList>() {
                        @Override
                        protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList userInfoList) {
                            if(dialog_loading_1!=null){
                                dialog_loading_1.DialogStop();
                            }
                            mIsRefreshing_vicinity = false;
                            mSwipeRefreshWidget_vicinity.setRefreshing(false);
                            if(userInfoList!=null){
                                userInfoVec_vicinity = userInfoList.users;
                                total_vicinity = userInfoList.total;
                                if(userInfoVec_vicinity!=null && userInfoVec_vicinity.size()>0){
                                    layout_noinfo_vicinity.setVisibility(View.GONE);
                                    // Here the swipe layout itself is toggled rather than
                                    // layout_vicinity_data, so the empty view and the list swap
                                    // inside the vicinity area.
                                    mSwipeRefreshWidget_vicinity.setVisibility(View.VISIBLE);
                                    initData_vicinity();
                                    userInfoVicinityAdapter = new UserInfoVicinityAdapter();
                                    listview_vicinity.setAdapter(userInfoVicinityAdapter);
                                }else{
                                    mSwipeRefreshWidget_vicinity.setVisibility(View.GONE);
                                    layout_noinfo_vicinity.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // A failed load hides the list and shows the vicinity no-info layout,
                        // while userInfoVec_vicinity keeps its old contents.
                        @Override
                        protected void onFail(Call<Result<UserInfoList>> call, Throwable e, Response<Result<UserInfoList>> response) {
                            if(dialog_loading_1!=null){
                                dialog_loading_1.DialogStop();
                            }
                            mIsRefreshing_vicinity = false;
                            mSwipeRefreshWidget_vicinity.setRefreshing(false);
                            mSwipeRefreshWidget_vicinity.setVisibility(View.GONE);
                            layout_noinfo_vicinity.setVisibility(View.VISIBLE);
                        }
                    });
        }else if(flashtype_vicinity==3){ //load more
            // Load-more for the vicinity list; page_vicinity was already advanced by onUpLoad.
            ApiClient.getApiService().QueryVicinityUserList(token,page_vicinity, per_page_vicinity)
                    .enqueue(new BaseCallback<UserInfoList>() {
                        @Override
                        protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList userInfoList) {
                            mIsRefreshing_vicinity = false;
                            mSwipeRefreshWidget_vicinity.setRefreshing(false);
                            if(userInfoList!=null){
                                List<UserInfo> vec = userInfoList.users;
                                if(vec!=null && vec.size()!=0){
                                    listview_vicinity.completeLoad();
                                    for(int i=0;i<vec.size();i++){
                                        userInfoVec_vicinity.add(vec.get(i));
                                    }
                                    initData_vicinity();
                                    if(userInfoVicinityAdapter!=null){
                                        userInfoVicinityAdapter.notifyDataSetChanged();
                                    }
                                }else{
                                    // An empty vicinity page ends loading through completeAllLoad,
                                    // with page_vicinity left on that page.
                                    listview_vicinity.completeAllLoad("");
                                }
                            }
                        }

                        @Override
                        protected void onFail(Call<Result<UserInfoList>> call, Throwable e, Response<Result<UserInfoList>> response) {
                            mIsRefreshing_vicinity = false;
                            mSwipeRefreshWidget_vicinity.setRefreshing(false);
                            // Rolls the page back so the next load-more asks for the same vicinity
                            // page again.
                            page_vicinity = (page_vicinity - 1);
                            listview_vicinity.completeLoad();
                        }
                    });
        }
    }

    /**
     * Likes a user on the server. On success it shows a toast and broadcasts refreshlikelist with
     * the user id, followed by refreshuserinfo_1. It then marks that user liked in the meet list,
     * redraws it, and may show the rating prompt.
     */
    private void LikeUser(int user_id){
        ApiClient.getApiService().likeUser(token,user_id)
                .enqueue(new BaseCallback<LikeInfo>() {
                    @Override
                    protected void onSuccess(Call<Result<LikeInfo>> call, LikeInfo likeInfo) {
                        Toast.makeText(mContext, getResources().getString(R.string.acp_wink_success), Toast.LENGTH_SHORT).show();
                        // This fragment's own receiver also hears refreshlikelist, so the vicinity
                        // list is marked there as well.
                        Intent intent = new Intent();
                        intent.setAction("com.velberel.dating.refreshlikelist");
                        intent.putExtra("user_id", user_id);
                        mContext.sendBroadcast(intent);
                        intent = new Intent("com.velberel.dating.refreshuserinfo_1");
                        mContext.sendBroadcast(intent);
                        // Only the first matching user_id is marked, since the loop stops at it.
                        if(userInfoVec!=null && userInfoVec.size()>0){
                            for(int i=0;i<userInfoVec.size();i++){
                                UserInfo userInfo = userInfoVec.get(i);
                                if(userInfo.user_id==user_id){
                                    userInfo.is_liked = 1;
                                    break;
                                }
                            }
                        }
                        if(userInfoSparkAdapter!=null){
                            userInfoSparkAdapter.notifyDataSetChanged();
                        }

                        // The rating prompt appears once per account. The key joins "is_pingfen"
                        // and the user id, for example is_pingfen42, and is set to 1 before the
                        // dialog opens, so cancelling does not bring the prompt back. It needs
                        // likeInfo.num above 5, so 6 or more.
                        if (likeInfo != null) {
                            String rateKey = "is_pingfen" + sp.getInt("user_id", 0);
                            if (sp.getInt(rateKey, 0) == 0 && likeInfo.num > 5) {
                                editor = sp.edit();
                                editor.putInt(rateKey, 1);
                                editor.apply();
                                Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                                builder.setCannel(false);
                                builder.setTitle(getResources().getString(R.string.rate_title));
                                builder.setMessage(getResources().getString(R.string.rate_content));
                                builder.setNegativeButton(getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setPositiveButton(getResources().getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Opens this app's store page through MarketUtils,
                                                // by package name.
                                                MarketUtils.launchAppDetail(mContext, "com.velberel.dating");
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
                            }
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<LikeInfo>> call, Throwable e, Response<Result<LikeInfo>> response) {
                        // Failures go to BaseCallback's own onFail.
                        super.onFail(call, e, response);
                    }
                });
    }

    /**
     * Dispatches clicks by comparing the view against the stored fields.
     */
    @Override
    public void onClick(View v) {
        if(v==img_setting){
            Intent intent = new Intent(mContext, ActivityNearByFilter.class);
            startActivity(intent);
        }else if(v==img_refresh){
            StartTurnRound();
            flashtype = 4;
            page_nearby = 1;
            SearchUserList();
        }else if(v==img_switch){
            // Flips the layout of the current tab. setView_top redraws the switch icon and, with
            // data loaded, sends no request. A new adapter is then set because GetItemCount and
            // getItemViewType depend on the layout. Going to grid rebuilds the rows first so the
            // grid count is current.
            if(top_index==1){
                if(type_meet==1){//current grid
                    type_meet = 2;
                    setView_top();
                    userInfoSparkAdapter = new UserInfoSparkAdapter();
                    listview_spark.setAdapter(userInfoSparkAdapter);
                }else if(type_meet==2){//current card
                    type_meet = 1;
                    setView_top();
                    initData_nearby();
                    userInfoSparkAdapter = new UserInfoSparkAdapter();
                    listview_spark.setAdapter(userInfoSparkAdapter);
                }
            }else if(top_index==2){
                // On the vicinity tab, the switch acts only on API 23 and above with both location
                // permissions granted; otherwise the click does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    List<String> permissionVec = new ArrayList<String>();
                    if (mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        permissionVec.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                    if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        permissionVec.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                    if (permissionVec.size() == 0) {
                        if(type_vicinity==1){//current grid
                            type_vicinity = 2;
                            setView_top();
                            userInfoVicinityAdapter = new UserInfoVicinityAdapter();
                            listview_vicinity.setAdapter(userInfoVicinityAdapter);
                        }else if(type_vicinity==2){//current card
                            type_vicinity = 1;
                            setView_top();
                            initData_vicinity();
                            userInfoVicinityAdapter = new UserInfoVicinityAdapter();
                            listview_vicinity.setAdapter(userInfoVicinityAdapter);
                        }
                    }
                }
            }
        }else if(v==layout_anonymous_chat){
            // Passes the last unread count received by broadcast.
            Intent intent = new Intent(mContext, ActivityAnonymousChat.class);
            intent.putExtra("ano_cnt",ano_cnt);
            startActivity(intent);
        }else if(v==layout_top_meet){
            // A click on the tab already shown does nothing; otherwise setView_top draws and
            // fetches the new tab. The filter button is visible only on the meet tab, since the
            // vicinity request takes no filter.
            if(top_index!=1){
                top_index = 1;
                setView_top();
                img_setting.setVisibility(View.VISIBLE);
            }
        }else if(v==layout_top_vicinity){
            if(top_index!=2){
                top_index = 2;
                setView_top();
                img_setting.setVisibility(View.GONE);
            }
        }else if(v==tv_gps_ok){
            // On API 21 and above, opens the app details settings page for this package in a new
            // task. Below that, the action is replaced with the general application settings list
            // and no package is set.
            Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                localIntent.setData(Uri.parse("package:com.velberel.dating"));
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }else{
                localIntent.setAction("android.settings.APPLICATION_SETTINGS");
            }
            startActivity(localIntent);
        }
    }

    /**
     * Load-more from either list. It marks the list busy, selects mode 3 and advances the page
     * before the request; a failed request rolls the page back.
     */
    @Override
    public void onUpLoad() {
        if(top_index==1){
            mIsRefreshing_spark = true;
            flashtype = 3;
            page_nearby = (page_nearby + 1);
            SearchUserList();
        }else if(top_index==2){
            mIsRefreshing_vicinity = true;
            flashtype_vicinity = 3;
            page_vicinity = (page_vicinity + 1);
            QueryVicinityUserList();
        }
    }

    /**
     * Handles pull-to-refresh and the refresh broadcasts by reloading page one of the current tab
     * with mode 4, so no loading dialog appears.
     */
    @Override
    public void onRefresh() {
        if(top_index==1){
            mIsRefreshing_spark = true;
            flashtype = 4;
            page_nearby = 1;
            SearchUserList();
        }else if(top_index==2){
            mIsRefreshing_vicinity = true;
            flashtype_vicinity = 4;
            page_vicinity = 1;
            QueryVicinityUserList();
        }
    }

    /**
     * Sends a begin_video message over the shared socket. Any exception while building or sending,
     * including a missing socket client, is shown as a network error and nothing is sent.
     */
    private void BeginVideoChat(int to_id){
        try {
            WsSendInfo wsSendInfo = new WsSendInfo();
            wsSendInfo.type = "begin_video";
            wsSendInfo.to_id = String.valueOf(to_id);
            WsManagerNew.getInstance().mSocketClient.send(wsSendInfo.createSendInfo());
        } catch (Exception e) {
            Toast.makeText(mContext, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Meet list adapter that draws userInfoVec as cards or userInfoVec_grid as rows of three,
     * chosen by type_meet. Sizes are computed once when the adapter is built, and each layout
     * switch and each first load creates a new adapter. isFullScreen, isComplete, footerHolder and
     * the footer and null holders come from SwipeRecyclerViewAdapter.
     */
    public class UserInfoSparkAdapter extends SwipeRecyclerViewAdapter {
        private static final int TYPE_FOOTER = 1;
        protected static final int TYPE_ITEM_1 = 11;
        protected static final int TYPE_ITEM_2 = 12;
        private static final int TYPE_NULL = -1;
        /**
         * Card width is the screen width less 24 dp, and card height is 0.91 of that. On a 1080 px
         * screen at density 3, this gives 1080 - 72 = 1008 wide and 917 high after truncation.
         */
        private int tempWidth = Fragment_Main_1.this.ScreenWidth - MarketUtils.dip2px(mContext, 24);
        private int tempHeight = (int) (tempWidth * 0.91);
        /**
         * Grid cell width is the screen width less 48 dp, split in three, and its height is 1.36
         * times that. At 1080 px and density 3, this gives (1080 - 144) / 3 = 312 wide and 424
         * high.
         */
        private int tempWidth_grid = (int) DoubleUtils.div(Fragment_Main_1.this.ScreenWidth - MarketUtils.dip2px(mContext, 48),3);
        private int tempHeight_grid = (int) (tempWidth_grid * 1.36);
        /**
         * Data count for the current layout: grid rows in mode 1, users in mode 2, and 0 for any
         * other mode.
         */
        @Override
        public int GetItemCount() {
            if(type_meet==1){
                return userInfoVec_grid.size();
            }else if(type_meet==2){
                return userInfoVec.size();
            }
            return 0;
        }

        /**
         * Shows a one-based page label over the photo pager when there are at least two pages; for
         * example, the second of four gives 2/4. A single page or an empty pager hides the label.
         */
        private void setView_poing(TextView tv,int count,int position){
            if(count>1){
                tv.setVisibility(View.VISIBLE);
                tv.setText((position+1)+"/"+count);
            }else{
                tv.setVisibility(View.GONE);
            }
        }

        /**
         * The last adapter position is the footer slot: TYPE_FOOTER when isFullScreen is set,
         * otherwise TYPE_NULL. All other positions are grid rows in mode 1 and cards otherwise.
         */
        @Override
        public int getItemViewType(int position) {
            if (!isFullScreen && (position + 1 == getItemCount())) { //last position, list shorter than the screen
                return TYPE_NULL;
            } else if (isFullScreen && (position + 1 == getItemCount())) { //full screen
                return TYPE_FOOTER;
            } else {
                if(type_meet==1){
                    return TYPE_ITEM_1;
                }
            }
            return TYPE_ITEM_2;
        }

        /**
         * Inflates with no parent and sets the layout params by hand, so each item spans the list
         * width and wraps its height. The footer holder is also kept in footerHolder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                footerHolder = new FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM_2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby_spark, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new  ItemViewHolder(view);
            } else if (viewType == TYPE_ITEM_1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby_grid, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new  ItemViewHolder_grid(view);
            }
            return holder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The footer spins while more pages remain, meaning page_nearby times per_page_nearby
            // is below total_nearby, and only when its indicator is visible and loading is not
            // complete; otherwise the footer is hidden.
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder footerholder = (FooterViewHolder) holder;
                if ((page_nearby * per_page_nearby) < total_nearby) {
                    if (footerholder.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
                        footerholder.footerRiv.startRotate();
                    }
                } else {
                    footerholder.footerRiv.setVisibility(View.GONE);
                }
            } else if (holder instanceof  ItemViewHolder) {
                // Card binding builds a fresh pager adapter from this user's photos on each bind,
                // so recycled cards never show another user's pages.
                UserInfo userInfo = userInfoVec.get(position);
                RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(tempWidth, tempHeight);
                ItemViewHolder myholder = (ItemViewHolder) holder;
                myholder.viewpager.setLayoutParams(vp);
                final List<View> listview = GetListView(userInfo,tempWidth,tempHeight);
                MyViewPagerAdapter MyAdapter = new MyViewPagerAdapter(listview);
                myholder.viewpager.setAdapter(MyAdapter);
                setView_poing(myholder.tv_more_pic,listview.size(),0);
                // The listener is replaced on every bind and captures this bind's holder and page
                // list, keeping the label in step with the pager shown.
                myholder.viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }
                    @Override
                    public void onPageSelected(int position) {
                        setView_poing(((ItemViewHolder) holder).tv_more_pic,listview.size(),position);
                    }
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                if(userInfo.is_vip==1){
                    myholder.img_vip.setVisibility(View.VISIBLE);
                    myholder.img_message.setImageResource(R.mipmap.meet_message_vip);
                }else{
                    myholder.img_vip.setVisibility(View.GONE);
                    myholder.img_message.setImageResource(R.mipmap.meet_message);
                }

                // The more-pictures marker follows photo_num from the server, not the number of
                // pages built from photos.
                if(userInfo.photo_num>1){
                    myholder.layout_more_pic.setVisibility(View.VISIBLE);
                }else{
                    myholder.layout_more_pic.setVisibility(View.GONE);
                }

                if(userInfo.is_online==1){
                    myholder.img_online.setVisibility(View.VISIBLE);
                }else{
                    myholder.img_online.setVisibility(View.GONE);
                }

                if (userInfo.gender == 1) {
                    myholder.layout_info.setBackgroundResource(R.drawable.bg_nearby_male);
                    myholder.img_sex.setImageResource(R.mipmap.ic_nearby_male);
                } else if (userInfo.gender == 2) {
                    myholder.layout_info.setBackgroundResource(R.drawable.bg_nearby_female);
                    myholder.img_sex.setImageResource(R.mipmap.ic_nearby_female);
                }
                myholder.tv_age.setText(MarketUtils.GetUserAgeByBirthday(userInfo.birth));
                myholder.tv_name.setText(userInfo.nickname);
                if(userInfo.verified==1){
                    myholder.img_verified.setVisibility(View.VISIBLE);
                }else{
                    myholder.img_verified.setVisibility(View.GONE);
                }

                // Joins the available place parts as city name, state name and country ISO, each
                // name followed by a comma and a space; missing parts are skipped.
                String location = "";
                if(userInfo.city!=null){
                    location += userInfo.city.name +", ";
                }
                if(userInfo.state!=null){
                    location += userInfo.state.name +", ";
                }
                if(userInfo.country!=null){
                    location += userInfo.country.iso;
                }
                myholder.tv_location.setText(location);

                // Opens the chat screen with the user's details. Status 1 is passed as is_block 1
                // and any other status as 0, while is_blocked is passed through unchanged.
                myholder.img_message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityMessage.class);
                        intent.putExtra("user_id", userInfo.user_id);
                        intent.putExtra("nickname", userInfo.nickname);
                        intent.putExtra("photo_url", userInfo.photo_url);
                        intent.putExtra("is_vip", userInfo.is_vip);
                        intent.putExtra("is_other_side_sent", userInfo.is_other_side_sent);
                        if (userInfo.status == 1) {
                            intent.putExtra("is_block", 1);
                        } else {
                            intent.putExtra("is_block", 0);
                        }
                        intent.putExtra("is_blocked", userInfo.is_blocked);
                        startActivity(intent);
                    }
                });

            } else if (holder instanceof  ItemViewHolder_grid) {
                // Grid binding fills each of the three slots from its user or makes the slot
                // INVISIBLE. INVISIBLE keeps the slot's space, so the remaining cells stay in
                // their columns.
                UserInfo_Winked userInfo_winked = userInfoVec_grid.get(position);

                if(userInfo_winked.userInfo_1!=null){
                    ((ItemViewHolder_grid) holder).layout_user_1.setVisibility(View.VISIBLE);
                    final UserInfo userInfo = userInfo_winked.userInfo_1;
                    // The cell and its VIP overlay get the same computed size, so the overlay
                    // covers the cell exactly.
                    RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(tempWidth_grid, tempHeight_grid);
                    ((ItemViewHolder_grid) holder).layout_item_1.setLayoutParams(vp);
                    ((ItemViewHolder_grid) holder).layout_vip_1.setLayoutParams(vp);
                    // With an empty photo_url the cell shows the placeholder, so a recycled cell
                    // does not keep another user's photo.
                    if (!TextUtils.isEmpty(userInfo.photo_url)) {
                        // Photos skip the disk cache, get GlideRoundTransform(6), and show
                        // default_pic while loading.
                        RequestOptions requestoption = new RequestOptions();
                        requestoption.diskCacheStrategy(DiskCacheStrategy.NONE);
                        requestoption.transform(new GlideRoundTransform(6));
                        requestoption.placeholder(R.mipmap.default_pic);
                        Glide.with(mContext).load(userInfo.photo_url).apply(requestoption).into(((ItemViewHolder_grid) holder).img_head_1);
                    }else{
                        Glide.with(mContext).load(R.mipmap.default_pic).into(((ItemViewHolder_grid) holder).img_head_1);
                    }

                    ((ItemViewHolder_grid) holder).img_head_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, ActivityUserHomePage.class);
                            intent.putExtra("user_id", userInfo.user_id);
                            startActivity(intent);
                        }
                    });
                    
                    if (userInfo.is_online == 1) {
                        ((ItemViewHolder_grid) holder).img_online_1.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder_grid) holder).img_online_1.setVisibility(View.GONE);
                    }
                    // is_vip 0 hides the VIP overlay and uses the plain message icon; any other
                    // value shows the overlay.
                    if (userInfo.is_vip == 0) { //Non-VIP
                        ((ItemViewHolder_grid) holder).layout_vip_1.setVisibility(View.GONE);
                        ((ItemViewHolder_grid) holder).img_message_1.setImageResource(R.mipmap.main_gridview_msg_1);
                    } else { //VIP
                        ((ItemViewHolder_grid) holder).layout_vip_1.setVisibility(View.VISIBLE);
                        ((ItemViewHolder_grid) holder).img_message_1.setImageResource(R.mipmap.main_gridview_msg_2);
                    }

                    if (userInfo.gender == 1) {
                        ((ItemViewHolder_grid) holder).layout_info_1.setBackgroundResource(R.drawable.bg_nearby_male);
                        ((ItemViewHolder_grid) holder).img_sex_1.setImageResource(R.mipmap.ic_nearby_male);
                    } else if (userInfo.gender == 2) {
                        ((ItemViewHolder_grid) holder).layout_info_1.setBackgroundResource(R.drawable.bg_nearby_female);
                        ((ItemViewHolder_grid) holder).img_sex_1.setImageResource(R.mipmap.ic_nearby_female);
                    }

                    ((ItemViewHolder_grid) holder).tv_age_1.setText(MarketUtils.GetUserAgeByBirthday(userInfo.birth));
                    ((ItemViewHolder_grid) holder).tv_name_1.setText(userInfo.nickname);
                    
                    ((ItemViewHolder_grid) holder).img_message_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityMessage.class);
                            intent.putExtra("user_id", userInfo.user_id);
                            intent.putExtra("nickname", userInfo.nickname);
                            intent.putExtra("photo_url", userInfo.photo_url);
                            intent.putExtra("is_vip", userInfo.is_vip);
                            intent.putExtra("is_other_side_sent", userInfo.is_other_side_sent);
                            if (userInfo.status == 1) {
                                intent.putExtra("is_block", 1);
                            } else {
                                intent.putExtra("is_block", 0);
                            }
                            intent.putExtra("is_blocked", userInfo.is_blocked);
                            startActivity(intent);
                        }
                    });

                }else{
                    ((ItemViewHolder_grid) holder).layout_user_1.setVisibility(View.INVISIBLE);
                }

                // Second slot, bound from userInfo_2 the same way as the first.
                if(userInfo_winked.userInfo_2!=null){
                    ((ItemViewHolder_grid) holder).layout_user_2.setVisibility(View.VISIBLE);
                    final UserInfo userInfo = userInfo_winked.userInfo_2;
                    RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(tempWidth_grid, tempHeight_grid);
                    ((ItemViewHolder_grid) holder).layout_item_2.setLayoutParams(vp);
                    ((ItemViewHolder_grid) holder).layout_vip_2.setLayoutParams(vp);
                    if (!TextUtils.isEmpty(userInfo.photo_url)) {
                        RequestOptions requestoption = new RequestOptions();
                        requestoption.diskCacheStrategy(DiskCacheStrategy.NONE);
                        requestoption.transform(new GlideRoundTransform(6));
                        requestoption.placeholder(R.mipmap.default_pic);
                        Glide.with(mContext).load(userInfo.photo_url).apply(requestoption).into(((ItemViewHolder_grid) holder).img_head_2);
                    }else{
                        Glide.with(mContext).load(R.mipmap.default_pic).into(((ItemViewHolder_grid) holder).img_head_2);
                    }
                    ((ItemViewHolder_grid) holder).img_head_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, ActivityUserHomePage.class);
                            intent.putExtra("user_id", userInfo.user_id);
                            startActivity(intent);
                        }
                    });

                    if (userInfo.is_online == 1) {
                        ((ItemViewHolder_grid) holder).img_online_2.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder_grid) holder).img_online_2.setVisibility(View.GONE);
                    }
                    if (userInfo.is_vip == 0) { //Non-VIP
                        ((ItemViewHolder_grid) holder).layout_vip_2.setVisibility(View.GONE);
                        ((ItemViewHolder_grid) holder).img_message_2.setImageResource(R.mipmap.main_gridview_msg_1);
                    } else { //VIP
                        ((ItemViewHolder_grid) holder).layout_vip_2.setVisibility(View.VISIBLE);
                        ((ItemViewHolder_grid) holder).img_message_2.setImageResource(R.mipmap.main_gridview_msg_2);
                    }

                    if (userInfo.gender == 1) {
                        ((ItemViewHolder_grid) holder).layout_info_2.setBackgroundResource(R.drawable.bg_nearby_male);
                        ((ItemViewHolder_grid) holder).img_sex_2.setImageResource(R.mipmap.ic_nearby_male);
                    } else if (userInfo.gender == 2) {
                        ((ItemViewHolder_grid) holder).layout_info_2.setBackgroundResource(R.drawable.bg_nearby_female);
                        ((ItemViewHolder_grid) holder).img_sex_2.setImageResource(R.mipmap.ic_nearby_female);
                    }

                    ((ItemViewHolder_grid) holder).tv_age_2.setText(MarketUtils.GetUserAgeByBirthday(userInfo.birth));
                    ((ItemViewHolder_grid) holder).tv_name_2.setText(userInfo.nickname);
                    
                    ((ItemViewHolder_grid) holder).img_message_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityMessage.class);
                            intent.putExtra("user_id", userInfo.user_id);
                            intent.putExtra("nickname", userInfo.nickname);
                            intent.putExtra("photo_url", userInfo.photo_url);
                            intent.putExtra("is_vip", userInfo.is_vip);
                            intent.putExtra("is_other_side_sent", userInfo.is_other_side_sent);
                            if (userInfo.status == 1) {
                                intent.putExtra("is_block", 1);
                            } else {
                                intent.putExtra("is_block", 0);
                            }
                            intent.putExtra("is_blocked", userInfo.is_blocked);
                            startActivity(intent);
                        }
                    });

                }else{
                    ((ItemViewHolder_grid) holder).layout_user_2.setVisibility(View.INVISIBLE);
                }

                // Third slot, bound from userInfo_3; in a short last row it is null and hidden.
                if(userInfo_winked.userInfo_3!=null){
                    ((ItemViewHolder_grid) holder).layout_user_3.setVisibility(View.VISIBLE);
                    final UserInfo userInfo = userInfo_winked.userInfo_3;
                    RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(tempWidth_grid, tempHeight_grid);
                    ((ItemViewHolder_grid) holder).layout_item_3.setLayoutParams(vp);
                    ((ItemViewHolder_grid) holder).layout_vip_3.setLayoutParams(vp);
                    if (!TextUtils.isEmpty(userInfo.photo_url)) {
                        RequestOptions requestoption = new RequestOptions();
                        requestoption.diskCacheStrategy(DiskCacheStrategy.NONE);
                        requestoption.transform(new GlideRoundTransform(6));
                        requestoption.placeholder(R.mipmap.default_pic);
                        Glide.with(mContext).load(userInfo.photo_url).apply(requestoption).into(((ItemViewHolder_grid) holder).img_head_3);
                    }else{
                        Glide.with(mContext).load(R.mipmap.default_pic).into(((ItemViewHolder_grid) holder).img_head_3);
                    }
                    ((ItemViewHolder_grid) holder).img_head_3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, ActivityUserHomePage.class);
                            intent.putExtra("user_id", userInfo.user_id);
                            startActivity(intent);
                        }
                    });

                    if (userInfo.is_online == 1) {
                        ((ItemViewHolder_grid) holder).img_online_3.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder_grid) holder).img_online_3.setVisibility(View.GONE);
                    }
                    if (userInfo.is_vip == 0) { //Non-VIP
                        ((ItemViewHolder_grid) holder).layout_vip_3.setVisibility(View.GONE);
                        ((ItemViewHolder_grid) holder).img_message_3.setImageResource(R.mipmap.main_gridview_msg_1);
                    } else { //VIP
                        ((ItemViewHolder_grid) holder).layout_vip_3.setVisibility(View.VISIBLE);
                        ((ItemViewHolder_grid) holder).img_message_3.setImageResource(R.mipmap.main_gridview_msg_2);
                    }

                    if (userInfo.gender == 1) {
                        ((ItemViewHolder_grid) holder).layout_info_3.setBackgroundResource(R.drawable.bg_nearby_male);
                        ((ItemViewHolder_grid) holder).img_sex_3.setImageResource(R.mipmap.ic_nearby_male);
                    } else if (userInfo.gender == 2) {
                        ((ItemViewHolder_grid) holder).layout_info_3.setBackgroundResource(R.drawable.bg_nearby_female);
                        ((ItemViewHolder_grid) holder).img_sex_3.setImageResource(R.mipmap.ic_nearby_female);
                    }

                    ((ItemViewHolder_grid) holder).tv_age_3.setText(MarketUtils.GetUserAgeByBirthday(userInfo.birth));
                    ((ItemViewHolder_grid) holder).tv_name_3.setText(userInfo.nickname);

                    ((ItemViewHolder_grid) holder).img_message_3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityMessage.class);
                            intent.putExtra("user_id", userInfo.user_id);
                            intent.putExtra("nickname", userInfo.nickname);
                            intent.putExtra("photo_url", userInfo.photo_url);
                            intent.putExtra("is_vip", userInfo.is_vip);
                            intent.putExtra("is_other_side_sent", userInfo.is_other_side_sent);
                            if (userInfo.status == 1) {
                                intent.putExtra("is_block", 1);
                            } else {
                                intent.putExtra("is_block", 0);
                            }
                            intent.putExtra("is_blocked", userInfo.is_blocked);
                            startActivity(intent);
                        }
                    });

                }else{
                    ((ItemViewHolder_grid) holder).layout_user_3.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Holds three copies of one cell layout. The copies share child ids, so each lookup runs
         * inside its own layout_user container; a lookup from itemView would find the first copy's
         * child for all three.
         */
        public class ItemViewHolder_grid extends RecyclerView.ViewHolder {
            public View layout_user_1;
            public RelativeLayout layout_item_1,layout_vip_1;
            public ImageView img_head_1;
            public LinearLayout layout_info_1;
            public ImageView img_sex_1;
            public TextView tv_age_1,tv_name_1;
            public ImageView img_message_1,img_online_1;

            public View layout_user_2;
            public RelativeLayout layout_item_2,layout_vip_2;
            public ImageView img_head_2;
            public LinearLayout layout_info_2;
            public ImageView img_sex_2;
            public TextView tv_age_2,tv_name_2;
            public ImageView img_message_2,img_online_2;

            public View layout_user_3;
            public RelativeLayout layout_item_3,layout_vip_3;
            public ImageView img_head_3;
            public LinearLayout layout_info_3;
            public ImageView img_sex_3;
            public TextView tv_age_3,tv_name_3;
            public ImageView img_message_3,img_online_3;

            public ItemViewHolder_grid(View itemView) {
                super(itemView);

                layout_user_1 = itemView.findViewById(R.id.layout_user_1);
                layout_item_1 = layout_user_1.findViewById(R.id.layout_item);
                layout_vip_1 = layout_user_1.findViewById(R.id.layout_vip);
                img_head_1 = layout_user_1.findViewById(R.id.img_head);
                layout_info_1 = layout_user_1.findViewById(R.id.layout_info);
                img_sex_1 = layout_user_1.findViewById(R.id.img_sex);
                tv_age_1 = layout_user_1.findViewById(R.id.tv_age);
                tv_name_1 = layout_user_1.findViewById(R.id.tv_name);
                img_message_1 = layout_user_1.findViewById(R.id.img_message);
                img_online_1 = layout_user_1.findViewById(R.id.img_online);

                layout_user_2 = itemView.findViewById(R.id.layout_user_2);
                layout_item_2 = layout_user_2.findViewById(R.id.layout_item);
                layout_vip_2 = layout_user_2.findViewById(R.id.layout_vip);
                img_head_2 = layout_user_2.findViewById(R.id.img_head);
                layout_info_2 = layout_user_2.findViewById(R.id.layout_info);
                img_sex_2 = layout_user_2.findViewById(R.id.img_sex);
                tv_age_2 = layout_user_2.findViewById(R.id.tv_age);
                tv_name_2 = layout_user_2.findViewById(R.id.tv_name);
                img_message_2 = layout_user_2.findViewById(R.id.img_message);
                img_online_2 = layout_user_2.findViewById(R.id.img_online);

                layout_user_3 = itemView.findViewById(R.id.layout_user_3);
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
         * Card holder with the photo pager plus the name, age, gender, VIP, verified, online and
         * location views.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout_pic;
            public MyViewPager viewpager;
            public LinearLayout layout_more_pic;
            public TextView tv_more_pic;
            public ImageView img_vip;
            public LinearLayout layout_info;
            public ImageView img_sex;
            public TextView tv_age,tv_name;
            public ImageView img_message,img_verified,img_online;

            public TextView tv_location;


            public ItemViewHolder(View itemView) {
                super(itemView);
                layout_pic = itemView.findViewById(R.id.layout_pic);
                viewpager = itemView.findViewById(R.id.viewpager);
                layout_more_pic = itemView.findViewById(R.id.layout_more_pic);
                tv_more_pic = itemView.findViewById(R.id.tv_more_pic);
                img_vip = itemView.findViewById(R.id.img_vip);
                layout_info = itemView.findViewById(R.id.layout_info);
                img_sex = itemView.findViewById(R.id.img_sex);
                tv_age = itemView.findViewById(R.id.tv_age);
                tv_name = itemView.findViewById(R.id.tv_name);
                img_message = itemView.findViewById(R.id.img_message);
                tv_location = itemView.findViewById(R.id.tv_location);
                img_verified = itemView.findViewById(R.id.img_verified);
                img_online = itemView.findViewById(R.id.img_online);

            }

        }

    }

    /**
     * Vicinity list adapter, built like the meet adapter but reading userInfoVec_vicinity and
     * userInfoVec_grid_vicinity according to type_vicinity. The cards differ: one photo page from
     * photo_url, a distance text when present, a message button gated on api_version, and no
     * online or more-pictures marker.
     */
    public class UserInfoVicinityAdapter extends SwipeRecyclerViewAdapter {
        private static final int TYPE_FOOTER = 1;
        /**
         * View types are 10 and 11 here, and 11 and 12 in the meet adapter; each adapter compares
         * only against its own constants.
         */
        protected static final int TYPE_ITEM_1 = 10;
        protected static final int TYPE_ITEM_2 = 11;
        private static final int TYPE_NULL = -1;
        /**
         * Same size formulas as the meet adapter, so the same 1008 by 917 card and 312 by 424 cell
         * on a 1080 px screen at density 3.
         */
        private int tempWidth = Fragment_Main_1.this.ScreenWidth - MarketUtils.dip2px(mContext, 24);
        private int tempHeight = (int) (tempWidth * 0.91);
        private int tempWidth_grid = (int) DoubleUtils.div(Fragment_Main_1.this.ScreenWidth - MarketUtils.dip2px(mContext, 48),3);
        private int tempHeight_grid = (int) (tempWidth_grid * 1.36);
        @Override
        public int GetItemCount() {
            if(type_vicinity==1){
                return userInfoVec_grid_vicinity.size();
            }else if(type_vicinity==2){
                return userInfoVec_vicinity.size();
            }

            return 0;
        }

        private void setView_poing(TextView tv,int count,int position){
            if(count>1){
                tv.setVisibility(View.VISIBLE);
                tv.setText((position+1)+"/"+count);
            }else{
                tv.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (!isFullScreen && (position + 1 == getItemCount())) { //last position, list shorter than the screen
                return TYPE_NULL;
            } else if (isFullScreen && (position + 1 == getItemCount())) { //full screen
                return TYPE_FOOTER;
            } else {
                if(type_vicinity==1){
                    return TYPE_ITEM_1;
                }
            }
            return TYPE_ITEM_2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                footerHolder = new FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM_2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby_spark, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new  ItemViewHolder(view);
            } else if (viewType == TYPE_ITEM_1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby_grid, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new  ItemViewHolder_grid(view);
            }
            return holder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder footerholder = (FooterViewHolder) holder;
                // More users remain while the loaded list is shorter than total_vicinity, for
                // example 60 loaded of 75. Once the list reaches or passes the total, the spinner
                // is hidden.
                if ((userInfoVec_vicinity.size() >= total_vicinity)) {
                    footerholder.footerRiv.setVisibility(View.GONE);
                } else {
                    if (footerholder.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
                        footerholder.footerRiv.startRotate();
                    }
                }
            } else if (holder instanceof  ItemViewHolder) {
                final UserInfo userInfo = userInfoVec_vicinity.get(position);
                RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(tempWidth, tempHeight);
                ItemViewHolder myholder = (ItemViewHolder) holder;
                myholder.viewpager.setLayoutParams(vp);
                // Always a single page built from photo_url, so the page label is hidden and there
                // is nothing to swipe to.
                final List<View> listview = GetListView_Verified(userInfo,tempWidth,tempHeight);
                MyViewPagerAdapter MyAdapter = new MyViewPagerAdapter(listview);
                myholder.viewpager.setAdapter(MyAdapter);
                setView_poing(myholder.tv_more_pic,listview.size(),0);
                myholder.viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }
                    @Override
                    public void onPageSelected(int position) {
                        setView_poing(((ItemViewHolder) holder).tv_more_pic,listview.size(),position);
                    }
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                // The message button shows only when api_version is 3 or more.
                if(userInfo.api_version>=3){
                    myholder.img_message.setVisibility(View.VISIBLE);
                }else{
                    myholder.img_message.setVisibility(View.GONE);
                }

                if(userInfo.is_vip==1){
                    myholder.img_vip.setVisibility(View.VISIBLE);
                    myholder.img_message.setImageResource(R.mipmap.meet_message_vip);
                }else{
                    myholder.img_vip.setVisibility(View.GONE);
                    myholder.img_message.setImageResource(R.mipmap.meet_message);
                }

                // Always hidden, since the card has one page.
                myholder.layout_more_pic.setVisibility(View.GONE);

                if (userInfo.gender == 1) {
                    myholder.layout_info.setBackgroundResource(R.drawable.bg_nearby_male);
                    myholder.img_sex.setImageResource(R.mipmap.ic_nearby_male);
                } else if (userInfo.gender == 2) {
                    myholder.layout_info.setBackgroundResource(R.drawable.bg_nearby_female);
                    myholder.img_sex.setImageResource(R.mipmap.ic_nearby_female);
                }
                myholder.tv_age.setText(MarketUtils.GetUserAgeByBirthday(userInfo.birth));
                myholder.tv_name.setText(userInfo.nickname);
                if(userInfo.verified==1){
                    myholder.img_verified.setVisibility(View.VISIBLE);
                }else{
                    myholder.img_verified.setVisibility(View.GONE);
                }
                // A non-empty distance string replaces the place text; otherwise the city, state
                // and ISO text is built as in the meet card.
                if(TextUtils.isEmpty(userInfo.distance)){
                    String location = "";
                    if(userInfo.city!=null){
                        location += userInfo.city.name +", ";
                    }
                    if(userInfo.state!=null){
                        location += userInfo.state.name +", ";
                    }
                    if(userInfo.country!=null){
                        location += userInfo.country.iso;
                    }
                    myholder.tv_location.setText(location);
                }else{
                    myholder.tv_location.setText(userInfo.distance);
                }

                myholder.img_message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ActivityMessage.class);
                        intent.putExtra("user_id", userInfo.user_id);
                        intent.putExtra("nickname", userInfo.nickname);
                        intent.putExtra("photo_url", userInfo.photo_url);
                        intent.putExtra("is_vip", userInfo.is_vip);
                        intent.putExtra("is_other_side_sent", userInfo.is_other_side_sent);
                        if (userInfo.status == 1) {
                            intent.putExtra("is_block", 1);
                        } else {
                            intent.putExtra("is_block", 0);
                        }
                        intent.putExtra("is_blocked", userInfo.is_blocked);
                        startActivity(intent);
                    }
                });

            } else if (holder instanceof  ItemViewHolder_grid) {
                // Grid binding identical to the meet adapter's, over userInfoVec_grid_vicinity.
                UserInfo_Winked userInfo_winked = userInfoVec_grid_vicinity.get(position);

                if(userInfo_winked.userInfo_1!=null){
                    ((ItemViewHolder_grid) holder).layout_user_1.setVisibility(View.VISIBLE);
                    final UserInfo userInfo = userInfo_winked.userInfo_1;
                    RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(tempWidth_grid, tempHeight_grid);
                    ((ItemViewHolder_grid) holder).layout_item_1.setLayoutParams(vp);
                    ((ItemViewHolder_grid) holder).layout_vip_1.setLayoutParams(vp);
                    if (!TextUtils.isEmpty(userInfo.photo_url)) {
                        RequestOptions requestoption = new RequestOptions();
                        requestoption.diskCacheStrategy(DiskCacheStrategy.NONE);
                        requestoption.transform(new GlideRoundTransform(6));
                        requestoption.placeholder(R.mipmap.default_pic);
                        Glide.with(mContext).load(userInfo.photo_url).apply(requestoption).into(((ItemViewHolder_grid) holder).img_head_1);
                    }else{
                        Glide.with(mContext).load(R.mipmap.default_pic).into(((ItemViewHolder_grid) holder).img_head_1);
                    }

                    ((ItemViewHolder_grid) holder).img_head_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, ActivityUserHomePage.class);
                            intent.putExtra("user_id", userInfo.user_id);
                            startActivity(intent);
                        }
                    });

                    if (userInfo.is_online == 1) {
                        ((ItemViewHolder_grid) holder).img_online_1.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder_grid) holder).img_online_1.setVisibility(View.GONE);
                    }
                    if (userInfo.is_vip == 0) { //Non-VIP
                        ((ItemViewHolder_grid) holder).layout_vip_1.setVisibility(View.GONE);
                        ((ItemViewHolder_grid) holder).img_message_1.setImageResource(R.mipmap.main_gridview_msg_1);
                    } else { //VIP
                        ((ItemViewHolder_grid) holder).layout_vip_1.setVisibility(View.VISIBLE);
                        ((ItemViewHolder_grid) holder).img_message_1.setImageResource(R.mipmap.main_gridview_msg_2);
                    }

                    if (userInfo.gender == 1) {
                        ((ItemViewHolder_grid) holder).layout_info_1.setBackgroundResource(R.drawable.bg_nearby_male);
                        ((ItemViewHolder_grid) holder).img_sex_1.setImageResource(R.mipmap.ic_nearby_male);
                    } else if (userInfo.gender == 2) {
                        ((ItemViewHolder_grid) holder).layout_info_1.setBackgroundResource(R.drawable.bg_nearby_female);
                        ((ItemViewHolder_grid) holder).img_sex_1.setImageResource(R.mipmap.ic_nearby_female);
                    }

                    ((ItemViewHolder_grid) holder).tv_age_1.setText(MarketUtils.GetUserAgeByBirthday(userInfo.birth));
                    ((ItemViewHolder_grid) holder).tv_name_1.setText(userInfo.nickname);

                    ((ItemViewHolder_grid) holder).img_message_1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityMessage.class);
                            intent.putExtra("user_id", userInfo.user_id);
                            intent.putExtra("nickname", userInfo.nickname);
                            intent.putExtra("photo_url", userInfo.photo_url);
                            intent.putExtra("is_vip", userInfo.is_vip);
                            intent.putExtra("is_other_side_sent", userInfo.is_other_side_sent);
                            if (userInfo.status == 1) {
                                intent.putExtra("is_block", 1);
                            } else {
                                intent.putExtra("is_block", 0);
                            }
                            intent.putExtra("is_blocked", userInfo.is_blocked);
                            startActivity(intent);
                        }
                    });

                }else{
                    ((ItemViewHolder_grid) holder).layout_user_1.setVisibility(View.INVISIBLE);
                }

                // Second slot, bound from userInfo_2 the same way as the first.
                if(userInfo_winked.userInfo_2!=null){
                    ((ItemViewHolder_grid) holder).layout_user_2.setVisibility(View.VISIBLE);
                    final UserInfo userInfo = userInfo_winked.userInfo_2;
                    RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(tempWidth_grid, tempHeight_grid);
                    ((ItemViewHolder_grid) holder).layout_item_2.setLayoutParams(vp);
                    ((ItemViewHolder_grid) holder).layout_vip_2.setLayoutParams(vp);
                    if (!TextUtils.isEmpty(userInfo.photo_url)) {
                        RequestOptions requestoption = new RequestOptions();
                        requestoption.diskCacheStrategy(DiskCacheStrategy.NONE);
                        requestoption.transform(new GlideRoundTransform(6));
                        requestoption.placeholder(R.mipmap.default_pic);
                        Glide.with(mContext).load(userInfo.photo_url).apply(requestoption).into(((ItemViewHolder_grid) holder).img_head_2);
                    }else{
                        Glide.with(mContext).load(R.mipmap.default_pic).into(((ItemViewHolder_grid) holder).img_head_2);
                    }
                    ((ItemViewHolder_grid) holder).img_head_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, ActivityUserHomePage.class);
                            intent.putExtra("user_id", userInfo.user_id);
                            startActivity(intent);
                        }
                    });

                    if (userInfo.is_online == 1) {
                        ((ItemViewHolder_grid) holder).img_online_2.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder_grid) holder).img_online_2.setVisibility(View.GONE);
                    }
                    if (userInfo.is_vip == 0) { //Non-VIP
                        ((ItemViewHolder_grid) holder).layout_vip_2.setVisibility(View.GONE);
                        ((ItemViewHolder_grid) holder).img_message_2.setImageResource(R.mipmap.main_gridview_msg_1);
                    } else { //VIP
                        ((ItemViewHolder_grid) holder).layout_vip_2.setVisibility(View.VISIBLE);
                        ((ItemViewHolder_grid) holder).img_message_2.setImageResource(R.mipmap.main_gridview_msg_2);
                    }

                    if (userInfo.gender == 1) {
                        ((ItemViewHolder_grid) holder).layout_info_2.setBackgroundResource(R.drawable.bg_nearby_male);
                        ((ItemViewHolder_grid) holder).img_sex_2.setImageResource(R.mipmap.ic_nearby_male);
                    } else if (userInfo.gender == 2) {
                        ((ItemViewHolder_grid) holder).layout_info_2.setBackgroundResource(R.drawable.bg_nearby_female);
                        ((ItemViewHolder_grid) holder).img_sex_2.setImageResource(R.mipmap.ic_nearby_female);
                    }

                    ((ItemViewHolder_grid) holder).tv_age_2.setText(MarketUtils.GetUserAgeByBirthday(userInfo.birth));
                    ((ItemViewHolder_grid) holder).tv_name_2.setText(userInfo.nickname);

                    ((ItemViewHolder_grid) holder).img_message_2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityMessage.class);
                            intent.putExtra("user_id", userInfo.user_id);
                            intent.putExtra("nickname", userInfo.nickname);
                            intent.putExtra("photo_url", userInfo.photo_url);
                            intent.putExtra("is_vip", userInfo.is_vip);
                            intent.putExtra("is_other_side_sent", userInfo.is_other_side_sent);
                            if (userInfo.status == 1) {
                                intent.putExtra("is_block", 1);
                            } else {
                                intent.putExtra("is_block", 0);
                            }
                            intent.putExtra("is_blocked", userInfo.is_blocked);
                            startActivity(intent);
                        }
                    });

                }else{
                    ((ItemViewHolder_grid) holder).layout_user_2.setVisibility(View.INVISIBLE);
                }

                // Third slot, bound from userInfo_3; in a short last row it is null and hidden.
                if(userInfo_winked.userInfo_3!=null){
                    ((ItemViewHolder_grid) holder).layout_user_3.setVisibility(View.VISIBLE);
                    final UserInfo userInfo = userInfo_winked.userInfo_3;
                    RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(tempWidth_grid, tempHeight_grid);
                    ((ItemViewHolder_grid) holder).layout_item_3.setLayoutParams(vp);
                    ((ItemViewHolder_grid) holder).layout_vip_3.setLayoutParams(vp);
                    if (!TextUtils.isEmpty(userInfo.photo_url)) {
                        RequestOptions requestoption = new RequestOptions();
                        requestoption.diskCacheStrategy(DiskCacheStrategy.NONE);
                        requestoption.transform(new GlideRoundTransform(6));
                        requestoption.placeholder(R.mipmap.default_pic);
                        Glide.with(mContext).load(userInfo.photo_url).apply(requestoption).into(((ItemViewHolder_grid) holder).img_head_3);
                    }else{
                        Glide.with(mContext).load(R.mipmap.default_pic).into(((ItemViewHolder_grid) holder).img_head_3);
                    }
                    ((ItemViewHolder_grid) holder).img_head_3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mContext, ActivityUserHomePage.class);
                            intent.putExtra("user_id", userInfo.user_id);
                            startActivity(intent);
                        }
                    });

                    if (userInfo.is_online == 1) {
                        ((ItemViewHolder_grid) holder).img_online_3.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder_grid) holder).img_online_3.setVisibility(View.GONE);
                    }
                    if (userInfo.is_vip == 0) { //Non-VIP
                        ((ItemViewHolder_grid) holder).layout_vip_3.setVisibility(View.GONE);
                        ((ItemViewHolder_grid) holder).img_message_3.setImageResource(R.mipmap.main_gridview_msg_1);
                    } else { //VIP
                        ((ItemViewHolder_grid) holder).layout_vip_3.setVisibility(View.VISIBLE);
                        ((ItemViewHolder_grid) holder).img_message_3.setImageResource(R.mipmap.main_gridview_msg_2);
                    }

                    if (userInfo.gender == 1) {
                        ((ItemViewHolder_grid) holder).layout_info_3.setBackgroundResource(R.drawable.bg_nearby_male);
                        ((ItemViewHolder_grid) holder).img_sex_3.setImageResource(R.mipmap.ic_nearby_male);
                    } else if (userInfo.gender == 2) {
                        ((ItemViewHolder_grid) holder).layout_info_3.setBackgroundResource(R.drawable.bg_nearby_female);
                        ((ItemViewHolder_grid) holder).img_sex_3.setImageResource(R.mipmap.ic_nearby_female);
                    }

                    ((ItemViewHolder_grid) holder).tv_age_3.setText(MarketUtils.GetUserAgeByBirthday(userInfo.birth));
                    ((ItemViewHolder_grid) holder).tv_name_3.setText(userInfo.nickname);

                    ((ItemViewHolder_grid) holder).img_message_3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityMessage.class);
                            intent.putExtra("user_id", userInfo.user_id);
                            intent.putExtra("nickname", userInfo.nickname);
                            intent.putExtra("photo_url", userInfo.photo_url);
                            intent.putExtra("is_vip", userInfo.is_vip);
                            intent.putExtra("is_other_side_sent", userInfo.is_other_side_sent);
                            if (userInfo.status == 1) {
                                intent.putExtra("is_block", 1);
                            } else {
                                intent.putExtra("is_block", 0);
                            }
                            intent.putExtra("is_blocked", userInfo.is_blocked);
                            startActivity(intent);
                        }
                    });

                }else{
                    ((ItemViewHolder_grid) holder).layout_user_3.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Same scoped lookups as the meet grid holder, for the same reason of shared child ids.
         */
        public class ItemViewHolder_grid extends RecyclerView.ViewHolder {
            public View layout_user_1;
            public RelativeLayout layout_item_1,layout_vip_1;
            public ImageView img_head_1;
            public LinearLayout layout_info_1;
            public ImageView img_sex_1;
            public TextView tv_age_1,tv_name_1;
            public ImageView img_message_1,img_online_1;

            public View layout_user_2;
            public RelativeLayout layout_item_2,layout_vip_2;
            public ImageView img_head_2;
            public LinearLayout layout_info_2;
            public ImageView img_sex_2;
            public TextView tv_age_2,tv_name_2;
            public ImageView img_message_2,img_online_2;

            public View layout_user_3;
            public RelativeLayout layout_item_3,layout_vip_3;
            public ImageView img_head_3;
            public LinearLayout layout_info_3;
            public ImageView img_sex_3;
            public TextView tv_age_3,tv_name_3;
            public ImageView img_message_3,img_online_3;

            public ItemViewHolder_grid(View itemView) {
                super(itemView);

                layout_user_1 = itemView.findViewById(R.id.layout_user_1);
                layout_item_1 = layout_user_1.findViewById(R.id.layout_item);
                layout_vip_1 = layout_user_1.findViewById(R.id.layout_vip);
                img_head_1 = layout_user_1.findViewById(R.id.img_head);
                layout_info_1 = layout_user_1.findViewById(R.id.layout_info);
                img_sex_1 = layout_user_1.findViewById(R.id.img_sex);
                tv_age_1 = layout_user_1.findViewById(R.id.tv_age);
                tv_name_1 = layout_user_1.findViewById(R.id.tv_name);
                img_message_1 = layout_user_1.findViewById(R.id.img_message);
                img_online_1 = layout_user_1.findViewById(R.id.img_online);

                layout_user_2 = itemView.findViewById(R.id.layout_user_2);
                layout_item_2 = layout_user_2.findViewById(R.id.layout_item);
                layout_vip_2 = layout_user_2.findViewById(R.id.layout_vip);
                img_head_2 = layout_user_2.findViewById(R.id.img_head);
                layout_info_2 = layout_user_2.findViewById(R.id.layout_info);
                img_sex_2 = layout_user_2.findViewById(R.id.img_sex);
                tv_age_2 = layout_user_2.findViewById(R.id.tv_age);
                tv_name_2 = layout_user_2.findViewById(R.id.tv_name);
                img_message_2 = layout_user_2.findViewById(R.id.img_message);
                img_online_2 = layout_user_2.findViewById(R.id.img_online);

                layout_user_3 = itemView.findViewById(R.id.layout_user_3);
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
         * Vicinity card holder; it has no online view, and the vicinity card binding does not set
         * one.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout_pic;
            public MyViewPager viewpager;
            public LinearLayout layout_more_pic;
            public TextView tv_more_pic;
            public ImageView img_vip;
            public LinearLayout layout_info;
            public ImageView img_sex;
            public TextView tv_age,tv_name;
            public ImageView img_message,img_verified;

            public TextView tv_location;


            public ItemViewHolder(View itemView) {
                super(itemView);
                layout_pic = itemView.findViewById(R.id.layout_pic);
                viewpager = itemView.findViewById(R.id.viewpager);
                layout_more_pic = itemView.findViewById(R.id.layout_more_pic);
                tv_more_pic = itemView.findViewById(R.id.tv_more_pic);
                img_vip = itemView.findViewById(R.id.img_vip);
                layout_info = itemView.findViewById(R.id.layout_info);
                img_sex = itemView.findViewById(R.id.img_sex);
                tv_age = itemView.findViewById(R.id.tv_age);
                tv_name = itemView.findViewById(R.id.tv_name);
                img_message = itemView.findViewById(R.id.img_message);
                tv_location = itemView.findViewById(R.id.tv_location);
                img_verified = itemView.findViewById(R.id.img_verified);

            }

        }

    }

    /**
     * Builds one pager page per photo, each sized to the card. A user with null or no photos gets
     * an empty list and so an empty pager.
     */
    private List<View> GetListView(final UserInfo model,int tempWidth,int tempHeight){
        List<View> listview = new ArrayList<View>();
        if(model.photos!=null && model.photos.size()>0){
            LayoutInflater inflater = LayoutInflater.from(mContext);
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(tempWidth, tempHeight);
            for(int i=0;i<model.photos.size();i++){
                final PhotoInfo photoInfo = model.photos.get(i);
                View view = inflater.inflate(R.layout.item_nearby_spark_sub, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                imageView.setLayoutParams(vp);
                // No load starts for an empty url, and any exception thrown while starting a load
                // is swallowed, so one photo's failure does not stop the pages after it.
                if (!TextUtils.isEmpty(photoInfo.url)) {
                    try{
                        RequestOptions requestoption = new RequestOptions();
                        requestoption.diskCacheStrategy(DiskCacheStrategy.NONE);
                        requestoption.placeholder(R.mipmap.head_default);
                        Glide.with(mContext).load(photoInfo.url).apply(requestoption).into(imageView);
                    }catch (Exception e){

                    }
                }

                // Each page opens the user's home page when tapped.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, ActivityUserHomePage.class);
                        intent.putExtra("user_id", model.user_id);
                        startActivity(intent);
                    }
                });
                listview.add(view);
            }
        }

        return listview;
    }

    /**
     * Builds exactly one page from photo_url, with the same size, cache and placeholder settings
     * as GetListView.
     */
    private List<View> GetListView_Verified(final UserInfo model,int tempWidth,int tempHeight){
        List<View> listview = new ArrayList<View>();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(tempWidth, tempHeight);
        View view = inflater.inflate(R.layout.item_nearby_spark_sub, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        imageView.setLayoutParams(vp);

        RequestOptions requestoption = new RequestOptions();
        requestoption.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestoption.placeholder(R.mipmap.head_default);
        Glide.with(mContext).load(model.photo_url).apply(requestoption).into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ActivityUserHomePage.class);
                intent.putExtra("user_id", model.user_id);
                startActivity(intent);
            }
        });
        listview.add(view);

        return listview;
    }

    /**
     * Pager adapter over a fixed list of prebuilt page views. instantiateItem and destroyItem add
     * and remove those same views, so the list must not change while the adapter is attached.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private List<View> mListViews;

        public MyViewPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mListViews.get(position));//Remove the view at the given index from the container
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mListViews.get(position), 0);//Add the view at the given index to the container and return it
            return mListViews.get(position);
        }

        @Override
        public int getCount() {
            return mListViews.size();//Returns the number of views
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;//The page object is the view itself
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }
    }

    /**
     * Routes app broadcasts by action. Registered without a handler, onReceive runs on the main
     * thread, so it can touch views directly.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On a saved filter change, the filter is reread from the database and the meet
            // spinner is shown if that tab is current. onRefresh then reloads page one of
            // whichever tab is current.
            if(action.equals("com.velberel.dating.search")){
                searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id",0));
                if(top_index==1){
                    mSwipeRefreshWidget_spark.setRefreshing(true);
                }
                Fragment_Main_1.this.onRefresh();
            }else if(action.equals("com.velberel.dating.refreshlikelist")){
                int user_id = intent.getIntExtra("user_id",0);
                if(userInfoVec!=null){
                    for(int i=0;i<userInfoVec.size();i++){
                        UserInfo userInfo = userInfoVec.get(i);
                        if(userInfo.user_id==user_id){
                            userInfo.is_liked = 1;
                            break;
                        }
                    }
                }
                if(userInfoVec_vicinity!=null && userInfoVec_vicinity.size()>0){
                    for(int i=0;i<userInfoVec_vicinity.size();i++){
                        UserInfo userInfo = userInfoVec_vicinity.get(i);
                        if(userInfo.user_id==user_id){
                            userInfo.is_liked = 1;
                            break;
                        }
                    }
                }
            }else if(action.equals("com.velberel.dating.chat_unread_ano_msg")){
                // A missing cnt extra reads as 0 and hides the dot.
                ano_cnt = intent.getIntExtra("cnt",0);
                if(ano_cnt>0){
                    img_ano_tip.setVisibility(View.VISIBLE);
                }else{
                    img_ano_tip.setVisibility(View.GONE);
                }
            }else if(action.equals("com.velberel.dating.refresh_moment")){
                // Reloads page one of the current tab.
                onRefresh();
            }else if(action.equals("com.velberel.dating.add_moment")){
                // Opens the add-moment screen from this fragment.
                Intent intent1 = new Intent(mContext, ActivityAddMoment.class);
                startActivity(intent1);
            }
        }
    }

}
