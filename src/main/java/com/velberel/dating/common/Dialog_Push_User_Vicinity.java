/*
 * Builds a dialog that shows one nearby user's profile card from a UserInfo: the nickname, an
 * optional HTML bio, a photo sized from the screen width, gender styling, age and either a
 * distance or a place name. The Builder holds the context, the user, the cancelable flag and a
 * single click listener, and create() reads them, so setCannel and setPositiveButton must be
 * called before create(). create() also keeps the dialog it builds in a field, so DialogStop can
 * dismiss it later. The send area hands the dialog to the listener, while the close icon dismisses
 * it directly.
 */
package com.velberel.dating.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberel.dating.R;
import com.velberel.dating.model.UserInfo;
import com.velberel.dating.utils.GlideRoundTransform;
import com.velberel.dating.utils.MarketUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class Dialog_Push_User_Vicinity extends Dialog{
    public Dialog_Push_User_Vicinity(Context context, int themeResId) {
        super(context, themeResId);
    }




    public static class Builder {
        private boolean isCannel=true;
        private Context mContext;
        private UserInfo userInfo;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private Dialog_Push_User_Vicinity dialog;
        private int ScreenWidth;
        /**
         * The screen width is read once here and is used only to size the photo; create() reads
         * the window width from the Activity display again. The context must also be an Activity,
         * because create() casts it to one.
         */
        public Builder(Context context,UserInfo userInfo) {
            this.mContext=context;
            this.userInfo=userInfo;
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            ScreenWidth = wm.getDefaultDisplay().getWidth();
        }

        public void setCannel(boolean cannel){
            isCannel=cannel;
        }
        public Builder setPositiveButton(
                DialogInterface.OnClickListener listener) {
            this.positiveButtonClickListener = listener;
            return this;
        }





        public Dialog_Push_User_Vicinity create() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog = new Dialog_Push_User_Vicinity(mContext, R.style.MyDialog);
            dialog.setCancelable(isCannel);
            View layout = inflater.inflate(R.layout.dialog_push_user_vicinity, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // The window is narrower than the display by 80dp, leaving a margin around the card.
            // The layout was added with WRAP_CONTENT, so this width is what bounds the card.
            params.width=display.getWidth()-MarketUtils.dip2px(mContext,80);
            ImageView img_close=(ImageView)layout.findViewById(R.id.img_close);
            RelativeLayout layout_about=(RelativeLayout)layout.findViewById(R.id.layout_about);
            TextView tv_about=(TextView)layout.findViewById(R.id.tv_about);

            ImageView img_photo=(ImageView)layout.findViewById(R.id.img_photo);
            TextView tv_name=(TextView)layout.findViewById(R.id.tv_name);
            LinearLayout layout_info=(LinearLayout)layout.findViewById(R.id.layout_info);
            ImageView img_sex=(ImageView)layout.findViewById(R.id.img_sex);
            TextView tv_age=(TextView)layout.findViewById(R.id.tv_age);
            TextView tv_location=(TextView)layout.findViewById(R.id.tv_location);

            RelativeLayout layout_send=(RelativeLayout)layout.findViewById(R.id.layout_send);

            // TextUtils.isEmpty also treats a null bio as empty, so the whole about section is
            // hidden instead of showing an empty label. A non-empty bio is parsed as HTML, so
            // markup in it is rendered.
            if(!TextUtils.isEmpty(userInfo.bio)){
                layout_about.setVisibility(View.VISIBLE);
                tv_about.setText(Html.fromHtml(userInfo.bio));
            }else {
                layout_about.setVisibility(View.GONE);
            }

            // The photo height tracks the screen width at a 0.73 ratio. For example, with a 1080px
            // screen and 136dp converting to 408px, imgWidth is 672 and imgHeight is (int)490.56,
            // which is 490. The width itself is MATCH_PARENT, inset by 28dp margins on each side.
            int imgMarageX=MarketUtils.dip2px(mContext,136);
            int imgWidth=ScreenWidth-imgMarageX;
            int imgHeight=(int)(imgWidth*0.73);
            LinearLayout.LayoutParams imgParamsl =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,imgHeight);
            imgParamsl.setMargins(MarketUtils.dip2px(mContext,28),MarketUtils.dip2px(mContext,4),MarketUtils.dip2px(mContext,28),0);
            img_photo.setLayoutParams(imgParamsl);

            // Load Photo
            if (!TextUtils.isEmpty(userInfo.photo_url)) {

                // Disk caching is off, so the photo is fetched fresh each time the dialog is
                // built. GlideRoundTransform(8) rounds the corners, and head_default is shown
                // while loading. With an empty URL no request is made, and the view keeps whatever
                // image the layout gives it.
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .transform(new GlideRoundTransform(8))
                        .placeholder(R.mipmap.head_default);
                Glide.with(mContext)
                        .load(userInfo.photo_url)
                        .apply(options)
                        .into(img_photo);
            }
            tv_name.setText(userInfo.nickname);
            // Only the gender codes 1 and 2 restyle the info strip; any other value leaves the
            // layout's default background and icon.
            if (userInfo.gender == 1) {
                layout_info.setBackgroundResource(R.drawable.bg_userpage_male);
                img_sex.setImageResource(R.mipmap.ic_nearby_male);
            } else if (userInfo.gender == 2) {
                layout_info.setBackgroundResource(R.drawable.bg_userpage_female);
                img_sex.setImageResource(R.mipmap.ic_nearby_female);
            }
            tv_age.setText(MarketUtils.GetUserAgeByBirthday(userInfo.birth));
            // A non-empty distance takes priority. Otherwise each non-null place among city, state
            // and country is appended in that order with ", " after city and state, so all three
            // give "Lyon, Rhône, France". If all are null, the label is set to an empty string.
            if(!TextUtils.isEmpty(userInfo.distance)){
                tv_location.setText(userInfo.distance);
            }else {
                String location="";
                if(userInfo.city!=null)
                    location+=userInfo.city.name+", ";
                if(userInfo.state!=null)
                    location+=userInfo.state.name+", ";
                if(userInfo.country!=null)
                    location+=userInfo.country.name;
                tv_location.setText(location);
            }

            // The send area does not dismiss the dialog itself; it passes the dialog to the
            // listener with BUTTON_NEGATIVE as the which value, and the listener decides what
            // happens next.
            layout_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });


            // Closing only dismisses the dialog; the listener is not told.
            img_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });



            // setContentView replaces the view added by addContentView with the same inflated
            // layout.
            dialog.setContentView(layout);
            return dialog;
        }


        /**
         * Dismisses the dialog from the most recent create() call, and does nothing if create()
         * has not run yet.
         */
        public void DialogStop(){
            if(dialog!=null){
                dialog.dismiss();
            }
        }
    }
}
