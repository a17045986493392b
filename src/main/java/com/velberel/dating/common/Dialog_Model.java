/*
 * Builds a message dialog with an optional title and message and up to two buttons, sized to the
 * screen width minus MarketUtils.dip2px(100). A null or empty title or message hides its view, and
 * a null button text hides that button along with the shared divider. Both buttons pass the dialog
 * and BUTTON_NEGATIVE to their own listener and do not dismiss; the caller closes it, for example
 * through DialogStop. The context must be an Activity, since create reads its display through the
 * window manager.
 */
package com.velberel.dating.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velberel.dating.R;
import com.velberel.dating.utils.MarketUtils;

public class Dialog_Model extends Dialog {

	public Dialog_Model(Context context) {
		super(context);
	}

	public Dialog_Model(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private boolean isCannel = true;
		private int juzhong = 1;// 0左 1居中
		private String title;
		private String message;
		/**
		 * A color resource id; 0 keeps the layout's title color.
		 */
		private int titleColor = 0;
		/**
		 * null hides the cancel button and the divider.
		 */
		private String cannle;
		private String ok;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private Dialog_Model dialog;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Read only in create, so it must be set first; unlike the other setters it returns
		 * nothing to chain.
		 */
		public void setCannel(boolean cannel) {
			isCannel = cannel;
		}

		/**
		 * 设置文字居中 0左 1居中
		 * @param gravity
		 */
		public void setJuZhong(int gravity) {
			juzhong = gravity;
		}
		
		/**
		 * 设置标题
		 * 
		 * @param title
		 * @return
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * Set the Dialog message from String
		 * 
		 * @param message
		 * @return
		 */
		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the positive button text and its listener
		 * 
		 * @param okText
		 * @param listener
		 * @return
		 */
		public Builder setPositiveButton(String okText,
				DialogInterface.OnClickListener listener) {
			this.ok = okText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text,
				DialogInterface.OnClickListener listener) {
			this.cannle = text;
			this.negativeButtonClickListener = listener;
			return this;
		}
		
		/**
		 * 标题颜色
		 * 0为默认颜色
		 * @param color
		 * @return
		 */
		public Builder setTitleColor(int color) {
			this.titleColor = color;
			return this;
		}

		public Dialog_Model create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			dialog = new Dialog_Model(context, R.style.MyDialog);
			dialog.setCancelable(isCannel);
			View Layout = inflater.inflate(R.layout.dialog_model, null);

			dialog.addContentView(Layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Example: on a 1080 px display where dip2px gives 300 for 100, lp.width becomes 780.
			Display defaultDisplay = ((Activity) context).getWindowManager()
					.getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// 屏幕减去左右边距
			int width_1 = MarketUtils.dip2px(context, 100);
			lp.width = defaultDisplay.getWidth() - width_1;

			// set the dialog title
			TextView tv_title = (TextView) Layout.findViewById(R.id.tv_title);
			TextView tv_message = (TextView) Layout.findViewById(R.id.tv_message);
			
			if(title != null && !title.equals("")) {
				tv_title.setVisibility(View.VISIBLE);
				tv_title.setText(title);
			} else {
				tv_title.setVisibility(View.GONE);
			}
			
			// set the dialog message
			if(message != null && !message.equals("")) {
				tv_message.setVisibility(View.VISIBLE);
				tv_message.setText(message);
			} else {
				tv_message.setVisibility(View.GONE);
			}
			
			// set the message gravity
			if (juzhong == 0) {
				tv_message.setGravity(Gravity.LEFT);
			} else if (juzhong == 1) {
				tv_message.setGravity(Gravity.CENTER);
			}
			
			if (titleColor != 0) {
				// Passed to getResources().getColor, so it must be a resource id, not a color
				// value.
				tv_title.setTextColor(context.getResources().getColor(titleColor));
			}

			// One divider serves both buttons and is hidden when either of them is missing.
			View line = Layout.findViewById(R.id.view_line);

			Button btn_cancel = (Button) Layout.findViewById(R.id.btn_cancel);
			btn_cancel.setText(cannle);
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					negativeButtonClickListener
							.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});
			
			// The hidden button still keeps its listener; only its visibility changes.
			if (cannle == null) {
				line.setVisibility(View.GONE);
				btn_cancel.setVisibility(View.GONE);
			}

			Button btn_ok = (Button) Layout.findViewById(R.id.btn_ok);
			btn_ok.setText(ok);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Both buttons report BUTTON_NEGATIVE, so one listener shared by both cannot
					// tell them apart by that argument.
					positiveButtonClickListener.onClick(dialog,
							DialogInterface.BUTTON_NEGATIVE);
				}
			});
			
			if (ok == null) {
				line.setVisibility(View.GONE);
				btn_ok.setVisibility(View.GONE);
			}

			dialog.setContentView(Layout);
			return dialog;
		}
		
		/**
		 * 关闭对话框
		 */
		public void DialogStop() {
			// Dismisses only the dialog from the last create; before any create it does nothing.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}
