/*
 * Adapts Retrofit's callback to the Result envelope: the final onResponse and onFailure funnel
 * every outcome into onSuccess or onFail. onSuccess runs only when the HTTP call succeeded and
 * Result.status is 200. Every other case reaches onFail, whose default shows a toast, or on HTTP
 * 401 clears saved user info and starts ActivityLogOrReg. An override of onFail that skips super
 * loses that handling.
 */
package com.velberel.dating.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.velberel.dating.AchatApplication;
import com.velberel.dating.R;
import com.velberel.dating.activity.ActivityLogOrReg;
import com.velberel.dating.utils.MarketUtils;
import com.velberel.dating.utils.VLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseCallback<T> implements Callback<Result<T>> {

    @Override
    public final void onResponse(Call<Result<T>> call, Response<Result<T>> response) {
        if (response.isSuccessful()) {

            Result<T> r = response.body();
            // For example, HTTP 200 carrying status 403 ends in the r.error toast, while a null
            // body ends in onFail silently.
            if(r== null || !r.isSuccessful()){
                onFail(call,null, response);
            }else {
                T data = r.data;
                // data may be null, always so for Result<Void>.
                onSuccess(call,data);
            }

        } else {

            onFail(call,null, response);
        }
    }

    @Override
    public final void onFailure(Call<Result<T>> call, Throwable t) {
        // Transport errors have no response, so onFail shows the network error toast.
        onFail(call, t, null);
    }

    protected void onFail(Call<Result<T>> call, Throwable t, Response<Result<T>> response) {
        // only the status code is logged; the response's URL carries the token
        VLog.w("onFail, t: %s, response: %s", t, response == null ? null : response.code());

        Context context = AchatApplication.getGlobalContext();

        if(t != null  || response ==null){
            Toast.makeText(context,R.string.network_error,Toast.LENGTH_SHORT).show();
        }else if(!response.isSuccessful()){
            if(response.code() == 401) {
                SharedPreferences prefs = context.getSharedPreferences("setting",Context.MODE_PRIVATE);
                MarketUtils.ClearUserInfo(prefs);
                // user info expired, force logout
                Intent intent = new Intent(context, ActivityLogOrReg.class);
                // Required because the application context, not an activity, starts the activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else{
                Toast.makeText(context,String.valueOf(response.code()),Toast.LENGTH_SHORT).show();
            }
        } else {
            Result<T> r = response.body();
            if(r != null && !r.isSuccessful()){
                Toast.makeText(context,r.error,Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected abstract void onSuccess(Call<Result<T>> call, T data);
}
