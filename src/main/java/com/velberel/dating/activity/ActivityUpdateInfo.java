/*
 * Lets the signed-in user edit their profile: nickname, bio, gender, orientation, birth date,
 * location and up to six photos, then uploads the changes. The starting values come from the
 * shared preferences `sp`. Stored photos and newly picked ones share one list, shown by a fixed
 * six-cell grid. Location changes arrive as an in-app broadcast from the area picker. Submitting
 * checks the fields, encodes the new photos to Base64 on a worker thread and posts everything in
 * one request. On success it reloads the profile, saves it to preferences, broadcasts a refresh
 * and closes the screen.
 */
package com.velberel.dating.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_DanXuan;
import com.velberel.dating.common.MyGridView;
import com.velberel.dating.common.PopWindow_ChoiseArea;
import com.velberel.dating.model.City;
import com.velberel.dating.model.Country;
import com.velberel.dating.model.LocationInfo;
import com.velberel.dating.model.PhotoInfo;
import com.velberel.dating.model.State;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.GlideEngine;
import com.velberel.dating.utils.MarketUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityUpdateInfo extends ActivityBase implements View.OnClickListener {

	/**
	 * Request code shared by both permission branches of checkAndRequestPermission;
	 * onRequestPermissionsResult only reacts to this value.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	
	private Context mContext;
	private RelativeLayout layout_gender, layout_orientation, layout_birth, layout_location;
	private EditText et_name, et_bio;
	private TextView tv_gender, tv_orientation, tv_birth, tv_location;
	private MyGridView gridview_picture;
	private ImagePublishAdapter myadapter;
	private MyBroadcastReciver myReceiver;
	/**
	 * photoList_old holds photos already on the server (type 2); photoList_new is what the grid
	 * shows. Old entries come first, then picks appended in order (type 1), and the delete handler
	 * relies on that order.
	 */
	private List<PhotoInfo> photoList_old, photoList_new;
	private int ScreenWidth, ScreenHeight;
	private LocationInfo locationInfo;
	
	private static final int REQUEST_LIST_CODE = 0;
	private static final int REQUEST_CAMERA_CODE = 1;
	/**
	 * Local file paths of the newly picked photos, in the same order as the type 1 entries of
	 * photoList_new; its size is sent as the count of new photos.
	 */
	private ArrayList<String> pictureVec;
	private String delete_photo_ids = "";  //需要删除的图片id
	private String photo_1 = "",photo_2 = "",photo_3 = "",photo_4 = "",photo_5 = "",photo_6 = "";//1:头像(默认) , 2-6:自定义
	
	private boolean can_submit = true;//是否可以提交数据
	
	private int gender = 0;
	private int orientation = 0;//0 未选择
	private String nickname = "", bio = "", birth = "";
	/**
	 * Ids start from preferences in setView and are replaced field by field when a location
	 * broadcast arrives.
	 */
	private String country_id,state_id,city_id;
	
	/**
	 * Base-class setup (content layout, top bar title and buttons) runs before super.onCreate, and
	 * the top bar colour is set after it; the receiver is registered here and unregistered in
	 * onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_updateinfo);
		SetContentLayout((LinearLayout)findViewById(R.id.layout));

		super.showTopLayout(true);
		super.setTopTitle(getResources().getString(R.string.acp_my_profile));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.ic_back);
		super.SetIsShowRightTextview(true);
		super.SetRightTextviewStr(getResources().getString(R.string.acp_submit));
		super.onCreate(savedInstanceState);
		super.SetTopLayoutBGColor(R.color.bg_gray);

		mContext = this;
		
		myReceiver = new MyBroadcastReciver();
		IntentFilter myIntentFilter = new IntentFilter();
		// Matches the action that the location receiver below checks before reading the
		// "locationInfo" extra.
		myIntentFilter.addAction("com.velberel.dating.choiselocation");
		// Not exported on any release, so only broadcasts from inside this app reach it.
		ContextCompat.registerReceiver(this, myReceiver, myIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
		// The screen size sets the grid cell size in the adapter and is passed to the area picker
		// pop-up.
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);  
		ScreenWidth = wm.getDefaultDisplay().getWidth();  
		ScreenHeight = wm.getDefaultDisplay().getHeight();
		
		pictureVec = new ArrayList<>();
		
		// Stored photos are parsed from the JSON saved under "photos"; photoList_new starts as a
		// copy, so old photos occupy the first grid cells.
		if (photoList_old == null || photoList_old.size() <= 0) {
			String photos = sp.getString("photos", "");
			photoList_old = MarketUtils.GetPhotoListByJson(photos);
		}
		photoList_new = new ArrayList<>();
		photoList_new.addAll(photoList_old);
		
		initView();
		
		setView();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	/**
	 * Binds the views and wires the four selector rows to onClick; grid taps only open the picker
	 * when they land on an empty cell.
	 */
	private void initView() {
		gridview_picture = (MyGridView) findViewById(R.id.gridview_picture);
		
		et_name = (EditText) findViewById(R.id.et_name);
		et_bio = (EditText) findViewById(R.id.et_bio);
		layout_gender = (RelativeLayout) findViewById(R.id.layout_gender);
		tv_gender = (TextView) findViewById(R.id.tv_gender);
		layout_orientation = (RelativeLayout) findViewById(R.id.layout_orientation);
		tv_orientation = (TextView) findViewById(R.id.tv_orientation);
		layout_birth = (RelativeLayout) findViewById(R.id.layout_birth);
		tv_birth = (TextView) findViewById(R.id.tv_birth);
		layout_location = (RelativeLayout)findViewById(R.id.layout_location);
		tv_location = (TextView) findViewById(R.id.tv_location);
		
		layout_gender.setOnClickListener(this);
		layout_orientation.setOnClickListener(this);
		layout_birth.setOnClickListener(this);
		layout_location.setOnClickListener(this);
		
		gridview_picture.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Cells at or past the photo count are the add-picture slots; taps on filled cells
				// do nothing here, because deletion has its own button.
				if (position >= photoList_new.size() ) {
					checkAndRequestPermission();
				}
			}
		});
		
		gridview_picture.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				can_submit = true;
			}
		});
	}

	/**
	 * Asks for any missing media and camera permissions, then opens the picker. From Android 13 on
	 * it needs READ_MEDIA_IMAGES and CAMERA; from 6.0 to 12 it needs the read and write storage
	 * permissions and CAMERA. When anything is missing the picker opens later from
	 * onRequestPermissionsResult.
	 */
	private void checkAndRequestPermission(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			List<String> needPermissions = new ArrayList<>();

			if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
				needPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
			}

			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				needPermissions.add(Manifest.permission.CAMERA);
			}
			if (needPermissions.size() == 0) {
				choisePicture();
			}else{
				String[] needPermission = new String[needPermissions.size()];
				needPermissions.toArray(needPermission);
				requestPermissions(needPermission,REQUEST_CODE_ASK_PERMISSIONS);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> needPermissions = new ArrayList<>();

			//读取存储权限
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				needPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				needPermissions.add(Manifest.permission.CAMERA);
			}

			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (needPermissions.size() == 0) {
				choisePicture();
			}else{
				String[] needPermission = new String[needPermissions.size()];
				needPermissions.toArray(needPermission);
				requestPermissions(needPermission,REQUEST_CODE_ASK_PERMISSIONS);
			}
		} else {
			//6.0 才用动态权限
			choisePicture();
		}
	}

	/**
	 * The picker limit is what remains of the six slots, e.g. with 4 photos shown at most 2 more
	 * can be chosen.
	 */
	private void choisePicture(){
		PictureSelector.create(this)
				.openGallery(SelectMimeType.ofImage())
				.setImageEngine(GlideEngine.createGlideEngine())
				.setMaxSelectNum(6 - photoList_new.size())
				.setImageSpanCount(4)
				.forResult(new OnResultCallbackListener<LocalMedia>() {
					@Override
					public void onResult(ArrayList<LocalMedia> result) {
						if (result != null && result.size() > 0) {
							// Earlier picks stay: photoList_new and pictureVec grow together.
							for (int i = 0; i < result.size(); i++) {
								PhotoInfo photoInfo = new PhotoInfo();
								photoInfo.type = 1;
								// The real file path is stored as the photo url; type 1 marks it
								// as local, so the adapter loads it as a File and the upload
								// encodes it.
								photoInfo.url = result.get(i).getRealPath();
								photoList_new.add(photoInfo);

								pictureVec.add(result.get(i).getRealPath());
							}

							setView();
						}
					}

					@Override
					public void onCancel() {
						// 取消
					}
				});
	}
	
	/**
	 * On the first call it creates the adapter and fills every field from preferences; after that
	 * it only refreshes the grid.
	 */
	private void setView() {
		if (myadapter == null) {
			myadapter = new ImagePublishAdapter();
			gridview_picture.setAdapter(myadapter);
		} else {
			// Only the photos changed: the fields keep what the user has typed or chosen.
			myadapter.notifyDataSetChanged();
			return;
		}
		
		et_name.setText(sp.getString("nickname", ""));
		et_bio.setText(sp.getString("bio", ""));
		birth = sp.getString("birth", "");
		tv_birth.setText(birth);
		String country_name = sp.getString("country_name", "");
		String state_name = sp.getString("state_name", "");
		String city_name = sp.getString("city_name", "");
		country_id = sp.getString("country_id", "");
		state_id = sp.getString("state_id", "");
		city_id = sp.getString("city_id", "");
		String country_iso = sp.getString("country_iso", "");
		
		locationInfo = new LocationInfo();
		
		Country country = new Country();
		country.id = country_id;
		country.name = country_name;
		country.iso = country_iso;
		locationInfo.country = country;
		
		State state = new State();
		state.id = state_id;
		state.country_id = country_id;
		state.name = state_name;
		locationInfo.state = state;
		
		City city = new City();
		city.id = city_id;
		city.name = city_name;
		city.state_id = state_id;
		locationInfo.city = city;
		
		// Joins the non-empty parts with ", ", e.g. city "A", state "B", country "C" gives "A, B,
		// C"; an empty city gives "B, C".
		String address = "";
		if (!TextUtils.isEmpty(city_name)) {
			address += city_name + ", ";
		}
		if (!TextUtils.isEmpty(state_name)) {
			address += state_name + ", ";
		}
		if (!TextUtils.isEmpty(country_name)) {
			address += country_name;
		}
		tv_location.setText(address);
		
		// Gender and orientation default to 1 and index their string arrays as value - 1, so a
		// stored 1 shows the first entry.
		gender = sp.getInt("gender", 1);
		String[] sex_content = getResources().getStringArray(R.array.sex_content);
		tv_gender.setText(sex_content[gender - 1]);
		
		orientation = sp.getInt("orientation", 1);
		String[] ori_content = getResources().getStringArray(R.array.orientation_content);
		tv_orientation.setText(ori_content[orientation - 1]);
	}
	
	/**
	 * Shows the loading dialog, then encodes photos off the main thread because Base64 conversion
	 * of image files can be slow; the Retrofit call is enqueued from that worker thread.
	 */
	private void UpdateUserInfo() {
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
				
		new Thread(new Runnable() {
			@Override
			public void run() {
				String base64 = "";
				Vector<String> dataVec = new Vector<>();
				// Only type 1 (newly picked) photos are encoded; server photos are kept unless
				// their ids are in delete_photo_ids.
				for(int i = 0; i < photoList_new.size(); i++) {
					PhotoInfo info = photoList_new.get(i);
					if (info.type == 1) {
						base64 = MarketUtils.GetBase64ByImagePath(info.url, info.degree);
						dataVec.add(base64);
					}
				}
				// Fills the six slots in list order from the encoded images, clearing the rest:
				// with 2 new images, photo_1 and photo_2 get them and photo_3 to photo_6 are "".
				// photo_1 is the first new image, which need not be grid cell 0.
				if (dataVec.size() - 1 >= 0) {
					photo_1 = dataVec.get(0);
				} else {
					photo_1 = "";
				}
				if (dataVec.size() - 1 >= 1) {
					photo_2 = dataVec.get(1);
				} else {
					photo_2 = "";
				}
				if (dataVec.size() - 1 >= 2) {
					photo_3 = dataVec.get(2);
				} else {
					photo_3 = "";
				}
				if (dataVec.size() - 1 >= 3) {
					photo_4 = dataVec.get(3);
				} else {
					photo_4 = "";
				}
				if (dataVec.size() - 1 >= 4) {
					photo_5 = dataVec.get(4);
				} else {
					photo_5 = "";
				}
				if (dataVec.size() - 1 >= 5) {
					photo_6 = dataVec.get(5);
				} else {
					photo_6 = "";
				}
				
				ApiClient.getApiService().updateUserBasicInfo(token,nickname,gender,orientation,birth,
						country_id,state_id,city_id,bio,delete_photo_ids,pictureVec.size(),
						photo_1,photo_2,photo_3, photo_4, photo_5, photo_6)
				.enqueue(new BaseCallback<Void>(){
					@Override
					protected void onSuccess(Call<Result<Void>> call, Void result) {
						if (dialog_loading != null) {
							dialog_loading.DialogStop();
						}

						// The loading dialog is stopped before the profile is fetched again;
						// finishing the screen waits for that second call.
						GetUserInfo();
					}

					@Override
					protected void onFail(Call<Result<Void>> call, Throwable ex, Response<Result<Void>> response) {
						if (dialog_loading != null) {
							dialog_loading.DialogStop();
						}
						super.onFail(call, ex, response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Fetches the updated profile, stores it through MarketUtils.SaveUserInfo, tells other screens
	 * via the refresh broadcast, then finishes. On failure nothing happens and the screen stays
	 * open.
	 */
	private void GetUserInfo() {
		ApiClient.getApiService().getUserInfo(token).enqueue(new BaseCallback<UserInfo>(){
			@Override
			protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
				// 保存用户信息
				MarketUtils.SaveUserInfo(sp, data);

				Intent intent = new Intent();
				intent.setAction("com.velberel.dating.refreshuserinfo");
				sendBroadcast(intent);
				
				finish();
			}

			@Override
			protected void onFail(Call<Result<UserInfo>> call, Throwable ex, Response<Result<UserInfo>> response) {
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		// Both single-choice dialogs write the chosen index into the field sent on submit and show
		// the chosen text right away.
		if (v == layout_gender) {
			String sex_content[] = getResources().getStringArray(R.array.sex_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(mContext, sex_content);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					gender = builder.getChoiseIndex();
					tv_gender.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		else if (v == layout_orientation) {
			String orientation_content[] = getResources().getStringArray(R.array.orientation_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(mContext, orientation_content);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					orientation = builder.getChoiseIndex();
					tv_orientation.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		else if (v == layout_birth) {
			// 限制年龄，注册用户必须年满18岁
			Calendar maxCal = Calendar.getInstance();
			// The latest date allowed is today minus 18 years, so anyone younger cannot be picked.
			maxCal.add(Calendar.YEAR, -18);

			// The dialog opens on dateAndTime, which is today at first and the last picked date
			// afterwards.
			DatePickerDialog dpd = new DatePickerDialog(mContext,
					d_start, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH),
					dateAndTime.get(Calendar.DAY_OF_MONTH));
			dpd.getDatePicker().setMaxDate(maxCal.getTimeInMillis());

			dpd.show();
		}
		else if (v == layout_location) {
			// The pop-up gets the current locationInfo and reports the choice back through the
			// location broadcast.
			PopWindow_ChoiseArea popwindow_area = new PopWindow_ChoiseArea(mContext, locationInfo, ScreenWidth, ScreenHeight);
			popwindow_area.showPopupWindow(layout_bottom);
		}
	}

	/**
	 * Formats as year-month-day, e.g. 7 May 1990 gives "1990-05-07"; this is the birth string sent
	 * to the server.
	 */
	DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");

	Calendar dateAndTime = Calendar.getInstance(Locale.ENGLISH);

	DatePickerDialog.OnDateSetListener d_start = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {
			// DatePicker months start at 0 like Calendar.MONTH, so the value passes through
			// without adjusting.
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			birth = fmtDate.format(dateAndTime.getTime());
			tv_birth.setText(birth);
		}
	};

	
	@Override
	public void TopLeftButtonClick() {
		finish();
	}

	/**
	 * Runs the checks in order and stops at the first failure with a toast. With no photos at all
	 * it returns without any message. The nickname must be 2 to 25 characters after trimming, and
	 * gender and orientation must not be 0.
	 */
	@Override
	public void TopRightButtonClick() {
		if (photoList_new.size() == 0) return;
		
		nickname = et_name.getEditableText().toString().trim();
		if (nickname.equals("")) {
			Toast.makeText(mContext, getResources().getString(R.string.reg_nickname_empty_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		if (nickname.length() < 2 || nickname.length() > 25) {
			Toast.makeText(mContext, getResources().getString(R.string.reg_nickname_length_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		bio = et_bio.getEditableText().toString().trim();
		if (bio.equals("")) {
			Toast.makeText(mContext, getResources().getString(R.string.reg_bio_empty_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		if (gender == 0) {
			Toast.makeText(mContext, getResources().getString(R.string.register_tip_1), Toast.LENGTH_SHORT).show();
			return;
		}
		if (orientation == 0) {
			Toast.makeText(mContext, getResources().getString(R.string.register_tip_2), Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(birth)) {
			Toast.makeText(mContext, getResources().getString(R.string.register_tip_3), Toast.LENGTH_SHORT).show();
			return;
		}
		// locationInfo is set in setView during onCreate and replaced by broadcasts, so this only
		// stops a submit if a broadcast left it null.
		if (locationInfo == null) {
			return;
		}
		
		UpdateUserInfo();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without saving any edits.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Adds paths returned by other pickers: a list under "result" for REQUEST_LIST_CODE, a single
	 * path under "result" for REQUEST_CAMERA_CODE. Both keep photoList_new and pictureVec in step
	 * as choisePicture does.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LIST_CODE && resultCode == Activity.RESULT_OK) {
			if(null != data) {
				List<String> pathList = data.getStringArrayListExtra("result");
				
				for(int i = 0; i < pathList.size(); i++) {
					PhotoInfo photoInfo = new PhotoInfo();
					photoInfo.type = 1;
					photoInfo.url = pathList.get(i);
					photoList_new.add(photoInfo);
					
					pictureVec.add(pathList.get(i));
				}

				setView();
			}
		} else if (requestCode == REQUEST_CAMERA_CODE && resultCode == Activity.RESULT_OK) {
			if(null != data) {
				String path = data.getStringExtra("result");
				
				PhotoInfo photoInfo = new PhotoInfo();
				photoInfo.type = 1;
				photoInfo.url = path;
				photoList_new.add(photoInfo);
				
				pictureVec.add(path);
				
				setView();
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == REQUEST_CODE_ASK_PERMISSIONS){
			// The picker opens only if every requested permission was granted; any refusal leaves
			// the screen unchanged.
			if(grantResults != null && grantResults.length > 0 ){
				boolean isAllPermission = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						isAllPermission = false;
						break;
					}
				}
				if(isAllPermission){
					choisePicture();
				}
			}
		}
	}
	
	/**
	 * Always shows six cells. The first photoList_new.size() cells hold photos with a delete
	 * button and the rest show the add icon. Cell 0 also carries the head-photo label.
	 */
	public class ImagePublishAdapter extends BaseAdapter {
		private int tempH = 0;
		private myHolder holder;
		private LayoutInflater _mInflater;

		public ImagePublishAdapter() {
			_mInflater = LayoutInflater.from(mContext);
			holder = new myHolder();
			// Cell side is a third of the screen width after 48 dp of margins; e.g. if the screen
			// is 1080 px and 48 dp is 144 px, each cell is (1080 - 144) / 3 = 312 px.
			tempH = (ScreenWidth - MarketUtils.dip2px(mContext, 48.0F)) / 3;
		}

		@Override
		public int getCount() {
			return 6;// 最多允许6张
		}

		@Override
		public Object getItem(int item) {
			return item;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every branch below resets visibility and image to avoid
			// showing a previous cell's state.
			if (convertView == null) {
				convertView = _mInflater.inflate(R.layout.item_add_picture, null);
				holder = new myHolder();
				holder.img_pic = ((ImageView) convertView.findViewById(R.id.img_pic));
				holder.img_del = ((ImageView) convertView.findViewById(R.id.img_del));
				holder.tv_headphoto = ((TextView) convertView.findViewById(R.id.tv_headphoto));
				convertView.setTag(holder);
			} else {
				holder = (myHolder) convertView.getTag();
			}
			
			RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(tempH, tempH);
			holder.img_pic.setLayoutParams(para);
			
			if (position <= (photoList_new.size() - 1)) {
				holder.img_del.setVisibility(View.VISIBLE);
				final PhotoInfo photoInfo = photoList_new.get(position);
				String path = photoInfo.url;
				
				if (position == 0) {
					holder.tv_headphoto.setVisibility(View.VISIBLE);
				}
				else {
					holder.tv_headphoto.setVisibility(View.GONE);
				}
				
				if (photoInfo.type == 1) {
					File file = new File(path);
					// Disk caching is off, so a photo reloaded at the same path or url is not
					// served from an old cached copy.
					RequestOptions myOptions = new RequestOptions()
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.placeholder(R.mipmap.ic_pic_add);
					Glide.with(mContext)
							.load(file)
							.apply(myOptions)
							.into(holder.img_pic);
				}
				else if (photoInfo.type == 2) {
					RequestOptions myOptions = new RequestOptions()
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.placeholder(R.mipmap.ic_pic_add);
					Glide.with(mContext)
							.load(path)
							.apply(myOptions)
							.into(holder.img_pic);
				}

				holder.img_del.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A new photo's pictureVec index is its grid position minus the number of
						// old photos, e.g. with 2 old photos the photo in cell 2 is pictureVec[0].
						// Removing a server photo also drops it from photoList_old, keeping that
						// offset right, and queues its id as "id," in delete_photo_ids.
						if (photoInfo.type == 1) {
							photoList_new.remove(position);
							pictureVec.remove(position - photoList_old.size());
						}
						else if (photoInfo.type == 2) {
							photoList_old.remove(position);
							photoList_new.remove(position);
							delete_photo_ids += photoInfo.id + ",";
						}

						setView();
					}
				});
			} else {
				holder.img_del.setVisibility(View.GONE);
				holder.img_pic.setImageResource(R.mipmap.ic_pic_add);
			}
			
			return convertView;
		}

		public class myHolder {
			public ImageView img_pic, img_del;
			public TextView tv_headphoto;
		}
	}
	
	public class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Replaces locationInfo with the picked one and updates only the ids of the parts
			// present. The label joins them with "," without spaces, unlike the ", " used in
			// setView.
			if (action.equals("com.velberel.dating.choiselocation")) {
				locationInfo =(LocationInfo) intent.getSerializableExtra("locationInfo");
				
				String address = "";
				if (locationInfo.city != null) {
					city_id = locationInfo.city.id;
					address = locationInfo.city.name + ",";
				}
				if (locationInfo.state != null) {
					state_id = locationInfo.state.id;
					address += locationInfo.state.name + ",";
				}
				if (locationInfo.country != null) {
					country_id = locationInfo.country.id;
					address += locationInfo.country.name;
				}
				
				tv_location.setText(address);
			}
		}
	}
}
