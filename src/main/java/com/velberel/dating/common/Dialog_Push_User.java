/*
 * Builds a centered card that presents another user from a UserInfo: a round avatar, an invitation
 * line naming a region, the nickname, gender styling, the age and a comma-joined location.
 * create() fills every view from the model once, so later changes to the model do not reach the
 * dialog. Ignore dismisses the dialog directly, while the avatar and chat actions pass the open
 * dialog to caller callbacks, which decide whether to close it. The context must be an Activity,
 * because create() casts it to size the window.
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
 * 推送用户弹窗对话框
 */
public class Dialog_Push_User extends Dialog {

    public Dialog_Push_User(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context mContext;
        /**
         * Read only inside create(), which dereferences it and its fields directly, so it must be
         * non-null by then.
         */
        private UserInfo userInfo;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener headImageClickListener;
        private boolean isCannel = true;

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

        public Builder setHeadImage(DialogInterface.OnClickListener listener) {
            this.headImageClickListener = listener;
            return this;
        }

        @SuppressLint("SetTextI18n")
        public Dialog_Push_User create() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Dialog_Push_User dialog = new Dialog_Push_User(mContext, R.style.MyDialog);
            dialog.setCancelable(isCannel);
            // 通过LayoutInflater来加载一个xml的布局文件作为一个View对象
            View view = inflater.inflate(R.layout.dialog_push_user, null);
            dialog.addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams attributes= dialog.getWindow().getAttributes();
            // The width is the display width minus an 80 dp margin. On a 1080 px display, if
            // dip2px returns 240, the dialog is 840 px wide.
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

            // The state name takes precedence over the country. When both are null, the tip keeps
            // its layout text. Example: a state named Ohio gives "Chat Invitation from Ohio!".
            if(userInfo.state!=null){
                tv_location_tip.setText("Chat Invitation from "+userInfo.state.name+"!");
            }else if(userInfo.country!=null){
                tv_location_tip.setText("Chat Invitation from "+userInfo.country.name+"!");
            }

            tv_name.setText(userInfo.nickname);

            // Gender 1 and 2 select the male and female background and icon; any other value
            // leaves the layout defaults.
            if (userInfo.gender == 1) {
                layout_info.setBackgroundResource(R.drawable.bg_userpage_male);
                img_sex.setImageResource(R.mipmap.ic_nearby_male);
            } else if (userInfo.gender == 2) {
                layout_info.setBackgroundResource(R.drawable.bg_userpage_female);
                img_sex.setImageResource(R.mipmap.ic_nearby_female);
            }

            tv_age.setText(MarketUtils.GetUserAgeByBirthday(userInfo.birth));

            // Each part that is present adds its name, and city and state each add a trailing ",
            // ". Example: city Austin, state Texas and country USA give "Austin, Texas, USA"; a
            // city alone gives "Austin, ", and no parts give an empty string.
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
                    dialog.dismiss();
                }
            });

            img_head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both callbacks receive BUTTON_NEGATIVE as which. setHeadImage and
                    // setPositiveButton must be called before these views are tapped.
                    headImageClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            tv_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            // The dialog is returned unshown, so the caller must call show().
            dialog.setContentView(view);
            return dialog;
        }

    }

}
