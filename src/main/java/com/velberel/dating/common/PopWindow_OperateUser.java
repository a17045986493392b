/*
 * Builds the popup from R.layout.pop_operateuser once, in the constructor, and wires its three
 * buttons. Block and Report both go through send, which maps from to an action, broadcasts it on
 * the application context and dismisses the popup; Cancel only dismisses. The popup shows only
 * when showPopupWindow is called, and that call does nothing while it is already showing.
 */
package com.velberel.dating.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.velberel.dating.R;

/**
 * Bottom popup with Block (or Unblock) and Report for another user. It only broadcasts the
 * choice, without extras; the screen that opened it acts on it. The action names depend on from:
 * none gives userpage_block/userpage_report, "message" userpage_block_msg/userpage_report_msg,
 * "photos" photos_block/photos_report, "videochat" videochat_block/videochat_report.
 */
public class PopWindow_OperateUser {
    private final Context mContext;
    private final String from;
    private final PopupWindow popupWindow;

    public PopWindow_OperateUser(Context context, int is_blocked) {
        this(context, is_blocked, null);
    }

    public PopWindow_OperateUser(Context context, int is_blocked, String from) {
        this.mContext = context;
        this.from = from;
        View layout = LayoutInflater.from(context).inflate(R.layout.pop_operateuser, null);
        // Focusable, so it takes key events and a back press closes it. With a background set and
        // outside touches allowed, a tap outside also closes it.
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);

        Button btn_block = layout.findViewById(R.id.btn_block);
        // Only the value 1 shows Unblock. Both labels send the same block action, so the receiver
        // must know the current state.
        btn_block.setText(is_blocked == 1 ? "Unblock" : "Block");
        btn_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send("block");
            }
        });
        layout.findViewById(R.id.btn_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send("report");
            }
        });
        layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    private void send(String what) {
        String action;
        // Any other from value falls to the userpage names. For example, from "message" with what
        // "report" gives com.velberel.dating.userpage_report_msg.
        if ("message".equals(from)) {
            action = "userpage_" + what + "_msg";
        } else if ("photos".equals(from) || "videochat".equals(from)) {
            action = from + "_" + what;
        } else {
            action = "userpage_" + what;
        }
        Intent intent = new Intent();
        intent.setAction("com.velberel.dating." + action);
        // Sent before dismissing and without extras, so the receiver learns only which action
        // fired.
        mContext.getApplicationContext().sendBroadcast(intent);
        popupWindow.dismiss();
    }

    /** Shows the popup at the bottom of the screen; parent only gives the window. */
    public void showPopupWindow(View parent) {
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        }
    }
}
