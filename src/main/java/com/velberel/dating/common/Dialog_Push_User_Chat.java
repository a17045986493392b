/*
 * Builds a centered chat invitation card much like the push user card, but with a type image
 * instead of a region line and with start and later actions. The Builder keeps the dialog it last
 * built, so code holding the Builder can close it through DialogStop. create() fills the views
 * once from the UserInfo. Start passes the dialog to the caller's callback, and later dismisses
 * it. The context must be an Activity, because create() casts it to size the window.
 */
package com.velberel.dating.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velberel.dating.R;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.utils.CircleTransform;
import com.velberel.dating.utils.MarketUtils;
import com.squareup.picasso.Picasso;

/**
 * 推送用户弹窗对话框----聊天
 */
public class Dialog_Push_User_Chat extends Dialog {

    public Dialog_Push_User_Chat(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context mContext;
        private UserInfo userInfo;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private boolean isCannel = true;
        /**
         * Set by create() and read by DialogStop and by both click handlers. A second create()
         * replaces it, so DialogStop and the handlers of any earlier dialog then act on the newer
         * one.
         */
        private Dialog_Push_User_Chat dialog;

        public Builder(Context context, UserInfo model) {
            this.mContext = context;
            this.userInfo = model;
        }

        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            this.positiveButtonClickListener = listener;
            return this;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        @SuppressLint("SetTextI18n")
        public Dialog_Push_User_Chat create() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new Dialog_Push_User_Chat(mContext, R.style.MyDialog);
            dialog.setCancelable(isCannel);
            // 通过LayoutInflater来加载一个xml的布局文件作为一个View对象
            View view = inflater.inflate(R.layout.dialog_push_user_chat, null);
            dialog.addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams attributes= dialog.getWindow().getAttributes();
            // The width is the display width minus a 60 dp margin. On a 1080 px display, if dip2px
            // returns 180, the dialog is 900 px wide.
            attributes.width=display.getWidth()- MarketUtils.dip2px(mContext,60);

            // 获取控件
            ImageView img_type = view.findViewById(R.id.img_type);
            ImageView img_head = view.findViewById(R.id.img_head);
            TextView tv_name = view.findViewById(R.id.tv_name);
            LinearLayout layout_info = view.findViewById(R.id.layout_info);
            ImageView img_sex = view.findViewById(R.id.img_sex);
            TextView tv_age = view.findViewById(R.id.tv_age);
            TextView tv_location = view.findViewById(R.id.tv_location);
            TextView tv_start = view.findViewById(R.id.tv_start);
            TextView tv_later = view.findViewById(R.id.tv_later);

            // 加载数据
            if(userInfo.type==3){
                img_type.setImageResource(R.mipmap.pop_local_text);
            }else if(userInfo.type==4){
                img_type.setImageResource(R.mipmap.pop_instant_text);
            }

            // With a null or empty photo_url, the avatar keeps its layout default. Otherwise the
            // placeholder shows until the image has loaded and been cropped by CircleTransform.
            if (!TextUtils.isEmpty(userInfo.photo_url)) {
                Picasso.with(mContext).load(userInfo.photo_url).placeholder(R.mipmap.head_default_1)
                        .transform(new CircleTransform()).into(img_head);
            }

            tv_name.setText(userInfo.nickname);

            // Gender 1 and 2 choose the male and female styling; other values keep the layout
            // defaults.
            if (userInfo.gender == 1) {
                layout_info.setBackgroundResource(R.drawable.bg_userpage_male);
                img_sex.setImageResource(R.mipmap.ic_nearby_male);
            } else if (userInfo.gender == 2) {
                layout_info.setBackgroundResource(R.drawable.bg_userpage_female);
                img_sex.setImageResource(R.mipmap.ic_nearby_female);
            }

            tv_age.setText(MarketUtils.GetUserAgeByBirthday(userInfo.birth));

            // Joins city, state and country with ", ". Example: city Austin and country USA give
            // "Austin, USA"; only a city leaves a trailing ", ".
            String location = "";
            if (userInfo.city != null) {
                location = userInfo.city.name + ", ";
            }

            if (userInfo.state != null) {
                location = location + userInfo.state.name + ", ";
            }

            if (userInfo.country != null) {
                location = location + userInfo.country.name;
            }

            tv_location.setText(location);

            // 设置Listener
            tv_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback receives BUTTON_NEGATIVE as which. setPositiveButton must be
                    // called before start is tapped, and the dialog stays open unless the callback
                    // dismisses it.
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            tv_later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setContentView(view);
            return dialog;
        }

        /**
         * Does nothing before create() has been called. After that it dismisses the most recently
         * built dialog; dismissing a dialog that is not showing has no effect.
         */
        public void DialogStop(){
            if(dialog!=null){
                dialog.dismiss();
            }
        }

    }

}
