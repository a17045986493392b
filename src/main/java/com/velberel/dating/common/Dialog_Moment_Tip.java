/*
 * Builds a centered tip dialog with two underlined policy links and agree and disagree actions,
 * sized to the screen width minus a fixed margin. The Builder collects only the cancelable flag.
 * create() inflates the layout, wires each text view and returns the dialog without showing it.
 * Agreeing records a flag in the "setting" preferences file, sends a broadcast so other components
 * can react, and then closes the dialog; disagreeing only closes it. The context given to the
 * Builder must be an Activity, because create() casts it to reach the window manager.
 */
package com.velberel.dating.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.velberel.dating.R;
import com.velberel.dating.activity.ActivityDefaultWeb;
import com.velberel.dating.utils.MarketUtils;

/**
 * 动态提示对话框
 */
public class Dialog_Moment_Tip extends Dialog {

    public Dialog_Moment_Tip(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        /**
         * Defaults to true and is read only inside create(), so setCannel must be called before
         * create() to affect the dialog it builds.
         */
        private boolean isCannel = true;

        public Builder(Context context) {
            this.context = context;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        public Dialog_Moment_Tip create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Dialog_Moment_Tip dialog = new Dialog_Moment_Tip(context, R.style.MyDialog);
            dialog.setCancelable(isCannel);
            // 通过LayoutInflater来加载一个xml的布局文件作为一个View对象
            View view = inflater.inflate(R.layout.dialog_moment_tip, null);
            dialog.addContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The width is the full display width less a margin. On a 1080 px display, if dip2px
            // returns 180 for 60 dp, the dialog is 900 px wide. The cast throws ClassCastException
            // when the context is not an Activity.
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams attributes= dialog.getWindow().getAttributes();
            attributes.width=display.getWidth()- MarketUtils.dip2px(context,60);

            // 获取控件
            TextView tv_user_policy = view.findViewById(R.id.tv_user_policy);
            TextView tv_privacy_terms = view.findViewById(R.id.tv_privacy_terms);
            TextView tv_disagree = view.findViewById(R.id.tv_disagree);
            TextView tv_agree = view.findViewById(R.id.tv_agree);
            // Both policy texts are drawn underlined; tapping either one opens a page.
            tv_user_policy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tv_privacy_terms.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            // 设置Listener
            tv_user_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both links start ActivityDefaultWeb with a "title" extra from a string
                    // resource and a "url" extra; the two handlers differ only in those two
                    // values.
                    Intent intent = new Intent();
                    intent.setClass(context, ActivityDefaultWeb.class);
                    intent.putExtra("title",context.getResources().getString(R.string.acp_user_policy));
                    intent.putExtra("url","https://datingservice.example/terms.html");
                    context.startActivity(intent);
                }
            });

            tv_privacy_terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, ActivityDefaultWeb.class);
                    intent.putExtra("title",context.getResources().getString(R.string.acp_privacy_terms));
                    intent.putExtra("url","https://datingservice.example/privacy.html");
                    context.startActivity(intent);
                }
            });

            tv_disagree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is stored on disagree, so the moment_tip preference keeps whatever
                    // value it had before.
                    dialog.dismiss();
                }
            });

            tv_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 记录用户已同意
                    SharedPreferences sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // apply() writes to disk asynchronously, but later reads of this preferences
                    // file in the same process see the value at once.
                    editor.putInt("moment_tip", 1);
                    editor.apply();

                    // 发送状态变动广播
                    Intent intent=new Intent();
                    // The broadcast is sent after the preference edit is applied, so a receiver in
                    // this process that reads the "setting" file sees moment_tip as 1.
                    intent.setAction("com.velberel.dating.add_moment");
                    context.sendBroadcast(intent);

                    dialog.dismiss();
                }
            });

            // The inflated view, now with all its listeners set, becomes the dialog content. The
            // dialog is returned unshown, so the caller must call show().
            dialog.setContentView(view);
            return dialog;
        }

    }

}
