/*
 * Builds a bottom action sheet for a moment, and its entries depend on whose moment it is. The
 * Builder opens the "setting" preferences file when it is constructed. create() compares the
 * stored "user_id" with the id passed in: the owner sees the layout_me group and everyone else
 * sees layout_other. Each entry except cancel passes the dialog to a caller callback and leaves
 * closing it to that callback.
 */
package com.velberel.dating.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velberel.dating.R;

/**
 * 动态操作对话框
 */
public class Dialog_OperateMoment extends Dialog {

    public Dialog_OperateMoment(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        /**
         * The id compared in create() with the "user_id" stored in preferences, which decides the
         * layout group that is shown.
         */
        private int user_id;
        private SharedPreferences sp;
        private DialogInterface.OnClickListener reportButtonClickListener;
        private DialogInterface.OnClickListener blockButtonClickListener;
        private DialogInterface.OnClickListener deleteButtonClickListener;
        private boolean isCannel = true;

        public Builder(Context context, int user_id) {
            this.context = context;
            this.user_id = user_id;
            // The stored id is read inside create(), not here, so an id saved between construction
            // and create() is still seen.
            sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        }

        public Builder setReportButton(DialogInterface.OnClickListener listener) {
            this.reportButtonClickListener = listener;
            return this;
        }

        public Builder setBlockButton(DialogInterface.OnClickListener listener) {
            this.blockButtonClickListener = listener;
            return this;
        }

        public Builder setDeleteButton(DialogInterface.OnClickListener listener) {
            this.deleteButtonClickListener = listener;
            return this;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        public Dialog_OperateMoment create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Dialog_OperateMoment dialog = new Dialog_OperateMoment(context, R.style.dialog_bottom_full);
            // setCanceledOnTouchOutside(true) also makes the dialog cancelable, so setCancelable
            // follows it to let an isCannel of false take effect.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(isCannel);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.share_animation);

            //获取View
            View view = View.inflate(context, R.layout.dialog_operatemoment, null);

            //获取控件
            LinearLayout layout_other = (LinearLayout) view.findViewById(R.id.layout_other);
            LinearLayout layout_me = (LinearLayout) view.findViewById(R.id.layout_me);
            TextView tv_report = (TextView) view.findViewById(R.id.tv_report);
            TextView tv_block = (TextView) view.findViewById(R.id.tv_block);
            TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
            TextView tv_delete = (TextView) view.findViewById(R.id.tv_delete);

            // 初始化控件状态
            if(user_id==sp.getInt("user_id",0)){
                layout_other.setVisibility(View.GONE);
                layout_me.setVisibility(View.VISIBLE);
            }else{
                layout_other.setVisibility(View.VISIBLE);
                layout_me.setVisibility(View.GONE);
            }

            // 设置监听事件
            tv_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every callback receives BUTTON_NEGATIVE as which. The matching setter must
                    // be called before its entry is tapped, and only the entries inside the
                    // visible group can be tapped.
                    reportButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            tv_block.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    blockButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            tv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete can be reached only when layout_me is shown, that is, when the ids
                    // matched.
                    deleteButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            window.setContentView(view);
            // The sheet spans the full width at the bottom and takes the height of its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            return dialog;
        }

    }

}
