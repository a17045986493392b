/*
 * Runs the video-chat search filter screen, where the user picks gender, orientation, age range
 * and location for their saved filter. onCreate registers a receiver for location picks, then
 * calls initView, initData and setView in that order: the views must exist before data is painted
 * into them. Every click, seek-bar move and location broadcast edits the shared searchFilterInfo
 * in memory and repaints the matching views. Only the save button writes that object through
 * dbSearchFilter, broadcasts a search action and closes; cancel and back close without writing.
 */
package com.velberel.dating.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velberel.dating.R;
import com.velberel.dating.common.MySeekBar;
import com.velberel.dating.common.PopWindow_ChoiseArea;
import com.velberel.dating.dbutils.DbSearchFilter_VideoChat;
import com.velberel.dating.model.City;
import com.velberel.dating.model.Country;
import com.velberel.dating.model.LocationInfo;
import com.velberel.dating.model.SearchFilterInfo;
import com.velberel.dating.model.State;

/**
 * Acts as its own click listener for every option view; onClick picks the branch by comparing the
 * clicked view with each field.
 */
public class ActivityVideoChatFilter extends ActivityBase implements View.OnClickListener{
	private Context mContext;
	
	private MyBroadcastReciver myReceiver;
	/**
	 * Current location choice, handed to the area popup as its starting selection and replaced
	 * whenever a location broadcast arrives.
	 */
	private LocationInfo locationInfo;
	/**
	 * Working copy of the filter that all handlers read and write; it is null until initData runs,
	 * so the seek listener and onClick rely on initData finishing inside onCreate.
	 */
	private SearchFilterInfo searchFilterInfo;
	private DbSearchFilter_VideoChat dbSearchFilter;
	
	private MySeekBar mySeekBar  ;
	private TextView tv_min,tv_max,tv_gender_male,tv_gender_female,tv_gender_all,
	tv_orientation_straight,tv_orientation_lesbian,tv_orientation_gay,tv_orientation_all,tv_location,tv_reset,tv_sava;
	
	/**
	 * Raw display size in pixels, read once in onCreate and passed to the area popup.
	 */
	private int ScreenWidth,ScreenHeight;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_nearbyfilter);
		SetContentLayout((RelativeLayout) findViewById(R.id.layout));
		super.showTopLayout(true);
		super.setTopTitle(getResources().getString(R.string.acp_filter));
		super.SetIsShowLeftTextview(true);
		super.SetLeftTextviewStr(getResources().getString(R.string.cancel));
		super.SetIsShowRightButton(false);
		super.SetIsShowRightTextview(false);
		super.onCreate(savedInstanceState);
		super.SetTopLayoutBGColor(R.color.bg_gray);
		
		mContext = this;
		myReceiver = new MyBroadcastReciver();
		IntentFilter filter = new IntentFilter();
		// This action must match the one sent by the location chooser; onReceive checks it again
		// before using the extra.
		filter.addAction("com.velberel.dating.choiselocation");
		// Not exported on any release, so only broadcasts from within the app are delivered to it.
		ContextCompat.registerReceiver(this, myReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		ScreenWidth = windowManager.getDefaultDisplay().getWidth() ;
		ScreenHeight = windowManager.getDefaultDisplay().getHeight() ;

		dbSearchFilter = new DbSearchFilter_VideoChat(mContext);
		
		// initView binds views and listeners, initData loads the filter, and setView needs both,
		// so this order cannot be swapped.
		initView() ;
		initData() ;
		setView() ;
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	private void initView(){
		
		mySeekBar 		= (MySeekBar) findViewById(R.id.mySeekBar) ;
		tv_min 		= (TextView) findViewById(R.id.tv_min) ;
		tv_max 		= (TextView) findViewById(R.id.tv_max) ;
		
		// Writes both ages straight into searchFilterInfo when seeking ends, using each indicator
		// point's mark, and mirrors them into the two labels.
		mySeekBar.setListener(new MySeekBar.OnSeekFinishListener() {
			
			@Override
			public void seekPos(MySeekBar.CircleIndicator minIndicator,
					MySeekBar.CircleIndicator maxIndicator) {
				searchFilterInfo.filter_min_age = minIndicator.getPoint().getMark() ;
				searchFilterInfo.filter_max_age = maxIndicator.getPoint().getMark() ;
				tv_min.setText(String.valueOf(searchFilterInfo.filter_min_age)) ;
				tv_max.setText(String.valueOf(searchFilterInfo.filter_max_age)) ;
			}
		});
		
		tv_gender_male 		= (TextView) findViewById(R.id.tv_gender_male) ;
		tv_gender_female 	= (TextView) findViewById(R.id.tv_gender_female) ;
		tv_gender_all 		= (TextView) findViewById(R.id.tv_gender_all);
		
		tv_orientation_straight 	= (TextView) findViewById(R.id.tv_orientation_straight) ;
		tv_orientation_lesbian 		= (TextView) findViewById(R.id.tv_orientation_lesbian) ;
		tv_orientation_gay 			= (TextView) findViewById(R.id.tv_orientation_gay);
		tv_orientation_all 			= (TextView) findViewById(R.id.tv_orientation_all) ;

		tv_location		= (TextView) findViewById(R.id.tv_location) ;
		tv_reset			= (TextView) findViewById(R.id.tv_reset) ;
		tv_sava			= (TextView) findViewById(R.id.tv_sava) ;
		
		tv_gender_male.setOnClickListener(this);
		tv_gender_female.setOnClickListener(this);
		tv_gender_all.setOnClickListener(this);
		
		tv_orientation_straight.setOnClickListener(this);
		tv_orientation_lesbian.setOnClickListener(this);
		tv_orientation_gay.setOnClickListener(this);
		tv_orientation_all.setOnClickListener(this);

		tv_location.setOnClickListener(this);
		tv_reset.setOnClickListener(this);
		tv_sava.setOnClickListener(this);

	}
	
	private void initData(){

		
		// Loads the stored filter for the current user id, with 0 when none is stored; later code
		// dereferences the result without a null check.
		searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id", 0)) ;
		
		// Rebuilds a LocationInfo from the flat filter fields so the popup opens on the saved
		// place; the country is always set.
		locationInfo = new LocationInfo();
		Country country = new Country();
		country.id = searchFilterInfo.country_id ;
		country.name = searchFilterInfo.country_name;
		country.iso = searchFilterInfo.country_iso;
		locationInfo.country = country ;
		// An empty state_id means no state was chosen, so locationInfo.state stays null; the city
		// below follows the same rule.
		if(! searchFilterInfo.state_id.equals("")){
			State state = new State();
			state.id = searchFilterInfo.state_id ;
			state.country_id = searchFilterInfo.country_id ;
			state.name = searchFilterInfo.state_name ;
			locationInfo.state = state;
		}
		if(! searchFilterInfo.city_id.equals("")){
			City city = new City();
			city.id = searchFilterInfo.city_id;
			city.name = searchFilterInfo.city_name ;
			city.state_id = searchFilterInfo.state_id ;
			locationInfo.city = city;
		}
	}
	

	/**
	 * Repaints every control from searchFilterInfo; used at startup and after reset.
	 */
	private void setView(){
		
		setView_gender() ;
		setView_orientation() ;
		setView_age() ;
		// With a city the label is "city, state"; with only a state it is "state country" joined
		// by a space; otherwise just the country name.
		if(! searchFilterInfo.city_name.equals("")){
			tv_location.setText(searchFilterInfo.city_name + ", " + searchFilterInfo.state_name);
		}else {
			if(! searchFilterInfo.state_name.equals("")){
				tv_location.setText(searchFilterInfo.state_name + " " + searchFilterInfo.country_name);
			}else {
				tv_location.setText(searchFilterInfo.country_name);
			}
		}
	}
	
	/**
	 * Gender codes are 1 male, 2 female, 0 all; the chosen option gets black text and the on
	 * background, the rest gray and off. Any other code leaves the styles as they were.
	 */
	private void setView_gender(){
		if(searchFilterInfo.gender == 1){

			
			tv_gender_male.setTextColor(getResources().getColor(R.color.textcolor_black));
			tv_gender_female.setTextColor(getResources().getColor(R.color.textcolor_gray));
			tv_gender_all.setTextColor(getResources().getColor(R.color.textcolor_gray));
			
			tv_gender_male.setBackgroundResource(R.drawable.bg_filter_on);
			tv_gender_female.setBackgroundResource(R.drawable.bg_filter_off);
			tv_gender_all.setBackgroundResource(R.drawable.bg_filter_off);

		}else if(searchFilterInfo.gender == 2){

			tv_gender_male.setTextColor(getResources().getColor(R.color.textcolor_gray));
			tv_gender_female.setTextColor(getResources().getColor(R.color.textcolor_black));
			tv_gender_all.setTextColor(getResources().getColor(R.color.textcolor_gray));
			
			tv_gender_male.setBackgroundResource(R.drawable.bg_filter_off);
			tv_gender_female.setBackgroundResource(R.drawable.bg_filter_on);
			tv_gender_all.setBackgroundResource(R.drawable.bg_filter_off);
			
		}else if(searchFilterInfo.gender == 0){

			tv_gender_male.setTextColor(getResources().getColor(R.color.textcolor_gray));
			tv_gender_female.setTextColor(getResources().getColor(R.color.textcolor_gray));
			tv_gender_all.setTextColor(getResources().getColor(R.color.textcolor_black));
			
			tv_gender_male.setBackgroundResource(R.drawable.bg_filter_off);
			tv_gender_female.setBackgroundResource(R.drawable.bg_filter_off);
			tv_gender_all.setBackgroundResource(R.drawable.bg_filter_on);			
		}
	}
	
	/**
	 * Orientation codes are 0 all, 1 straight, 2 lesbian, 3 gay, styled the same way as gender;
	 * other codes change nothing.
	 */
	private void setView_orientation(){
		if(searchFilterInfo.orientation == 0){
			tv_orientation_all.setTextColor(getResources().getColor(R.color.textcolor_black));
			tv_orientation_straight.setTextColor(getResources().getColor(R.color.textcolor_gray));
			tv_orientation_lesbian.setTextColor(getResources().getColor(R.color.textcolor_gray));
			tv_orientation_gay.setTextColor(getResources().getColor(R.color.textcolor_gray));

			tv_orientation_all.setBackgroundResource(R.drawable.bg_filter_on);
			tv_orientation_straight.setBackgroundResource(R.drawable.bg_filter_off);
			tv_orientation_lesbian.setBackgroundResource(R.drawable.bg_filter_off);
			tv_orientation_gay.setBackgroundResource(R.drawable.bg_filter_off);
		}else if(searchFilterInfo.orientation == 1){
			tv_orientation_all.setTextColor(getResources().getColor(R.color.textcolor_gray));
			tv_orientation_straight.setTextColor(getResources().getColor(R.color.textcolor_black));
			tv_orientation_lesbian.setTextColor(getResources().getColor(R.color.textcolor_gray));
			tv_orientation_gay.setTextColor(getResources().getColor(R.color.textcolor_gray));
			
			tv_orientation_all.setBackgroundResource(R.drawable.bg_filter_off);
			tv_orientation_straight.setBackgroundResource(R.drawable.bg_filter_on);
			tv_orientation_lesbian.setBackgroundResource(R.drawable.bg_filter_off);
			tv_orientation_gay.setBackgroundResource(R.drawable.bg_filter_off);
		}else if(searchFilterInfo.orientation == 2){
			tv_orientation_all.setTextColor(getResources().getColor(R.color.textcolor_gray));
			tv_orientation_straight.setTextColor(getResources().getColor(R.color.textcolor_gray));
			tv_orientation_lesbian.setTextColor(getResources().getColor(R.color.textcolor_black));
			tv_orientation_gay.setTextColor(getResources().getColor(R.color.textcolor_gray));

			tv_orientation_all.setBackgroundResource(R.drawable.bg_filter_off);
			tv_orientation_straight.setBackgroundResource(R.drawable.bg_filter_off);
			tv_orientation_lesbian.setBackgroundResource(R.drawable.bg_filter_on);
			tv_orientation_gay.setBackgroundResource(R.drawable.bg_filter_off);
		}else if(searchFilterInfo.orientation == 3){

			tv_orientation_all.setTextColor(getResources().getColor(R.color.textcolor_gray));
			tv_orientation_straight.setTextColor(getResources().getColor(R.color.textcolor_gray));
			tv_orientation_lesbian.setTextColor(getResources().getColor(R.color.textcolor_gray));
			tv_orientation_gay.setTextColor(getResources().getColor(R.color.textcolor_black));

			tv_orientation_all.setBackgroundResource(R.drawable.bg_filter_off);
			tv_orientation_straight.setBackgroundResource(R.drawable.bg_filter_off);
			tv_orientation_lesbian.setBackgroundResource(R.drawable.bg_filter_off);
			tv_orientation_gay.setBackgroundResource(R.drawable.bg_filter_on);
		}
	}
	
	private void setView_age(){
		// For example, ages 25 and 40 become seek positions 7 and 22.
		int min_age = searchFilterInfo.filter_min_age ;
		int max_age = searchFilterInfo.filter_max_age ;
		// seek bar positions start at age 18
		mySeekBar.setPos(min_age - 18, max_age - 18) ;
	}
	
	@Override
	public void onClick(View v) {

		// Each selection branch stores the new code and repaints only when it differs from the
		// current one.
		if(v == tv_gender_male){
			if(searchFilterInfo.gender != 1){
				searchFilterInfo.gender = 1 ;
				setView_gender() ;
			}
		}else if(v == tv_gender_female){
			if(searchFilterInfo.gender != 2){
				searchFilterInfo.gender = 2 ;
				setView_gender() ;
			}
		}else if(v == tv_gender_all){
			if(searchFilterInfo.gender != 0){
				searchFilterInfo.gender = 0 ;
				setView_gender() ;
			}
		}else if(v == tv_orientation_straight){
			if(searchFilterInfo.orientation != 1){
				searchFilterInfo.orientation = 1 ;
				setView_orientation() ;
			}
		}else if(v == tv_orientation_lesbian){
			if(searchFilterInfo.orientation != 2){
				searchFilterInfo.orientation = 2 ;
				setView_orientation() ;
			}
		}else if(v == tv_orientation_gay){
			if(searchFilterInfo.orientation != 3){
				searchFilterInfo.orientation = 3 ;
				setView_orientation() ;
			}
		}else if(v == tv_orientation_all){
			if(searchFilterInfo.orientation != 0){
				searchFilterInfo.orientation = 0 ;
				setView_orientation() ;
			}
		}else if(v == tv_location){
			// Opens the area picker over layout_bottom with the current locationInfo; the picked
			// place comes back through MyBroadcastReciver, not through a return value.
			PopWindow_ChoiseArea popWindow = new PopWindow_ChoiseArea(mContext,locationInfo, ScreenWidth, ScreenHeight, 1);
			popWindow.showPopupWindow(layout_bottom) ;
		}else if(v == tv_reset){

			// Reset only changes the in-memory filter; nothing is stored until save.
			searchFilterInfo.user_id = sp.getInt("user_id", 0) ;
			// Sets gender to the opposite of the user's stored gender (1 gives 2, 2 gives 1); any
			// other stored value leaves the filter's gender unchanged.
			if(sp.getInt("gender", 1) == 1){
				searchFilterInfo.gender = 2 ;
			}else if(sp.getInt("gender", 1) == 2){
				searchFilterInfo.gender = 1 ;
			}
			searchFilterInfo.orientation = 0 ;
			searchFilterInfo.filter_min_age = 18 ;
			searchFilterInfo.filter_max_age = 99 ;

			// The user's stored country is kept only when its id is "234"; every other id resets
			// location to the "0"/"Anywhere" country.
			if(sp.getString("country_id", "").equals("234")){
				searchFilterInfo.country_id = sp.getString("country_id", "") ;
				searchFilterInfo.country_name = sp.getString("country_name", "") ;
				searchFilterInfo.country_iso = sp.getString("country_iso", "") ;
			}else {
				searchFilterInfo.country_id = "0" ;
				searchFilterInfo.country_name = "Anywhere" ;
				searchFilterInfo.country_iso = "anywhere" ;
			}
			// Clearing state and city makes setView show the country name alone.
			searchFilterInfo.state_id = "" ;
			searchFilterInfo.state_name = "" ;
			searchFilterInfo.city_id = "" ;
			searchFilterInfo.city_name = "" ;

			setView() ;
			
		}else if(v == tv_sava){
			// Persists first, then broadcasts so listeners that reload search results read the
			// updated row, then closes.
			dbSearchFilter.updateInfoByUserId(searchFilterInfo);

			Intent intent = new Intent() ;
			intent.setAction("com.velberel.dating.search_videochat") ;
			sendBroadcast(intent) ;
			
			finish() ;
		}
	}
	
	@Override
	public void TopLeftButtonClick() {
		// Cancel discards unsaved edits; the database row is untouched.
		finish() ;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like cancel; other keys fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish() ;
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Receives the place chosen in the area popup and copies it into both locationInfo and the
	 * flat filter fields.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.velberel.dating.choiselocation")){
				Object extra = intent.getSerializableExtra("locationInfo") ;
				// Ignores broadcasts whose extra is not a LocationInfo or has no country, so the
				// current choice stays intact.
				if(!(extra instanceof LocationInfo) || ((LocationInfo) extra).country == null){
					return ;
				}
				locationInfo = (LocationInfo) extra ;
				String locationtext = "" ;
				// A missing city or state clears the matching id and name, so a coarser pick drops
				// any earlier finer one.
				if(locationInfo.city != null){
					searchFilterInfo.city_id = locationInfo.city.id ;
					searchFilterInfo.city_name = locationInfo.city.name; 
				}else {
					searchFilterInfo.city_id = "" ;
					searchFilterInfo.city_name = ""; 
				}
				
				if(locationInfo.state != null){
					searchFilterInfo.state_id = locationInfo.state.id ;
					searchFilterInfo.state_name = locationInfo.state.name; 
				}else {
					searchFilterInfo.state_id = "" ;
					searchFilterInfo.state_name = ""; 
				}
				if(locationInfo.country != null){
					searchFilterInfo.country_id = locationInfo.country.id ;
					searchFilterInfo.country_name = locationInfo.country.name; 
					searchFilterInfo.country_iso = locationInfo.country.iso;
				}
				

				// The label uses the picked names: a city gives "city, state", a state alone gives
				// "state, country", otherwise just the country name; the city branch reads
				// state.name, so it needs a state whenever a city is present.
				if(locationInfo.city != null){
					locationtext = locationInfo.city.name + ", " + locationInfo.state.name ;
				}else {
					if(locationInfo.state != null){
						locationtext = locationInfo.state.name + ", " + locationInfo.country.name ;
					}else {
						locationtext += locationInfo.country.name ;
					}
				}
				tv_location.setText(locationtext) ;
			}
		}
	}
}
