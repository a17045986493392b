/*
 * Lets a user edit their saved search filter (gender, orientation, age range and location) and
 * store it. onCreate sets up the top bar, registers a receiver for results from the area picker
 * and records the screen size. It then calls initView, initData and setView in that order, because
 * the views must exist and the filter must be loaded from DbSearchFilter before setView can paint
 * it. Clicks, the seek bar and the receiver all edit the one shared searchFilterInfo object in
 * memory. Nothing is stored until the save view is clicked; Cancel and Back close the screen and
 * drop the edits.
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
import com.velberel.dating.dbutils.DbSearchFilter;
import com.velberel.dating.model.City;
import com.velberel.dating.model.Country;
import com.velberel.dating.model.LocationInfo;
import com.velberel.dating.model.SearchFilterInfo;
import com.velberel.dating.model.State;

/**
 * The activity is its own click listener, so onClick tells the views apart by comparing the
 * clicked view against each field by identity.
 */
public class ActivityNearByFilter extends ActivityBase  implements View.OnClickListener {

    private Context mContext;

    private TextView tv_gender_male,tv_gender_female,tv_gender_all;
    private TextView tv_orientation_all,tv_orientation_straight,tv_orientation_lesbian,tv_orientation_gay;
    private TextView tv_min,tv_max;
    private MySeekBar mySeekBar;
    private TextView tv_location = null;
    private TextView tv_reset,tv_sava;

    private MyBroadcastReciver myReceiver;
    /**
     * Screen height and width are read once in onCreate and used only to size the area popup.
     */
    private int ScreenHeight;
    private int ScreenWidth;

    /**
     * This is the location the area popup starts from. initData rebuilds it from the loaded
     * filter, and each picker broadcast replaces it with the deserialized result.
     */
    private LocationInfo locationInfo;
    private DbSearchFilter dbSearchFilter;
    /**
     * This filter is edited in place by every control. It is null until initData runs, so the seek
     * bar listener and onClick depend on onCreate loading it before any user input arrives.
     */
    private SearchFilterInfo searchFilterInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView adds content;
        // otherwise it throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_nearbyfilter);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        SetContentLayout(layout);

        // The top bar shows a title and a left Cancel text, with both right controls hidden. These
        // settings are made before super.onCreate, and the background color is set after it.
        this.showTopLayout(true);
        this.setTopTitle(getResources().getString(R.string.acp_filter));
        this.SetIsShowLeftTextview(true);
        this.SetLeftTextviewStr(getResources().getString(R.string.cancel));
        this.SetIsShowRightButton(false);
        this.SetIsShowRightTextview(false);
        super.onCreate(savedInstanceState);

        this.SetTopLayoutBGColor(R.color.bg_gray);

        mContext=this;

        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velberel.dating.choiselocation");
        // With RECEIVER_NOT_EXPORTED, only broadcasts sent from within this app reach the
        // receiver, which is how the area popup reports a pick.
        ContextCompat.registerReceiver(this, myReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The default display's width and height are in pixels; they are kept for the popup
        // constructor in onClick.
        WindowManager wm= (WindowManager) ActivityNearByFilter.this.getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth=wm.getDefaultDisplay().getWidth();
        ScreenHeight=wm.getDefaultDisplay().getHeight();

        dbSearchFilter=new DbSearchFilter(mContext);

        // The order is fixed: initView binds the fields, initData loads searchFilterInfo and
        // locationInfo, and setView reads both to paint the screen.
        initView();
        initData();
        setView();
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onCreate. A receiver left registered would keep a
        // reference to this destroyed activity.
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    private void initView(){

        mySeekBar = findViewById(R.id.mySeekBar);
        tv_min = findViewById(R.id.tv_min);
        tv_max = findViewById(R.id.tv_max);
        // When a seek finishes, the mark of each indicator's point is taken as the age. It is
        // written straight into the filter and echoed in the min and max labels, so the labels
        // track the bar rather than the database.
        mySeekBar.setListener(new MySeekBar.OnSeekFinishListener() {
            @Override
            public void seekPos(MySeekBar.CircleIndicator minPos, MySeekBar.CircleIndicator maxPos) {
                searchFilterInfo.filter_min_age=minPos.getPoint().getMark();
                searchFilterInfo.filter_max_age=maxPos.getPoint().getMark();
                tv_min.setText(String.valueOf(searchFilterInfo.filter_min_age));
                tv_max.setText(String.valueOf(searchFilterInfo.filter_max_age));
            }
        });

        tv_gender_male=(TextView) findViewById(R.id.tv_gender_male);
        tv_gender_female=(TextView) findViewById(R.id.tv_gender_female);
        tv_gender_all=(TextView) findViewById(R.id.tv_gender_all);

        tv_orientation_straight=(TextView) findViewById(R.id.tv_orientation_straight);
        tv_orientation_lesbian=(TextView) findViewById(R.id.tv_orientation_lesbian);
        tv_orientation_gay=(TextView) findViewById(R.id.tv_orientation_gay);
        tv_orientation_all=(TextView) findViewById(R.id.tv_orientation_all);

        tv_location = (TextView) findViewById(R.id.tv_location);
        tv_reset = (TextView) findViewById(R.id.tv_reset);
        tv_sava = (TextView) findViewById(R.id.tv_sava);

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
        // The filter row is looked up by the user id stored in sp, which defaults to 0 when no id
        // is stored. The code below expects the state and city fields to be non-null strings.
        searchFilterInfo=dbSearchFilter.selectInfoByUserId(sp.getInt("user_id",0));

        // The location is rebuilt from the filter so that the popup opens on the place the filter
        // already holds.
        locationInfo=new LocationInfo();

        Country mCurrentCountry=new Country();
        mCurrentCountry.id =searchFilterInfo.country_id;
        mCurrentCountry.name =searchFilterInfo.country_name;
        mCurrentCountry.iso =searchFilterInfo.country_iso;
        locationInfo.country=mCurrentCountry;

        // An empty state_id means no state was chosen, so locationInfo.state is left unset. The
        // city block below follows the same rule and links the city to the filter's state_id.
        if (!searchFilterInfo.state_id.equals("")) {
            State mCurrentState=new State();
            mCurrentState.id=searchFilterInfo.state_id;
            mCurrentState.country_id=searchFilterInfo.country_id;
            mCurrentState.name=searchFilterInfo.state_name;
            locationInfo.state=mCurrentState;
        }

        if(!searchFilterInfo.city_id.equals("")){
            City mCurrentCity=new City();
            mCurrentCity.id=searchFilterInfo.city_id;
            mCurrentCity.name=searchFilterInfo.city_name;
            mCurrentCity.state_id=searchFilterInfo.state_id;
            locationInfo.city=mCurrentCity;
        }
    }

    private void setView(){
        setView_gender();
        setView_orientation();
        setView_age();

        // The label uses the most specific level set. With a city, it reads "City, State". With
        // only a state, it reads "State Country", joined by a space with no comma. Otherwise it
        // shows just the country name.
        if(!searchFilterInfo.city_name.equals("")){
            tv_location.setText(searchFilterInfo.city_name+", "+searchFilterInfo.state_name);

        }else if(!searchFilterInfo.state_name.equals("")){
            tv_location.setText(searchFilterInfo.state_name+" "+searchFilterInfo.country_name);
        }else{
            tv_location.setText(searchFilterInfo.country_name);
        }
    }

    // gender: 1 = male, 2 = female, 0 = all
    private void setView_gender(){
        // Each branch marks exactly one view as chosen, with black text and bg_filter_on, and the
        // other two as off. A gender code outside 0 to 2 matches no branch and leaves the styles
        // unchanged.
        if(searchFilterInfo.gender==1){
            tv_gender_male.setTextColor(getResources().getColor(R.color.textcolor_black));
            tv_gender_female.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_gender_all.setTextColor(getResources().getColor(R.color.textcolor_gray));

            tv_gender_male.setBackgroundResource(R.drawable.bg_filter_on);
            tv_gender_female.setBackgroundResource(R.drawable.bg_filter_off);
            tv_gender_all.setBackgroundResource(R.drawable.bg_filter_off);

        }else if(searchFilterInfo.gender==2){
            tv_gender_male.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_gender_female.setTextColor(getResources().getColor(R.color.textcolor_black));
            tv_gender_all.setTextColor(getResources().getColor(R.color.textcolor_gray));

            tv_gender_male.setBackgroundResource(R.drawable.bg_filter_off);
            tv_gender_female.setBackgroundResource(R.drawable.bg_filter_on);
            tv_gender_all.setBackgroundResource(R.drawable.bg_filter_off);

        }else if(searchFilterInfo.gender==0){
            tv_gender_male.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_gender_female.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_gender_all.setTextColor(getResources().getColor(R.color.textcolor_black));

            tv_gender_male.setBackgroundResource(R.drawable.bg_filter_off);
            tv_gender_female.setBackgroundResource(R.drawable.bg_filter_off);
            tv_gender_all.setBackgroundResource(R.drawable.bg_filter_on);
        }
    }

    // orientation: 0 = all, 1 = straight, 2 = lesbian, 3 = gay
    private void setView_orientation(){
        // This works like setView_gender. An orientation code outside 0 to 3 leaves all four views
        // as they were.
        if(searchFilterInfo.orientation==0){
            tv_orientation_all.setTextColor(getResources().getColor(R.color.textcolor_black));
            tv_orientation_straight.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_orientation_lesbian.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_orientation_gay.setTextColor(getResources().getColor(R.color.textcolor_gray));

            tv_orientation_all.setBackgroundResource(R.drawable.bg_filter_on);
            tv_orientation_straight.setBackgroundResource(R.drawable.bg_filter_off);
            tv_orientation_lesbian.setBackgroundResource(R.drawable.bg_filter_off);
            tv_orientation_gay.setBackgroundResource(R.drawable.bg_filter_off);

        }else if(searchFilterInfo.orientation==1){
            tv_orientation_all.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_orientation_straight.setTextColor(getResources().getColor(R.color.textcolor_black));
            tv_orientation_lesbian.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_orientation_gay.setTextColor(getResources().getColor(R.color.textcolor_gray));

            tv_orientation_all.setBackgroundResource(R.drawable.bg_filter_off);
            tv_orientation_straight.setBackgroundResource(R.drawable.bg_filter_on);
            tv_orientation_lesbian.setBackgroundResource(R.drawable.bg_filter_off);
            tv_orientation_gay.setBackgroundResource(R.drawable.bg_filter_off);

        }else if(searchFilterInfo.orientation==2){
            tv_orientation_all.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_orientation_straight.setTextColor(getResources().getColor(R.color.textcolor_gray));
            tv_orientation_lesbian.setTextColor(getResources().getColor(R.color.textcolor_black));
            tv_orientation_gay.setTextColor(getResources().getColor(R.color.textcolor_gray));

            tv_orientation_all.setBackgroundResource(R.drawable.bg_filter_off);
            tv_orientation_straight.setBackgroundResource(R.drawable.bg_filter_off);
            tv_orientation_lesbian.setBackgroundResource(R.drawable.bg_filter_on);
            tv_orientation_gay.setBackgroundResource(R.drawable.bg_filter_off);

        }else if(searchFilterInfo.orientation==3){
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

    /**
     * For example, a stored range of 25 to 40 becomes positions 7 and 22, and the reset range of
     * 18 to 99 becomes 0 and 81.
     */
    private void setView_age(){
        int min_age=searchFilterInfo.filter_min_age;
        int max_age=searchFilterInfo.filter_max_age;
        // seek bar positions start at age 18
        mySeekBar.setPos(min_age-18, max_age-18);
    }

    @Override
    public void onClick(View v) {
        // Each choice branch returns early when its value is already selected, so repeated taps do
        // nothing. Otherwise it stores the new code and repaints only that group.
        if(v==tv_gender_male){
            if(searchFilterInfo.gender==1){
                return;
            }else{
                searchFilterInfo.gender=1;
                setView_gender();
            }
        }else if(v==tv_gender_female){
            if(searchFilterInfo.gender==2){
                return;
            }else{
                searchFilterInfo.gender=2;
                setView_gender();
            }
        }else if(v==tv_gender_all){
            if(searchFilterInfo.gender==0){
                return;
            }else{
                searchFilterInfo.gender=0;
                setView_gender();
            }
        }else if(v==tv_orientation_straight){
            if(searchFilterInfo.orientation==1){
                return;
            }else{
                searchFilterInfo.orientation=1;
                setView_orientation();
            }
        }else if(v==tv_orientation_lesbian){
            if(searchFilterInfo.orientation==2){
                return;
            }else{
                searchFilterInfo.orientation=2;
                setView_orientation();
            }
        }else if(v==tv_orientation_gay){
            if(searchFilterInfo.orientation==3){
                return;
            }else{
                searchFilterInfo.orientation=3;
                setView_orientation();
            }
        }else if(v==tv_orientation_all){
            if(searchFilterInfo.orientation==0){
                return;
            }else{
                searchFilterInfo.orientation=0;
                setView_orientation();
            }
        }else if(v==tv_location){
            // The popup starts from the current locationInfo and is sized from the screen size
            // read in onCreate. The chosen area comes back through the
            // "com.velberel.dating.choiselocation" broadcast handled by MyBroadcastReciver, not as a
            // return value.
            PopWindow_ChoiseArea popWindow_ChoiseArea=new PopWindow_ChoiseArea(mContext,locationInfo,ScreenWidth,ScreenHeight,1);
            popWindow_ChoiseArea.showPopupWindow(layout_bottom);

        }else if(v==tv_reset){
            // Reset only changes the in-memory filter and repaints it. The defaults reach the
            // database only if save is clicked afterwards.
            searchFilterInfo.user_id=sp.getInt("user_id",0);
            // default to the opposite gender of the user
            if(sp.getInt("gender",1)==1){
                searchFilterInfo.gender=2;
            }else if(sp.getInt("gender",1)==2){
                searchFilterInfo.gender=1;
            }
            // When the user's own stored gender is neither 1 nor 2, the branches above leave the
            // filter's gender unchanged.
            searchFilterInfo.orientation=0;
            searchFilterInfo.filter_min_age=18;
            searchFilterInfo.filter_max_age=99;

            // The user's own country is copied only when its stored id is exactly "234". Any other
            // id, including a missing one that defaults to "", resets the country to the "0" /
            // "Anywhere" entry.
            if(sp.getString("country_id","").equals("234")){
                searchFilterInfo.country_id=sp.getString("country_id","");
                searchFilterInfo.country_name=sp.getString("country_name","");
                searchFilterInfo.country_iso=sp.getString("country_iso","");
            }else{
                searchFilterInfo.country_id="0";
                searchFilterInfo.country_name="Anywhere";
                searchFilterInfo.country_iso="anywhere";
            }
            // Clearing these to "" matches the empty-string test that initData and setView use to
            // mean no state or city.
            searchFilterInfo.state_id="";
            searchFilterInfo.state_name="";
            searchFilterInfo.city_id="";
            searchFilterInfo.city_name="";

            // setView repaints all three groups, the location label and the seek bar positions;
            // for example, ages 18 and 99 map to positions 0 and 81.
            setView();

        }else if(v==tv_sava){
            // This is the only path that writes the filter. The "com.velberel.dating.search"
            // broadcast tells listening screens to rerun their search before this screen closes.
            dbSearchFilter.updateInfoByUserId(searchFilterInfo);
            // The write happens before the broadcast, so a screen that reloads the filter when it
            // hears "com.velberel.dating.search" reads the saved values.
            Intent intentBroadcast=new Intent();
            intentBroadcast.setAction("com.velberel.dating.search");
            sendBroadcast(intentBroadcast);
            finish();

        }
    }

    @Override
    public void TopLeftButtonClick() {
        // The left top-bar text is Cancel, so this closes the screen without writing any edits.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true and closes the screen without saving, the same as
        // Cancel. Other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This is an inner, non-static class, so onReceive writes the activity's locationInfo,
     * searchFilterInfo and tv_location directly. It is registered only for the choose-location
     * action.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velberel.dating.choiselocation")) {
                // The whole locationInfo is replaced with the deserialized pick, so the next popup
                // opens on this choice instead of the one built in initData.
                locationInfo = (LocationInfo) intent.getSerializableExtra("locationInfo");

                // A missing city or state clears its fields to "". This keeps a city or state from
                // an earlier pick from surviving when a broader area is chosen.
                if(locationInfo.city!=null){
                    searchFilterInfo.city_id=locationInfo.city.id;
                    searchFilterInfo.city_name=locationInfo.city.name;
                }else{
                    searchFilterInfo.city_id="";
                    searchFilterInfo.city_name="";
                }

                if(locationInfo.state!=null){
                    searchFilterInfo.state_id=locationInfo.state.id;
                    searchFilterInfo.state_name=locationInfo.state.name;
                }else{
                    searchFilterInfo.state_id="";
                    searchFilterInfo.state_name="";
                }


                // The country fields are overwritten only when the pick carries a country;
                // otherwise the previous country stays.
                if(locationInfo.country!=null){
                    searchFilterInfo.country_id=locationInfo.country.id;
                    searchFilterInfo.country_name=locationInfo.country.name;
                    searchFilterInfo.country_iso=locationInfo.country.iso;
                }

                // The label mirrors setView with one difference: a state-only pick is joined as
                // "State, Country" with a comma, while setView joins the same case with a space.
                String locationStr="";
                if(locationInfo.city!=null){
                    locationStr=locationStr+locationInfo.city.name+", "+locationInfo.state.name;
                }else if(locationInfo.state!=null){
                    locationStr=locationStr+locationInfo.state.name+", "+locationInfo.country.name;
                }else{
                    locationStr=locationStr+locationInfo.country.name;
                }
                tv_location.setText(locationStr);
            }
        }
    }
}
