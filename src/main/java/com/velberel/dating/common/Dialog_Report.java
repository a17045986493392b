/*
 * Builds a report dialog in which the user types a message and then confirms or cancels. create()
 * wires the cancel button to the negative listener with BUTTON_NEGATIVE and the OK button to the
 * positive listener with BUTTON_POSITIVE, and keeps the EditText so that GetReportMessage can read
 * it. The dialog is held only in a local variable, so listeners close it through the dialog
 * argument they receive.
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
import android.widget.Button;
import android.widget.EditText;

import com.velberel.dating.R;
import com.velberel.dating.utils.MarketUtils;

public class Dialog_Report extends Dialog {

	public Dialog_Report(Context context) {
		super(context);
	}

	public Dialog_Report(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private boolean isCannel = true;
		private Context mContext;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		/**
		 * Set by create(), so GetReportMessage must only be called after create(). Each call to
		 * create() points it at the newest layout.
		 */
		private EditText et_content;

		public Builder(Context context) {
			this.mContext = context;
		}

		public void setCannel(boolean cannel) {
			isCannel = cannel;
		}

		public Builder setPositiveButton(
				DialogInterface.OnClickListener listener) {
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(
				DialogInterface.OnClickListener listener) {
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Returns the typed text trimmed of surrounding whitespace; input made only of spaces
		 * gives an empty string.
		 */
		public String GetReportMessage(){
			String msg="";
			msg=et_content.getEditableText().toString().trim();
			return msg;
		}

		public Dialog_Report create() {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final Dialog_Report dialog = new Dialog_Report(mContext, R.style.MyDialog);
			dialog.setCancelable(isCannel);
			View layout = inflater.inflate(R.layout.dialog_report, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			// The window is 100dp narrower than the display, and the context must be an Activity
			// for this cast.
			params.width=display.getWidth()- MarketUtils.dip2px(mContext,100);

			Button btn_cancel=(Button)layout.findViewById(R.id.btn_cancel);
			Button btn_ok=(Button)layout.findViewById(R.id.btn_ok);

			// Neither button dismisses the dialog; each listener receives it and decides when to
			// close.
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});

			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});

			et_content=(EditText)layout.findViewById(R.id.et_content);

			dialog.setContentView(layout);
			return dialog;
		}
	}
}
