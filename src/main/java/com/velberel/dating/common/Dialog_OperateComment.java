/*
 * Builds a full-width action sheet anchored to the bottom of the screen for a comment, with
 * report, block and cancel entries. The Builder stores two caller callbacks and the cancelable
 * flag; create() applies them to a new dialog and returns it unshown. Report and block pass the
 * dialog to the caller's callback without closing it, while cancel only dismisses it.
 */
package com.velberel.dating.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.velberel.dating.R;

/**
 * 评论操作对话框
 */
public class Dialog_OperateComment extends Dialog {

    public Dialog_OperateComment(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private DialogInterface.OnClickListener reportButtonClickListener;
        private DialogInterface.OnClickListener blockButtonClickListener;
        private boolean isCannel = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setReportButton(DialogInterface.OnClickListener listener) {
            this.reportButtonClickListener = listener;
            return this;
        }

        public Builder setBlockButton(DialogInterface.OnClickListener listener) {
            this.blockButtonClickListener = listener;
            return this;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        public Dialog_OperateComment create() {
            final Dialog_OperateComment dialog = new Dialog_OperateComment(context, R.style.dialog_bottom_full);
            // setCanceledOnTouchOutside(true) also makes the dialog cancelable, so setCancelable
            // runs after it to let an isCannel of false take effect. With false, neither the back
            // key nor a touch outside closes the sheet.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(isCannel);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.share_animation);

            //获取View
            View view = View.inflate(context, R.layout.dialog_operatcomment, null);

            //获取控件
            TextView tv_report = (TextView) view.findViewById(R.id.tv_report);
            TextView tv_block = (TextView) view.findViewById(R.id.tv_block);
            TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);

            // 设置监听事件
            tv_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The which argument is BUTTON_NEGATIVE for both entries, so a caller tells
                    // report from block only by which listener is called. setReportButton must be
                    // called before this entry is tapped.
                    reportButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            tv_block.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setBlockButton must be called before this entry is tapped; the dialog stays
                    // open unless the callback dismisses it.
                    blockButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            window.setContentView(view);
            // Called after setContentView so the window spans the screen width, keeps the height
            // of its content and sits at the bottom.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            return dialog;
        }

    }

}
