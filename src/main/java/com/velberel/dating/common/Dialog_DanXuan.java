/*
 * Builds a bottom-anchored single-choice dialog with one centered row for each string in the
 * array, and 1 dp lines between rows. Tapping a row stores its text and a 1-based index in the
 * Builder, calls the choice listener, then dismisses the dialog. The listener reads the choice
 * through getChoiseContent and getChoiseIndex on the same Builder.
 */
package com.velberel.dating.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.velberel.dating.R;
import com.velberel.dating.utils.MarketUtils;

public class Dialog_DanXuan extends Dialog {

	public Dialog_DanXuan(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String[] defaultArr;
		private DialogInterface.OnClickListener choiseClickListener;
		private boolean isCannel = true;
		private String choiseContent;
		/**
		 * 1-based and 0 until a row is tapped; tapping the third entry gives 3.
		 */
		private int choiseIndex;

		public Builder(Context context, String[] defaultArray) {
			this.context = context;
			this.defaultArr = defaultArray;
		}

		public Builder setChoiseButton(DialogInterface.OnClickListener listener) {
			choiseClickListener = listener;
			return this;
		}
		
		public String getChoiseContent() {
			return choiseContent;
		}
		
		public int getChoiseIndex() {
			return choiseIndex;
		}
		
		public void setCannel(boolean cannel) {
			isCannel = cannel;
		}

		public Dialog_DanXuan create() {
			// instantiate the dialog with the custom Theme
			final Dialog_DanXuan dialog = new Dialog_DanXuan(context,
					R.style.dialog_bottom_full);
			
			// Touches outside do not close it; whether back does depends on isCannel.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(isCannel);
			
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setWindowAnimations(R.style.share_animation);

			View layout = View.inflate(context,
					R.layout.dialog_danxuan, null);
			
			LinearLayout layout_info = (LinearLayout) layout.findViewById(R.id.layout_info);
			// MarketUtils.dip2px applied to 15 and 1 gives the row's top and bottom padding and
			// the line height.
			int padding = MarketUtils.dip2px(context, 15);
			int fenge = MarketUtils.dip2px(context, 1);
			
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT,
					fenge);
			
			// Clears any children the inflated layout holds before the rows are added.
			layout_info.removeAllViewsInLayout();
			for (int i = 0; i < defaultArr.length; i++) {
				final String content = defaultArr[i];
				final int tempIndex = i;
				
				TextView textView = new TextView(context);
				textView.setText(content);
				textView.setTextColor(context.getResources().getColor(R.color.textcolor_black));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				textView.setPadding(0, padding, 0, padding);
				textView.setGravity(Gravity.CENTER);
				textView.setLayoutParams(params);
				layout_info.addView(textView);

				// Lines go between rows only: an array of three gives row, line, row, line, row.
				// An empty array adds nothing.
				if (i != (defaultArr.length - 1)) {
					// 分割线
					View view = new View(context);
					view.setBackgroundColor(context.getResources()
							.getColor(R.color.fengexian));
					view.setLayoutParams(params1);
					layout_info.addView(view);
				}

				textView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The fields are set before the listener runs so its getters see this
						// choice, and the dialog is dismissed after it returns.
						choiseContent = content;
						choiseIndex = tempIndex + 1;
						choiseClickListener.onClick(dialog,
								DialogInterface.BUTTON_NEGATIVE);
						dialog.dismiss();
					}
				});
			}

			window.setContentView(layout);
			window.setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
				
			return dialog;
		}
	}

}
