/*
 * Builds a bottom-anchored dialog with camera, list and cancel entries that slides in with a set
 * animation. The caller sets listeners on the Builder, then create inflates the layout, wires the
 * three entries and widens the window to full width. The camera and list entries pass the dialog
 * and BUTTON_NEGATIVE to their listener and leave dismissal to it; cancel dismisses directly.
 */
package com.velberel.dating.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velberel.dating.R;

public class Dialog_ChoisePicture extends Dialog {

	public Dialog_ChoisePicture(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private DialogInterface.OnClickListener cameraButtonClickListener;
		private DialogInterface.OnClickListener listButtonClickListener;
		/**
		 * Defaults to true and is read only in create, so setCannel must be called before create.
		 */
		private boolean isCannel = true;

		public Builder(Context context) {
			this.context = context;
		}
		
		public Builder setCameraButton(DialogInterface.OnClickListener listener) {
			this.cameraButtonClickListener = listener;
			return this;
		}
		
		public Builder setListButton(DialogInterface.OnClickListener listener) {
			this.listButtonClickListener = listener;
			return this;
		}
		
		public void setCannel(boolean cannel) {
			isCannel = cannel;
		}
		
		/**
		 * Each call builds a new dialog. The click handlers read the listener fields when clicked,
		 * so a listener set after create still takes effect.
		 */
		public Dialog_ChoisePicture create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final Dialog_ChoisePicture dialog = new Dialog_ChoisePicture(context,
					R.style.dialog_bottom_full);

			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(isCannel);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setWindowAnimations(R.style.share_animation);

			View layout = View.inflate(context,
					R.layout.dialog_choisepicture, null);
			
			TextView tv_camera = (TextView) layout.findViewById(R.id.tv_camera);
			TextView tv_list = (TextView) layout.findViewById(R.id.tv_list);
			TextView tv_cancel = (TextView) layout.findViewById(R.id.tv_cancel);
						
			tv_camera.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The dialog stays open unless the listener dismisses it.
					cameraButtonClickListener.onClick(dialog, 
							DialogInterface.BUTTON_NEGATIVE);
				}
			});
			
			tv_list.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					listButtonClickListener.onClick(dialog, 
							DialogInterface.BUTTON_NEGATIVE);
				}
			});
			
			tv_cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
						
			window.setContentView(layout);
			window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT); // 设置窗口宽度
			return dialog;
		}
	}
}
