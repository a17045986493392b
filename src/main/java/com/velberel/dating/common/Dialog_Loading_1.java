/*
 * Builds a loading dialog with a spinning image, like the plain loading dialog, and can also shift
 * the window down by a pixel offset from the Builder's second constructor. create changes the
 * window attributes only when that offset is above 0, then adds the inflated view and starts the
 * turnaround animation. The Builder keeps the last dialog so DialogStop can dismiss it.
 */
package com.velberel.dating.common;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.velberel.dating.R;

public class Dialog_Loading_1 extends Dialog {

	public Dialog_Loading_1(Context context) {
		super(context);
	}

	public Dialog_Loading_1(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private boolean isCannel = true;
		private Dialog_Loading_1 dialog;

		/**
		 * Only values above 0 are applied; 0 or less keeps the window where the theme puts it.
		 */
		private int deviation_y = 0;// 偏移的px

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Builder(context, 200) asks create to set the window's y to 200.
		 */
		public Builder(Context context, int dev_y) {
			this.context = context;
			this.deviation_y = dev_y;
		}

		public void setCannel(boolean cannel) {
			isCannel = cannel;
		}

		public Dialog_Loading_1 create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			dialog = new Dialog_Loading_1(context, R.style.MyDialog_1);
			dialog.setCancelable(isCannel);

			// The window manager applies y relative to the window's gravity.
			if (deviation_y > 0) {
				Window window = dialog.getWindow();
				// The window keeps its own attributes; only x (pinned to 0) and y change.
				WindowManager.LayoutParams attrs = window.getAttributes();
				attrs.x = 0;
				attrs.y = deviation_y;
				window.setAttributes(attrs);
			}

			View Layout = inflater.inflate(R.layout.dialog_loading_1, null);
			dialog.addContentView(Layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			ImageView img_round = (ImageView) Layout
					.findViewById(R.id.img_round);
			Animation loadAnimation = AnimationUtils.loadAnimation(context,
					R.anim.turnaround);
			loadAnimation.setInterpolator(new LinearInterpolator());
			img_round.startAnimation(loadAnimation);

			dialog.setContentView(Layout);
			return dialog;
		}

		/**
		 * 关闭加载框
		 */
		public void DialogStop() {
			// Dismisses only the dialog from the last create; before any create it does nothing.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}
