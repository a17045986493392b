/*
 * Builds a loading dialog whose image spins by the turnaround animation and whose cancellation
 * follows isCannel. The Builder keeps the dialog it last created, so DialogStop can dismiss it;
 * calling DialogStop before create does nothing.
 */
package com.velberel.dating.common;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.velberel.dating.R;

public class Dialog_Loading extends Dialog {

	public Dialog_Loading(Context context) {
		super(context);
	}

	public Dialog_Loading(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private boolean isCannel = true;
		/**
		 * Replaced on each create, so DialogStop reaches only the newest dialog.
		 */
		private Dialog_Loading dialog;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Read only in create, so it must be set first.
		 */
		public void setCannel(boolean cannel) {
			isCannel = cannel;
		}

		public Dialog_Loading create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			dialog = new Dialog_Loading(context,
					R.style.MyDialog_1);
			dialog.setCancelable(isCannel);

			View Layout = inflater.inflate(R.layout.dialog_loading, null);
			dialog.addContentView(Layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			ImageView img_round = (ImageView) Layout.findViewById(R.id.img_round);
			Animation loadAnimation = AnimationUtils.loadAnimation(context,
					R.anim.turnaround);
			// A linear interpolator keeps the turning speed even instead of easing in and out.
			loadAnimation.setInterpolator(new LinearInterpolator());
			img_round.startAnimation(loadAnimation);

			dialog.setContentView(Layout);
			return dialog;
		}

		/**
		 * 关闭加载框
		 */
		public void DialogStop() {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}
