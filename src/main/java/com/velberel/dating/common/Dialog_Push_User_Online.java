/*
 * Builds a video chat invitation card from a UserInfo, reusing the push user layout with a fixed
 * tip text in place of a region. Both actions go to caller callbacks, and neither closes the
 * dialog itself, so the callbacks decide when it closes. The Builder keeps the last dialog it
 * built, so DialogStop can close it. The context must be an Activity, because create() casts it to
 * size the window.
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
 * 推送用户弹窗对话框---视频聊天邀请
 */
public class Dialog_Push_User_Online extends Dialog {
    public Dialog_Push_User_Online(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context mContext;
        private UserInfo userInfo;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private boolean isCannel = true;
        /**
         * Set by create() and read by DialogStop and both click handlers. After a second create(),
         * all of them refer to the newer dialog.
         */
        private Dialog_Push_User_Online dialog;

        public Builder(Context context, UserInfo model) {
            this.mContext = context;
            this.userInfo = model;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            this.negativeButtonClickListener = listener;
            return this;
        }

        @SuppressLint("SetTextI18n")
        public Dialog_Push_User_Online create() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new Dialog_Push_User_Online(mContext, R.style.MyDialog);
            dialog.setCancelable(isCannel);
            // 通过LayoutInflater来加载一个xml的布局文件作为一个View对象
            View view = inflater.inflate(R.layout.dialog_push_user, null);
            dialog.addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams attributes= dialog.getWindow().getAttributes();
            // The width is the display width minus 80 dp. On a 1080 px display, if dip2px returns
            // 240, the dialog is 840 px wide.
            attributes.width=display.getWidth()- MarketUtils.dip2px(mContext,80);

            // 获取控件
            TextView tv_location_tip = view.findViewById(R.id.tv_location_tip);
            ImageView img_head = view.findViewById(R.id.img_head);
            TextView tv_name = view.findViewById(R.id.tv_name);
            LinearLayout layout_info = view.findViewById(R.id.layout_info);
            ImageView img_sex = view.findViewById(R.id.img_sex);
            TextView tv_age = view.findViewById(R.id.tv_age);
            TextView tv_location = view.findViewById(R.id.tv_location);
            TextView tv_ignore = view.findViewById(R.id.tv_ignore);
            TextView tv_chat = view.findViewById(R.id.tv_chat);

            // 加载数据
            if (!TextUtils.isEmpty(userInfo.photo_url)) {
                Picasso.with(mContext).load(userInfo.photo_url).placeholder(R.mipmap.head_default_1)
                        .transform(new CircleTransform()).into(img_head);
            }
            // A fixed text here, where Dialog_Push_User derives the tip from the state or country.
            tv_location_tip.setText("Video Chat Invitation");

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

            // Joins the present location parts with ", ". Example: state Texas and country USA
            // give "Texas, USA"; no parts give an empty string.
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
            tv_ignore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignore only calls the caller's negative callback with BUTTON_NEGATIVE, so
                    // that callback must close the dialog if it should close. setNegativeButton
                    // must be called before ignore is tapped.
                    negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            tv_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This also passes BUTTON_NEGATIVE, so callers tell chat from ignore only by
                    // which listener runs. setPositiveButton must be called before chat is tapped.
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            dialog.setContentView(view);
            return dialog;
        }

        /**
         * Does nothing before create() has been called. After that it dismisses the latest built
         * dialog, and dismissing a dialog that is not showing has no effect.
         */
        public void DialogStop(){
            if(dialog!=null){
                dialog.dismiss();
            }
        }

    }

}
