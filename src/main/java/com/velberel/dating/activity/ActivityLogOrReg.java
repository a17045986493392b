/*
 * Shows the entry screen where a user picks between registering and logging in, opening
 * ActivityRegister or ActivityLogin from the two text buttons. While it exists, it listens for a
 * local broadcast that lets the login screen close it once sign-in succeeds. An optional
 * "userblock" extra set to 1 makes it show a one-button notice on creation. The back key sends the
 * whole task to the background instead of closing this screen, so it stays underneath the screens
 * it opens.
 */
package com.velberel.dating.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velberel.dating.R;
import com.velberel.dating.common.Dialog_Model;

public class ActivityLogOrReg extends ActivityBase implements
        View.OnClickListener {

    private TextView tv_login, tv_reg;

    private MyBroadcastReciver myReceiver;
    private int userblock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置显示页面
        setContentView(R.layout.activity_logorreg);
        //初始化布局
        SetContentLayout((RelativeLayout) findViewById(R.id.layout));
        //设置标题栏不显示
        super.showTopLayout(false);
        super.onCreate(savedInstanceState);

        // 监听关闭此页面的广播
        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velberel.dating.closelogorreg");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app, which is
        // where ActivityLogin sends the close action from.
        ContextCompat.registerReceiver(this, myReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        //初始化参数
        initParam();
        //初始化布局中的控件
        initView();
        //如果用户被block
        if (userblock == 1) {
            Dialog_Model.Builder builder = new Dialog_Model.Builder(this);
            builder.setCannel(false);
            builder.setMessage(getResources().getString(R.string.user_block_tip));
            //positive的点击事件
            builder.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //关闭弹框
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; leaving the receiver registered after
        // destruction would leak this activity through it.
        unregisterReceiver(myReceiver);
    }

    /**
     * Inner class so that onReceive can finish the enclosing activity directly.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string must match the one ActivityLogin sets when it broadcasts after a
            // successful login.
            if (intent.getAction().equals("com.velberel.dating.closelogorreg")) {
                ActivityLogOrReg.this.finish();
            }
        }
    }

    private void initParam() {
        //intent接受数据
        userblock = getIntent().getIntExtra("userblock", 0);
    }

    private void initView() {
        tv_reg = (TextView) findViewById(R.id.tv_reg);
        tv_login = (TextView) findViewById(R.id.tv_login);

        tv_reg.setOnClickListener(this);
        tv_login.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        int v_id = v.getId();
        switch (v_id) {
            // Both targets are started on top of this screen without finishing it; it is closed
            // later only by the broadcast.
            case R.id.tv_reg:
                //页面跳转
                startActivity(new Intent(ActivityLogOrReg.this,
                        ActivityRegister.class));
                break;
            case R.id.tv_login:
                //页面跳转
                startActivity(new Intent(ActivityLogOrReg.this,
                        ActivityLogin.class));
                break;
            default:
                break;
        }
    }

    @Override
    //点击返回键返回桌面，而不是考虑到activity栈中的上一个页面
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //设置该activity不退出，移到后台
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
