/*
 * OkHttp interceptor that adds five identifying headers to every outgoing request before passing
 * it on: app type, VPN flag, app version, device token and device id. The values are read again on
 * each request, from MarketUtils and the setting preferences, so changes take effect on the next
 * call.
 */
package com.velberel.dating.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.velberel.dating.AchatApplication;
import com.velberel.dating.utils.MarketUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        boolean inVPN = MarketUtils.isVpnUsed();
        int vpn = inVPN ? 1 : 0;
        SharedPreferences sharedPreferences = AchatApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // header() replaces any existing value of the same name; the version has its dots removed,
        // so 1.2.3 becomes 123, and a missing device_token is sent as an empty header.
        Request newRequest = chain.request().newBuilder()
                .header("X-APP-TYPE", "2")
                .header("X-VPN", String.valueOf(vpn))
                .header("X-APP-VERSION", MarketUtils.GetClientVersion(AchatApplication.getGlobalContext()).replace(".", ""))
                .header("X-DEVICE-ID", sharedPreferences.getString("device_token", "") )
                .header("X-APP-DEVICE", MarketUtils.getTelImei(AchatApplication.getGlobalContext()) )
                .build();
        return chain.proceed(newRequest);
    }
}
