/*
 * Runs a three-step sign-up screen: gender, orientation and birthday first, then country, state
 * and city, then nickname, email, password and the agreement tick, all sent in one createUser
 * call. The int step records which of the three layouts is showing. The continue buttons move it
 * forward after checking the inputs, and the back key or top-left button move it back through
 * PageChangeBack. The location arrives through a broadcast receiver that lives from onCreate to
 * onDestroy: either a looked-up device fix or an area chosen in the popup, both filling the ids
 * that the final request sends.
 */
package com.velberel.dating.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_DanXuan;
import com.velberel.dating.common.HttpUtil;
import com.velberel.dating.common.PopWindow_ChoiseArea;
import com.velberel.dating.model.LocationInfo;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.AndroidUtils;
import com.velberel.dating.utils.MarketUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so every row and button wired in initView lands in the single
 * onClick below, which tells them apart by comparing view references.
 */
public class ActivityRegister extends ActivityBase implements View.OnClickListener{

	//布局屏幕的宽和高
	private int ScreenWidth,ScreenHeight;
			
	//当前Context
	private Context mContext;
	/**
	 * Kept as a field so onDestroy unregisters the same instance that onCreate registered.
	 */
	private MyBroadcastReciver myReceiver;
			
	//页面
	private int step = 1;
	/**
	 * Only one of these is meant to be visible at a time; the animations in onClick and
	 * PageChangeBack swap them while step holds 1, 2 or 3 to match.
	 */
	private LinearLayout layout_step1,layout_step2,layout_step3;
	
	private RelativeLayout layout_xingbie;
	/**
	 * 0 means nothing chosen yet, and tv_continue1 will not leave step one while it is 0;
	 * otherwise it holds the index returned by the single-choice dialog.
	 */
	private int gender = 0;
	private TextView tv_xingbie;

	private RelativeLayout layout_xingquxiang;
	/**
	 * Same rule as gender: 0 blocks step one, otherwise it holds the dialog's chosen index.
	 */
	private int orientation = 0;
	private TextView tv_xingquxiang;	//性取向
	
	/**
	 * Stays empty until d_start formats a picked date as yyyy-MM-dd; an empty value blocks step
	 * one.
	 */
	private String birth = "";
	private RelativeLayout layout_birthday;
	private TextView tv_birthday;
	
	private TextView tv_continue1;
	
	private RelativeLayout layout_location_country,layout_location_state,layout_location_city;
	private TextView tv_location_country,tv_location_state,tv_location_city;
	/**
	 * Filled from LocationInfo by the receiver and sent unchanged to createUser; the popup path
	 * writes "" for missing parts, while the lookup path leaves earlier values in place.
	 */
	private String country_id,state_id,city_id;
	/**
	 * A null value silently blocks tv_continue2. It is also handed to the area popup as its
	 * starting point.
	 */
	private LocationInfo locationInfo;
	
	private TextView tv_continue2;		//继续按钮2
	
	private String nickname = "";
	private String email = "";
	private String password = "";
	private EditText et_nickname,et_email,et_password;
	
	private ImageView img_xieyi;	//复选框图片
	private TextView tv_xieyi;	//相关协议
	/**
	 * Tracks the agreement checkbox image; sign-up refuses to submit while it is false.
	 */
	private boolean is_click = false;
	
	private TextView tv_signup;  //注册按钮
	//定位信息
	private	String currCountry;
	private	String currState;
	private	String currCity;
	/**
	 * Set from the last known fix as decimal strings; they stay null when no fix was read and are
	 * passed to createUser either way.
	 */
	private String longitude;
	private String latitude;	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// A window feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		SetContentLayout((RelativeLayout)findViewById(R.id.layout));
		
		super.showTopLayout(true);
		super.setTopTitle("");
		super.SetIsShowLeftButton(true);		
		super.SetLeftButtonBG(R.mipmap.ic_back);	
		super.SetIsShowRightButton(false);
		super.SetIsShowRightTextview(false);
		
		super.onCreate(savedInstanceState);
		
		mContext = ActivityRegister.this; 
		
		myReceiver=new MyBroadcastReciver();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.velberel.dating.getlocation");
		intentFilter.addAction("com.velberel.dating.choiselocation");
		// Not exported, so only broadcasts from this app arrive; sendLocationAdressRequest matches
		// this by setting its own package on the intent.
		ContextCompat.registerReceiver(this, myReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// The screen size is kept only to pass to PopWindow_ChoiseArea.
		ScreenWidth = wm.getDefaultDisplay().getWidth();
		ScreenHeight = wm.getDefaultDisplay().getHeight();
		
		//初始化布局
		initView();
		setView_xieyi();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	//初始化布局
	private void initView()
	{		
		layout_step1 = (LinearLayout)findViewById(R.id.layout_step1);
		layout_xingbie = (RelativeLayout)findViewById(R.id.layout_xingbie);
		tv_xingbie = (TextView)findViewById(R.id.tv_xingbie);
		
		layout_xingquxiang = (RelativeLayout)findViewById(R.id.layout_xingquxiang);
		tv_xingquxiang = (TextView)findViewById(R.id.tv_xingquxiang);
		
		layout_birthday = (RelativeLayout)findViewById(R.id.layout_birthday);
		tv_birthday = (TextView)findViewById(R.id.tv_birthday);
		
		tv_continue1 = (TextView)findViewById(R.id.tv_continue1);
		
		layout_xingbie.setOnClickListener(this);
		layout_xingquxiang.setOnClickListener(this);
		layout_birthday.setOnClickListener(this);
		tv_continue1.setOnClickListener(this);
		
		
		layout_step2 = (LinearLayout)findViewById(R.id.layout_step2);
		layout_location_country = (RelativeLayout)findViewById(R.id.layout_location_country);
		tv_location_country = (TextView)findViewById(R.id.tv_location_country);
		
		layout_location_state = (RelativeLayout)findViewById(R.id.layout_location_state);
		tv_location_state = (TextView)findViewById(R.id.tv_location_state);
		
		layout_location_city = (RelativeLayout)findViewById(R.id.layout_location_city);
		tv_location_city = (TextView)findViewById(R.id.tv_location_city);		
		
		tv_continue2 = (TextView)findViewById(R.id.tv_continue2);
		
		layout_location_country.setOnClickListener(this);
		layout_location_state.setOnClickListener(this);
		layout_location_city.setOnClickListener(this);
		tv_continue2.setOnClickListener(this);
		
		layout_step3 = (LinearLayout)findViewById(R.id.layout_step3);
		et_nickname = (EditText)findViewById(R.id.et_nickname);
		et_email = (EditText)findViewById(R.id.et_email);
		et_password = (EditText)findViewById(R.id.et_password);
		
		img_xieyi = (ImageView)findViewById(R.id.img_xieyi);
		tv_xieyi = (TextView)findViewById(R.id.tv_xieyi);
		tv_signup = (TextView)findViewById(R.id.tv_signup);
		
		img_xieyi.setOnClickListener(this);
		tv_signup.setOnClickListener(this);
	}

	/**
	 * Builds the agreement sentence with two clickable parts: it finds each label by indexOf and
	 * covers that range with a Clickable span.
	 */
	private void setView_xieyi()	
	{
		String tip=getResources().getString(R.string.acp_agree_title);
		String tip1=getResources().getString(R.string.acp_user_policy);
		String tip2=getResources().getString(R.string.acp_privacy_terms);
		String text=tip + " " + tip1 + " and " + tip2;
		
		int index1_start=text.indexOf(tip1);
		int index1_end=text.indexOf(tip1)+tip1.length();
		
		int index2_start=text.indexOf(tip2);
		int index2_end=text.indexOf(tip2)+tip2.length();

		
		SpannableString string = new SpannableString(text);
		// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span; the text is not
		// edited afterwards anyway.
		string.setSpan(new Clickable(clickListener_1), index1_start, index1_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		string.setSpan(new Clickable(clickListener_2), index2_start, index2_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		//将实例化后的SpannableString绑定到TextView对象中
		tv_xieyi.setText(string);
		//需要添加以下代码实现点击事件效果，否则点击无反应
		tv_xieyi.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	//可点击的文本监听
	private View.OnClickListener clickListener_1 = new View.OnClickListener() 
	{
        @Override
        public void onClick(View v) 
        {
        	// Opens ActivityDefaultWeb, passing the page title and address as the "title" and
        	// "url" extras.
        	Intent intent = new Intent();
    		intent.setClass(ActivityRegister.this, ActivityDefaultWeb.class);
    		intent.putExtra("title", getResources().getString(R.string.acp_user_policy));
    		intent.putExtra("url", "https://app.example/terms.html");
    		startActivity(intent);
        }
    };
    
  //可点击的文本监听
 	private View.OnClickListener clickListener_2 = new View.OnClickListener() 
 	{
 		
         @Override
         public void onClick(View v) 
         {
        	 // Same as clickListener_1, but with the privacy title and its own page address.
        	 Intent intent = new Intent();
     		intent.setClass(ActivityRegister.this, ActivityDefaultWeb.class);
     		intent.putExtra("title", getResources().getString(R.string.acp_privacy_terms));
     		intent.putExtra("url", "https://app.example/privacy.html");
     		startActivity(intent);
         }
     };
   
     //可点击的文本
  	class Clickable extends ClickableSpan
  	{
  		
          /**
           * Forwards the span's click, which LinkMovementMethod delivers, to the wrapped listener;
           * the constructor stores whatever it is given.
           */
          private final View.OnClickListener mListener;
  		public Clickable(View.OnClickListener l) 
          {
              mListener = l;
          }
  		
         @Override
         public void onClick(View v) 
         {
           mListener.onClick(v);
         }
  		
  		@Override
  		public void updateDrawState(TextPaint ds)
  		{ 
  			// super applies the default link look first, then underline and black colour are
  			// forced over it, so both links look like underlined body text.
  			super.updateDrawState(ds);
  			ds.setUnderlineText(true);
  			ds.setColor(getResources().getColor(R.color.textcolor_black));
  		} 
  		
      }

				

	//打开选择地区的Pop
	private void openChoiseAreaPop()
	{		
		// Anchored on layout_bottom from ActivityBase. locationInfo may be null here when lookup
		// failed, and the popup receives it as is.
		PopWindow_ChoiseArea win1 = new PopWindow_ChoiseArea(mContext, locationInfo, ScreenWidth, ScreenHeight);
		win1.showPopupWindow(layout_bottom);
	}	
	
	public class MyBroadcastReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// Both actions arrive on the main thread, since the receiver is registered without a
			// handler, so the TextViews can be updated directly.
			if(action.equals("com.velberel.dating.getlocation"))
			{		
				//根据定位结果查询地区信息
				ApiClient.getApiService().locationLookup(currCountry, currState, currCity).enqueue(
						new BaseCallback<LocationInfo>() {

							@Override
							protected void onSuccess(retrofit2.Call<Result<LocationInfo>> call, LocationInfo data) {
								// Copies only the parts present in the response; a missing city,
								// state or country keeps its previous id and text. A null result
								// falls back to manual choice in the popup.
								locationInfo = data;
								
								if(locationInfo!=null)
								{										
									if(locationInfo.city!=null)
									{
										city_id=locationInfo.city.id;
										tv_location_city.setText(locationInfo.city.name);
									}
									if(locationInfo.state!=null)
									{
										state_id=locationInfo.state.id;
										tv_location_state.setText(locationInfo.state.name);
									}
									if(locationInfo.country!=null)
									{
										country_id=locationInfo.country.id;
										tv_location_country.setText(locationInfo.country.name);
									}
								}	
								else
								{
									openChoiseAreaPop();
								}

							}

							@Override
							protected void onFail(retrofit2.Call<Result<LocationInfo>> call, Throwable e, retrofit2.Response<Result<LocationInfo>> response) {
								// Clearing locationInfo keeps tv_continue2 blocked until an area
								// is picked by hand in the popup that opens next.
								locationInfo = null;
								openChoiseAreaPop();
							}
						}
						);
			}
			else if(action.equals("com.velberel.dating.choiselocation"))
			{
				// Unlike the lookup path, a missing part is cleared to "" here, so ids from an
				// earlier choice are not sent with a new one.
				locationInfo=(LocationInfo)intent.getSerializableExtra("locationInfo");
				if(locationInfo.city!=null)
				{
					city_id=locationInfo.city.id;
					tv_location_city.setText(locationInfo.city.name);
				}
				else
				{
					city_id="";
					tv_location_city.setText("");
				}
				
				if(locationInfo.state!=null)
				{
					state_id=locationInfo.state.id;
					tv_location_state.setText(locationInfo.state.name);
				}
				else
				{
					state_id="";
					tv_location_state.setText("");
				}
				
				if(locationInfo.country!=null)
				{
					country_id=locationInfo.country.id;
					tv_location_country.setText(locationInfo.country.name);
				}
				else
				{
					country_id="";
					tv_location_country.setText("");
				}
			}	 
			
		}
	}
	
	//获取位置信息
	private void GetLocationInfo()
	{
		// Chooses a provider in the order GPS, then network, then passive, reads only its cached
		// last fix rather than requesting updates, and sends the coordinates for reverse
		// geocoding.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		//获取所有可用的位置提供器
		List<String> providers = locationManager.getProviders(true);
		String locationProvider = "";
		//如果是GPS
		if (providers.contains(LocationManager.GPS_PROVIDER)) 
		{
			locationProvider = LocationManager.GPS_PROVIDER;
		}
		//如果是Network
		else if (providers.contains(LocationManager.NETWORK_PROVIDER))
		{
			locationProvider = LocationManager.NETWORK_PROVIDER;
		}
		else if(providers.contains(LocationManager.PASSIVE_PROVIDER))
		{
			locationProvider = LocationManager.PASSIVE_PROVIDER;
		}
		else
		{
			openChoiseAreaPop();
		}
		
		// Returns without prompting when neither fine nor coarse location permission has been
		// granted.
		if (ActivityCompat.checkSelfPermission(ActivityRegister.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ActivityRegister.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
		{
			return;}

		// getLastKnownLocation returns null when the provider has no cached fix, which leads to
		// the popup below.
		Location location = locationManager.getLastKnownLocation(locationProvider);
		if(location!=null)
		{
			latitude = String.valueOf(location.getLatitude());
			longitude = String.valueOf(location.getLongitude());
			// For example, latitude 31.23 and longitude 121.47 give the query
			// "latlng=31.23,121.47", using the plain String.valueOf form of each double.
			String GoogleApiUrl = String.format("http://maps.google.cn/maps/api/geocode/json?latlng=%s,%s&sensor=false&language=en_us", latitude, longitude);
			sendLocationAdressRequest(GoogleApiUrl);
		}
		else
		{
			openChoiseAreaPop();
		}

	}
	
	//发送位置请求
	private void sendLocationAdressRequest(String address)
	{
		// The loading dialog opened here is stopped in both callbacks, so it closes whether or not
		// the request succeeds.
		if(dialog_loading!=null)dialog_loading.create().show();
		HttpUtil.sendOkHttpRequest(address,new okhttp3.Callback() 
		{

			@Override
			public void onFailure(Call call, IOException e)
			{
				if(dialog_loading!=null)dialog_loading.DialogStop();
			}

			@Override
			public void onResponse(Call call, Response response) 
					throws IOException
			{
				if(dialog_loading!=null)dialog_loading.DialogStop();
				if(response!=null)
				{
					// The body is read once and parsed by showResponse before the broadcast goes
					// out, so currCountry, currState and currCity are set when the receiver calls
					// locationLookup.
					String responseText=response.body().string();
					showResponse(responseText);
					Intent intent=new Intent();//创建Intent对象  
		   			intent.setAction("com.velberel.dating.getlocation");//设置Intent对象的Action属性   		   				
		   			// Restricting the intent to this package matches the non-exported registration
		   			// in onCreate.
		   			intent.setPackage(getPackageName());
		   			sendBroadcast(intent);	
				}
			}

		});
	}	
	
	//解析服务器返回的信息
	private void showResponse(String response)
	{
		try 
		{
			// Takes results[1] when there are two or more results and results[0] otherwise (three
			// results give index 1, one gives index 0). It then scans that entry's
			// address_components. A JSONException leaves the fields as they were.
			JSONObject obj = new JSONObject(response);
			//获取数组results
			JSONArray results = AndroidUtils.getJsonArray(obj, "results");
			//如果检索到的结果大于0个
			if(results.length() > 0)
			{
				//获取第二个结果 (the only one when there is just one)
				JSONObject obj1 = results.getJSONObject(results.length() > 1 ? 1 : 0);
				//获取数组address_components
				JSONArray addressarr = obj1.getJSONArray("address_components");
				if(addressarr.length() > 0)
				{																			
					// Every component is visited, so a later component of the same type overwrites
					// an earlier match.
					for(int m = 0; m < addressarr.length(); m++)
					{							
						obj1 = addressarr.getJSONObject(m);
						JSONArray typearr = AndroidUtils.getJsonArray(obj1, "types");
						// Only the first entry of types is checked, so a component whose first
						// type is something else is skipped even if "locality" appears later in
						// the list.
						if(typearr.getString(0).equals("locality"))
						{
							currCity = AndroidUtils.getJsonString(obj1, "short_name", "");
						}
						else if(typearr.getString(0).equals("administrative_area_level_1"))
						{
							currState = AndroidUtils.getJsonString(obj1, "short_name", "");
						}
						else if(typearr.getString(0).equals("country"))
						{
							currCountry = AndroidUtils.getJsonString(obj1, "short_name", "");
						}
					}		
				}
			}
		}
		catch (JSONException e)
		{

		}
	}

	/**
	 * dateAndTime keeps the last picked date and seeds the picker when it reopens; at first it
	 * holds the current time.
	 */
	DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");
	Calendar dateAndTime = Calendar.getInstance(Locale.ENGLISH);
	DatePickerDialog.OnDateSetListener d_start = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {
			dateAndTime.set(Calendar.YEAR, year);
			// monthOfYear is zero-based, like Calendar.MONTH, so it is stored directly; month 0
			// formats as "01".
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DATE, dayOfMonth);
			birth = fmtDate.format(dateAndTime.getTime());
			tv_birthday.setText(birth);
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		
		// Branches on which view was tapped, comparing against the fields set in initView.
		if(v==layout_xingbie)
		{
			String[] answers = getResources().getStringArray(R.array.sex_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(ActivityRegister.this,answers);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
					// The chosen index is stored as the gender value later sent to createUser, and
					// the row shows the chosen text.
					gender=builder.getChoiseIndex();
					tv_xingbie.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		else if(v==layout_xingquxiang)
		{
			String[] answers = getResources().getStringArray(R.array.orientation_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(ActivityRegister.this,answers);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
					orientation=builder.getChoiseIndex();
					tv_xingquxiang.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		else if(v==layout_birthday)
		{
			// Now minus 18 years becomes the picker's maximum date, so no birthday later than that
			// can be chosen.
			Calendar maxBirthDate = Calendar.getInstance();
			maxBirthDate.add(Calendar.YEAR, -18);

			DatePickerDialog datePickerDialog = new DatePickerDialog(ActivityRegister.this,
					d_start,
					dateAndTime.get(Calendar.YEAR),
					dateAndTime.get(Calendar.MONTH),
					dateAndTime.get(Calendar.DAY_OF_MONTH));

			datePickerDialog.getDatePicker().setMaxDate(maxBirthDate.getTimeInMillis());

			datePickerDialog.show();
		}
		else if(v==tv_continue1)
		{
			// The checks run in order and stop at the first gap with its own toast, so only one
			// missing field is reported per tap.
			if(gender==0)
			{
				Toast.makeText(ActivityRegister.this, getResources().getString(R.string.register_tip_1), Toast.LENGTH_SHORT).show();
				return;
			}

			if(orientation==0)
			{
				Toast.makeText(ActivityRegister.this, getResources().getString(R.string.register_tip_2), Toast.LENGTH_SHORT).show();
				return;
			}

			if(TextUtils.isEmpty(birth))
			{
				Toast.makeText(ActivityRegister.this, getResources().getString(R.string.register_tip_3), Toast.LENGTH_SHORT).show();
				return;
			}
			// Step is set before the animations start. The outgoing page is hidden when its
			// animation ends, and the incoming page is shown when its animation starts.
			step = 2;
			Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.layout_leftout);
			mAnimation.setInterpolator(new LinearInterpolator());
			layout_step1.startAnimation(mAnimation);
			mAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					layout_step1.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			Animation mAnimation2= AnimationUtils.loadAnimation(this, R.anim.layout_rightin);
			mAnimation2.setInterpolator(new LinearInterpolator());
			layout_step2.startAnimation(mAnimation2);
			mAnimation2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					layout_step2.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

		}
		else if(v==layout_location_country || v==layout_location_state || v==layout_location_city)
		{
			openChoiseAreaPop();
		}
		else if(v==tv_continue2)
		{
			// Without a resolved or chosen location this button does nothing, and no message is
			// shown.
			if(locationInfo == null)
				return;
			step = 3;
			Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.layout_leftout);
			mAnimation.setInterpolator(new LinearInterpolator());
			layout_step2.startAnimation(mAnimation);
			mAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					layout_step2.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			Animation mAnimation2= AnimationUtils.loadAnimation(this, R.anim.layout_rightin);
			mAnimation2.setInterpolator(new LinearInterpolator());
			layout_step3.startAnimation(mAnimation2);
			mAnimation2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					layout_step3.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
		}
		else if(v==img_xieyi)
		{
			// Flips the agreement flag and swaps the checkbox image to match.
			if(is_click)
			{
				is_click = false;
				img_xieyi.setImageResource(R.mipmap.ic_account_unselected);
			}
			else
			{
				is_click = true;
				img_xieyi.setImageResource(R.mipmap.ic_account_selected);
			}
		}
		else if(v==tv_signup)
		{
			if(is_click)
			{
				// Inputs are trimmed before checking. The nickname must be 2 to 25 characters, so
				// "  ab  " becomes "ab" and passes. The email only has to be non-empty.
				nickname = et_nickname.getEditableText().toString().trim();
				if(nickname.equals(""))
		    	{
		    		Toast.makeText(ActivityRegister.this, getResources().getString(R.string.reg_nickname_empty_tip), Toast.LENGTH_SHORT).show();
					return;
		    	}
		    	
		    	if(nickname.length()<2 || nickname.length()>25)
		    	{
		    		Toast.makeText(ActivityRegister.this, getResources().getString(R.string.reg_nickname_length_tip), Toast.LENGTH_SHORT).show();
					return;
		    	}
		    			    	
		    	email = et_email.getEditableText().toString().trim();
				if(email.equals(""))
				{
					Toast.makeText(ActivityRegister.this, getResources().getString(R.string.reg_email_empty_tip), Toast.LENGTH_SHORT).show();
					return;
				}
				
				password = et_password.getEditableText().toString().trim();
				if(password.equals(""))
				{
					Toast.makeText(ActivityRegister.this, getResources().getString(R.string.reg_password_empty_tip), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The password must be 6 to 16 characters after trimming; a length failure also
				// clears the field.
				if(password.length()<6 || password.length()>16)
				{
					Toast.makeText(ActivityRegister.this, getResources().getString(R.string.reg_password_length_tip), Toast.LENGTH_SHORT).show();
					et_password.setText("");
					return;
				}


				if(dialog_loading!=null)dialog_loading.create().show();
				// All three steps' values go in one call. The password goes through
				// MarketUtils.encrypt first, and longitude and latitude may be null if no fix was
				// read.
				ApiClient.getApiService().createUser(gender, orientation, birth, country_id, state_id, city_id, nickname, email, MarketUtils.encrypt(password),longitude,latitude).enqueue(
						new BaseCallback<UserInfo>() {

							@Override
							protected void onSuccess(retrofit2.Call<Result<UserInfo>> call, UserInfo data) {
								if(dialog_loading!=null)dialog_loading.DialogStop();
								
								// The returned user is saved into sp from ActivityBase before
								// ActivityMoreInfo starts; this activity is not finished here.
								MarketUtils.SaveUserInfo_Login(sp, data);
				   								
				   				Intent intent = new Intent();
								intent.setClass(ActivityRegister.this,ActivityMoreInfo.class);
								ActivityRegister.this.startActivity(intent);	
								
							}

							@Override
							protected void onFail(retrofit2.Call<Result<UserInfo>> call, Throwable e, retrofit2.Response<Result<UserInfo>> response) {
								if(dialog_loading!=null)dialog_loading.DialogStop();
								// The dialog is stopped first, then the base callback's own
								// failure handling runs.
								super.onFail(call, e, response);
							}
						}
						);
				
			}
			else
			{
				Toast.makeText(mContext, getResources().getString(R.string.acp_need_checked), Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}
	
	//返回之前的页面
	private void PageChangeBack()
	{
		// Reverses the forward transitions; from step 1 it closes the activity.
		if (step==1)
		{
			finish();
		}
		else if(step==2)
		{
			step = 1;
			// The previous page slides back in and becomes visible as its animation starts, while
			// the current page slides out and is hidden when its animation ends.
			Animation mAnimation= AnimationUtils.loadAnimation(this, R.anim.layout_leftin);
			mAnimation.setInterpolator(new LinearInterpolator());
			layout_step1.startAnimation(mAnimation);
			mAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					layout_step1.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			Animation mAnimation2 = AnimationUtils.loadAnimation(this, R.anim.layout_rightout);
			mAnimation2.setInterpolator(new LinearInterpolator());
			layout_step2.startAnimation(mAnimation2);
			mAnimation2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					layout_step2.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
		else if(step==3)
		{
			// Same pattern one level up: step 3 gives way to step 2.
			step = 2;
			Animation mAnimation= AnimationUtils.loadAnimation(this, R.anim.layout_leftin);
			mAnimation.setInterpolator(new LinearInterpolator());
			layout_step2.startAnimation(mAnimation);
			mAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					layout_step2.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			Animation mAnimation2 = AnimationUtils.loadAnimation(this, R.anim.layout_rightout);
			mAnimation2.setInterpolator(new LinearInterpolator());
			layout_step3.startAnimation(mAnimation2);
			mAnimation2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					layout_step3.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
	}

	@Override
	public void TopLeftButtonClick() {
		// The top-left button and the back key share this path, so both walk the steps back in the
		// same way.
		PageChangeBack();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			PageChangeBack();
			// Returning true consumes the back key, so the system does not close the activity
			// while on step 2 or 3; PageChangeBack finishes it from step 1.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
}
