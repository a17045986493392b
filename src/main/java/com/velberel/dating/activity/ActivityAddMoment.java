/*
 * Composes and posts a moment made of trimmed text, at most one picked image and an optional
 * country/state/city. On creation it registers a receiver for an in-app action and asks for
 * location permissions. Once those are granted, GetLocationInfo reverse-geocodes the last known
 * position and broadcasts that action. The receiver resolves the names to server ids through
 * locationLookup, or falls back to the profile location stored in shared preferences via a dialog.
 * The photo path, text and ids are shared fields read by setView_TopRight and SendMoment, which
 * Base64-encodes the image on a worker thread and submits everything with the token.
 */
package com.velberel.dating.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Model;
import com.velberel.dating.model.LocationInfo;
import com.velberel.dating.net.ApiClient;
import com.velberel.dating.net.BaseCallback;
import com.velberel.dating.net.Result;
import com.velberel.dating.utils.GlideEngine;
import com.velberel.dating.utils.GlideRoundTransform;
import com.velberel.dating.utils.MarketUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityAddMoment extends ActivityBase implements View.OnClickListener {

    private ImageView img_photo,img_photo_del,img_post_location,img_location_del;
    private LinearLayout layout_location;
    private TextView tv_location;
    private EditText et_moment;

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult uses them to tell the
     * location request (123) from the photo request (124).
     */
    private int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private int REQUEST_CODE_ASK_PERMISSIONS_PHOTO = 124;

    /**
     * Readable place names from the geocoder, the lookup response or shared preferences; they are
     * sent to locationLookup and joined into tv_location.
     */
    private String currCountry,currState,currCity;
    /**
     * Server ids kept as strings; SendMoment parses them to int and sends 0 for any that is empty
     * or null.
     */
    private String country_id,state_id,city_id;
    private MyBroadcastReciver myReceiver;
    private LocationInfo locationInfo;

    /**
     * photo_url is the local file path of the chosen image, empty or null when none is chosen;
     * moment is the trimmed text; photo holds the Base64 payload built just before sending.
     */
    private String photo_url,moment,photo;

    /**
     * Request codes matched in onActivityResult, whose result arrives in the "result" extra.
     */
    private static final int REQUEST_LIST_CODE = 0;
    private static final int REQUEST_CAMERA_CODE = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_addmoment);
        SetContentLayout((LinearLayout)findViewById(R.id.layout));
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.acp_moment));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.SetIsShowRightButton(true);
        super.SetRightButtonBG(R.mipmap.moment_post_disable);
        super.onCreate(savedInstanceState);

        // The receiver is registered before the first permission check, because GetLocationInfo
        // can broadcast straight away when the permissions are already held.
        myReceiver = new ActivityAddMoment.MyBroadcastReciver();
        // 用于接收定位结果
        IntentFilter myIntentFilter = new IntentFilter();
        // This action string must match the one sent in GetLocationInfo and the one checked in
        // MyBroadcastReciver.onReceive; change all three together.
        myIntentFilter.addAction("com.velberel.dating.getlocation_moment");
        // 注册广播
        ContextCompat.registerReceiver(this, myReceiver, myIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        initView();
        checkAndRequestPermission();

    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate so the receiver does not outlive the activity.
        this.unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    private void initView(){
        et_moment = findViewById(R.id.et_moment);
        img_photo = findViewById(R.id.img_photo);
        img_photo_del = findViewById(R.id.img_photo_del);
        img_post_location = findViewById(R.id.img_post_location);
        layout_location = findViewById(R.id.layout_location);
        tv_location = findViewById(R.id.tv_location);
        img_location_del = findViewById(R.id.img_location_del);
        img_photo.setOnClickListener(this);
        img_photo_del.setOnClickListener(this);
        img_post_location.setOnClickListener(this);
        img_location_del.setOnClickListener(this);
        // Each text change re-evaluates whether the post button shows as enabled.
        et_moment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setView_TopRight();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Also stores the trimmed text in moment as a side effect. Whitespace-only text counts as
     * empty, so "   " with no photo keeps the disabled icon. The button stays visible in both
     * states, and TopRightButtonClick repeats the same check before sending.
     */
    private void setView_TopRight(){
        moment = et_moment.getEditableText().toString().trim();
        if(TextUtils.isEmpty(moment)&&TextUtils.isEmpty(photo_url)){
            super.ShowRightButtonSetBG(true, R.mipmap.moment_post_disable);
        }else{
            super.ShowRightButtonSetBG(true, R.mipmap.moment_post_enable);
        }
    }

    /**
     * Shows the chosen image with rounded corners (8) and no disk cache, or resets to the
     * add-photo placeholder and hides the delete icon. The post button is recomputed afterwards,
     * since a photo alone is enough to post.
     */
    private void setView_photo(){
        if(!TextUtils.isEmpty(photo_url)){
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(new GlideRoundTransform(8))
                    .placeholder(R.mipmap.moment_post_addpho);
            Glide.with(mContext)
                    .load(photo_url)
                    .apply(requestOptions)
                    .into(img_photo);
            img_photo_del.setVisibility(View.VISIBLE);
        }else{
            Glide.with(mContext)
                    .load(R.mipmap.moment_post_addpho)
                    .into(img_photo);
            img_photo_del.setVisibility(View.GONE);
        }
        setView_TopRight();
    }

    private void checkAndRequestPermission_photo() {
        // Android 13 and later request READ_MEDIA_IMAGES, 6.0 to 12 request storage read and
        // write, and CAMERA is requested in both. Older versions grant permissions at install
        // time, so the picker opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            final List<String> missingPermissions = new ArrayList<>();
            if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(android.Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(android.Manifest.permission.CAMERA);
            }

            // With nothing missing the picker opens now; otherwise only the missing permissions
            // are requested, and the picker opens from onRequestPermissionsResult if every one is
            // granted.
            if (missingPermissions.size() == 0) {
                choisePicture();
            } else {
                final String[] permissions = new String[missingPermissions.size()];
                missingPermissions.toArray(permissions);
                requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS_PHOTO);
            }
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final List<String> missingPermissions = new ArrayList<>();
                if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(android.Manifest.permission.CAMERA);
                }
                if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (missingPermissions.size() == 0) {
                    choisePicture();
                } else {
                    final String[] permissions = new String[missingPermissions.size()];
                    missingPermissions.toArray(permissions);
                    requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS_PHOTO);
                }
            }else{
                choisePicture();
            }
        }
    }

    /**
     * Opens the gallery for a single image, four per row, with no camera tile. Only the first
     * result's real path is kept, and cancelling leaves photo_url unchanged.
     */
    private void choisePicture(){
        PictureSelector.create(this)
                .openGallery(SelectMimeType.ofImage())
                .setImageEngine(GlideEngine.createGlideEngine())
                .setMaxSelectNum(1)
                .setImageSpanCount(4)
                .isDisplayCamera(false)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        if(result!=null&&result.size()>0){
                            photo_url = result.get(0).getRealPath();
                            setView_photo();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * On Android 6.0 and later, the lookup starts at once if both location permissions are held,
     * or else after onRequestPermissionsResult reports them all granted. On older versions this
     * method does nothing.
     */
    private void checkAndRequestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final List<String> missingPermissions = new ArrayList<>();
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (missingPermissions.size() == 0) {
                GetLocationInfo();
            } else {
                final String[] permissions = new String[missingPermissions.size()];
                missingPermissions.toArray(permissions);
                requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }
    }

    /**
     * Picks the first enabled provider in the order GPS, network, passive and reads its last known
     * fix without asking for a new one. With a fix, the first geocoder address supplies country,
     * admin area and locality, and a broadcast hands off to MyBroadcastReciver for the server
     * lookup. With no fix, the user is offered the profile location instead.
     */
    private void GetLocationInfo(){
        //1.获取定位服务
        LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        //2.根据手机功能情况选择相应的定位api
        List<String> providers = locationManager.getProviders(true);
        // Stays empty when none of the three providers is enabled.
        String provider="";
        //检查手机是否安装gps功能
        if(providers.contains(LocationManager.GPS_PROVIDER)){
            provider=LocationManager.GPS_PROVIDER;
        }
        //如果没有找到gps的api则使用网络定位
        else if(providers.contains(LocationManager.NETWORK_PROVIDER)){
            provider=LocationManager.NETWORK_PROVIDER;
        }
        else if (providers.contains(LocationManager.PASSIVE_PROVIDER)){
            provider=LocationManager.PASSIVE_PROVIDER;
        }

        // getLastKnownLocation requires a location permission, so it is re-checked here; returning
        // leaves the location row as it was.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        //获取上次的位置
        Location location = locationManager.getLastKnownLocation(provider);
        if(location!=null)
        {
            String latitude=String.valueOf(location.getLatitude());
            String longitude=String.valueOf(location.getLongitude());
            //国家 州/省 市
            Geocoder ge = new Geocoder(mContext);
            try {
                List<Address> list = ge.getFromLocation(location.getLatitude(),location.getLongitude(), 1);
                // An empty address list or any geocoder exception ends the lookup silently, with
                // no broadcast and no fallback dialog.
                if (list.size()>0){
                    Address address = list.get(0);
                    currCountry = address.getCountryName(); //国家
                    currState = address.getAdminArea(); //州/省
                    currCity = address.getLocality(); //城市
                    Intent intent = new Intent();
                    intent.setAction("com.velberel.dating.getlocation_moment");
                    sendBroadcast(intent);
                }
            } catch (Exception e) {
            }
        }else{
            setUserLocation();
        }


    }

    /**
     * The dialog cannot be cancelled. Its single button copies the profile location from shared
     * preferences into both the ids and the names, then shows it.
     */
    private void setUserLocation(){
        Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
        builder.setCannel(false);
        builder.setTitle(getResources().getString(R.string.acp_moment_location_failed_tips));
        builder.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //使用资料中保存的位置
                country_id = sp.getString("country_id", "");
                currCountry = sp.getString("country_name", "");
                state_id = sp.getString("state_id", "");
                currState = sp.getString("state_name", "");
                city_id = sp.getString("city_id", "");
                currCity = sp.getString("city_name", "");
                // Joins city, state and country with commas, skipping empty parts. For example,
                // city Lyon, no state and country France gives "Lyon,France"; with only a city it
                // gives "Lyon,".
                String locationAll="";
                if(!TextUtils.isEmpty(currCity)){
                    locationAll = currCity+",";
                }
                if(!TextUtils.isEmpty(currState)){
                    locationAll = locationAll+currState+",";
                }
                if(!TextUtils.isEmpty(currCountry)){
                    locationAll = locationAll+currCountry;
                }
                // Swaps the add-location icon for the filled location row; img_location_del
                // reverses this.
                img_post_location.setVisibility(View.GONE);
                layout_location.setVisibility(View.VISIBLE);
                tv_location.setText(locationAll);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Acts only on the action sent by GetLocationInfo. It sends the geocoded names to
     * locationLookup, so the ids saved with the moment come from the server.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.velberel.dating.getlocation_moment")) {
                ApiClient.getApiService().locationLookup(currCountry,currState,currCity).enqueue(new BaseCallback<LocationInfo>() {
                    @Override
                    protected void onSuccess(Call<Result<LocationInfo>> call, LocationInfo location) {
                        locationInfo = location;
                        if(locationInfo!=null){
                            String locationAll="";
                            // A missing city, state or country in the response clears both the id
                            // and the name for that level, so no earlier id survives for it.
                            if(locationInfo.city!=null){
                                city_id = locationInfo.city.id;
                                currCity = locationInfo.city.name;
                            }else{
                                city_id="";
                                currCity="";
                            }
                            if(locationInfo.state!=null){
                                state_id = locationInfo.state.id;
                                currState = locationInfo.state.name;
                            }else{
                                state_id="";
                                currState="";
                            }
                            if(locationInfo.country!=null){
                                country_id = locationInfo.country.id;
                                currCountry = locationInfo.country.name;
                            }else{
                                country_id="";
                                currCountry="";
                            }

                            if(!TextUtils.isEmpty(currCity)){
                                locationAll = currCity+",";
                            }
                            if(!TextUtils.isEmpty(currState)){
                                locationAll = locationAll+currState+",";
                            }
                            if(!TextUtils.isEmpty(currCountry)){
                                locationAll = locationAll+currCountry;
                            }

                            // If nothing resolved at any level, the profile-location dialog is
                            // offered, just as for a null body or a failed call.
                            if(TextUtils.isEmpty(locationAll)){
                                setUserLocation();
                            }else{
                                img_post_location.setVisibility(View.GONE);
                                layout_location.setVisibility(View.VISIBLE);
                                tv_location.setText(locationAll);
                            }
                        }else{
                            setUserLocation();
                        }
                    }


                    @Override
                    protected void onFail(Call<Result<LocationInfo>> call, Throwable error, Response<Result<LocationInfo>> response) {
                        locationInfo = null;
                        setUserLocation();
                    }
                });
            }
        }
    }

    /**
     * Shows the loading dialog, then on a worker thread converts the ids to int and the photo to
     * Base64 before calling sendMoment with the token and text. On success it stops the dialog,
     * shows a toast, and after 500 ms broadcasts the refresh action and finishes. On failure it
     * stops the dialog and passes to BaseCallback's handling.
     */
    private void SendMoment(){
        if(dialog_loading!=null)
        {
            dialog_loading.create().show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int country_id_int = 0;
                int state_id_int = 0;
                int city_id_int = 0;
                // For example "7" becomes 7, while "" or null stays 0.
                if(!TextUtils.isEmpty(country_id)){
                    country_id_int = Integer.parseInt(country_id);
                }
                if(!TextUtils.isEmpty(state_id)){
                    state_id_int = Integer.parseInt(state_id);
                }
                if(!TextUtils.isEmpty(city_id)){
                    city_id_int = Integer.parseInt(city_id);
                }

                if(TextUtils.isEmpty(photo_url)){
                    photo="";
                }else{
                    // The file-to-Base64 conversion runs here on the worker thread rather than on
                    // the UI thread.
                    photo = MarketUtils.GetBase64ByImagePath(photo_url,0);
                }
                ApiClient.getApiService().sendMoment(token,moment,photo,country_id_int,state_id_int,city_id_int).enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        if(dialog_loading!=null)
                        {
                            dialog_loading.DialogStop();
                        }
                        Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                        Handler handler=new Handler();
                        Runnable runnable =new Runnable(){
                            @Override
                            public void run() {
                                // The refresh action tells any listening screen to reload its
                                // moments before this activity closes.
                                Intent intent = new Intent();
                                intent.setAction("com.velberel.dating.refresh_moment");
                                sendBroadcast(intent);
                                ActivityAddMoment.this.finish();
                            }
                        };
                        handler.postDelayed(runnable,500);
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, Throwable error, Response<Result<Void>> response) {
                        if(dialog_loading!=null)
                        {
                            dialog_loading.DialogStop();
                        }
                        super.onFail(call, error, response);
                    }
                });
            }

        }).start();
    }

    @Override
    public void TopLeftButtonClick() {
        ActivityAddMoment.this.finish();
    }


    @Override
    public void TopRightButtonClick() {
        // Re-reads the text so the check uses the current contents; a tap while both text and
        // photo are empty does nothing.
        moment = et_moment.getEditableText().toString().trim();
        if(!TextUtils.isEmpty(moment)||!TextUtils.isEmpty(photo_url)){
            SendMoment();
        }
    }

    @Override
    public void onClick(View v) {
        if(v==img_photo){
            // While a photo is shown, tapping it does nothing; it must be removed with the delete
            // icon first.
            if(TextUtils.isEmpty(photo_url)){
                checkAndRequestPermission_photo();
            }
        }else if(v==img_photo_del){
            // Clearing photo_url resets the preview to the placeholder and hides the delete icon.
            photo_url = "";
            setView_photo();
            setView_TopRight();
        }else if(v==img_post_location){
            checkAndRequestPermission();
        }else if(v==img_location_del){
            // Only the ids are cleared, so SendMoment sends 0 for all three; the names stay in
            // their fields until the next lookup or fallback overwrites them.
            country_id = "";
            state_id = "";
            city_id = "";
            img_post_location.setVisibility(View.VISIBLE);
            layout_location.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without sending and is consumed here; other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityAddMoment.this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Accepts either a path list under request code 0, using its first entry, or a single path
     * under code 1, both in the "result" extra. A null intent or a result other than OK leaves the
     * photo unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LIST_CODE && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            List<String> resultList = data.getStringArrayListExtra("result");
            if(resultList!=null&&resultList.size()>0){
                photo_url = resultList.get(0);
                setView_photo();
            }
        }else if (requestCode == REQUEST_CAMERA_CODE && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            photo_url = data.getStringExtra("result");
            setView_photo();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            if (grantResults == null || grantResults.length <= 0) {
                return;
            }
            // The flag ends true only when every result is granted; one denial breaks out with
            // false. For example, coarse granted and fine denied means no lookup.
            boolean isHaveGpsRes = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isHaveGpsRes = false;
                    break;
                }
                isHaveGpsRes = true;
            }
            if (isHaveGpsRes) {
                GetLocationInfo();
            }
        }else if (requestCode == REQUEST_CODE_ASK_PERMISSIONS_PHOTO) {
            if (grantResults == null || grantResults.length <= 0) {
                return;
            }
            // Same rule for the photo request: the picker opens only if all requested permissions
            // were granted.
            boolean isHavePhotoRes = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isHavePhotoRes = false;
                    break;
                }
                isHavePhotoRes = true;
            }
            if (isHavePhotoRes) {
                choisePicture();
            }
        }
    }


}
