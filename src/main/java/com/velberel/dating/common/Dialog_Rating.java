/*
 * Builds a full-screen rating prompt with a confirm text and a cancel text, and forwards each tap
 * to its own listener together with the dialog. Neither button dismisses the dialog; the listeners
 * or DialogStop must do it. create() keeps the dialog in a field, so DialogStop acts on the last
 * one built.
 */
package com.velberel.dating.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.velberel.dating.R;

public class Dialog_Rating extends Dialog{
    public Dialog_Rating(Context context, int themeResId) {
        super(context, themeResId);
    }




    public static class Builder {
        private boolean isCannel=true;
        private Context mContext;
        /**
         * Both listeners are read inside the click handlers, so they only need to be set before a
         * tap, not before create().
         */
        private DialogInterface.OnClickListener positiveButtonClickListener,negativeButtonClickListener;
        private Dialog_Rating dialog;
        public Builder(Context mContext) {
            this.mContext=mContext;
        }

        public void setCannel(boolean cannel){
            isCannel=cannel;
        }
        public Builder setPositiveButton(
                DialogInterface.OnClickListener listener) {
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(
                DialogInterface.OnClickListener listener) {
            this.negativeButtonClickListener= listener;
            return this;
        }





        public Dialog_Rating create() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new Dialog_Rating(mContext, R.style.MyDialog);
            dialog.setCancelable(isCannel);
            View layout = inflater.inflate(R.layout.dialog_rating, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The window takes the full display width and height, unlike the margined sizes of the
            // sibling dialogs. The context must be an Activity for this cast.
            Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width=display.getWidth();
            params.height=display.getHeight();


            TextView tv_rating=(TextView)layout.findViewById(R.id.tv_done);
            TextView tv_cancel=(TextView)layout.findViewById(R.id.tv_cancel);


            // Both taps pass BUTTON_NEGATIVE as the which value, so a listener shared by the two
            // buttons cannot tell them apart by that argument.
            tv_rating.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });


            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });


            dialog.setContentView(layout);
            return dialog;
        }


        /**
         * Does nothing if create() has not been called; otherwise it dismisses the latest dialog.
         */
        public void DialogStop(){
            if(dialog!=null){
                dialog.dismiss();
            }
        }
    }
}
