/*
 * OkHttp interceptor that inspects every response body for an expired or invalid session before
 * the caller sees it. On JSON status 401 it obtains a new token, stores it and resends the request
 * once with the token replaced. If renewal fails, the original response is passed on. On a
 * data.error of INVALID_TOKEN it broadcasts the userblock action and still returns the response.
 * The body is read from a cloned buffer, so Retrofit can still parse it.
 */
package com.velberel.dating.net;

import android.content.Intent;

import com.velberel.dating.AchatApplication;
import com.velberel.dating.model.TokenInfo;
import com.velberel.dating.utils.AndroidUtils;
import com.velberel.dating.utils.MarketUtils;
import com.velberel.dating.utils.VLog;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

public class RevokeTokenInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Response response = chain.proceed(request);
        // log the path only, the query carries the token
        VLog.v("url: %s, response code: %d", request.url().encodedPath(), response.code());

        // 1 means status 401, 2 means INVALID_TOKEN, and 0 covers everything else, including
        // non-JSON bodies.
        int tokenState = isTokenExpired(response);
        if (tokenState == 1) {
            VLog.i("token expired, try revoke token...");
            // token expired, try to revoke.

            TokenInfo info = ApiClient.revokeToken();
            VLog.i("token revoke %s", info == null ? "failed" : "succeeded");

            if (info == null) {
                // Without a new token the caller receives the original failing response.
                return response;
            }

            // save this new token info
            MarketUtils.saveTokenInfo(info);

            Request newRequest;
            // Only POST bodies are rebuilt; any other method gets the token replaced in its query
            // string.
            if ("POST".equals(request.method())) {
                // update request body
                RequestBody newBody = processFormDataRequestBody(request.body(), info.token);
                newRequest = request.newBuilder().post(newBody).build();
            } else {
                // update url
                HttpUrl.Builder builder = request.url().newBuilder()
                        .removeAllQueryParameters("token")
                        .addQueryParameter("token", info.token);
                // Removing and then adding leaves exactly one token parameter, appended last:
                // ?token=old&id=5 becomes ?id=5&token=new.
                newRequest = request.newBuilder().url(builder.build()).build();
            }
            // Releases the first response, whose body is discarded, before the retry is sent.
            response.close();
            return chain.proceed(newRequest);
        } else if(tokenState == 2){
            Intent intent = new Intent();
            // The response is still returned below, so the caller's own callback also runs.
            intent.setAction("com.velberel.dating.userblock");
            AchatApplication.getGlobalContext().sendBroadcast(intent);
        }

        // do nothing, return
        return response;
    }

    private int isTokenExpired(Response response) throws IOException {
        // parse response body and check response status
        ResponseBody body = response.body();
        if (body == null) {
            return 0;
        }

        BufferedSource source = body.source();
        // Buffers the whole body; reading a clone below leaves the original buffer for the caller.
        source.request(Long.MAX_VALUE);
        Buffer buffer = source.buffer();

        Charset charset = StandardCharsets.UTF_8;
        MediaType contentType = body.contentType();
        if(contentType != null){
            // Falls back to UTF-8 when the content type names no charset.
            charset = contentType.charset(StandardCharsets.UTF_8);
        }

        String bodyString = buffer.clone().readString(charset);
        try {
            JSONObject obj = new JSONObject(bodyString);
            // A missing or non-numeric status throws JSONException, which yields 0.
            int status = obj.getInt("status");
            if (status == 401) {
                return 1;
            }

            JSONObject jo = AndroidUtils.getJsonObject(obj,"data");
            String errorStr = AndroidUtils.getJsonString(jo,"error","");
            boolean block = errorStr.equals("INVALID_TOKEN");
            return block?2:0;
        } catch (JSONException e){
            VLog.w("error parse bodyString to json, %s", bodyString);
            return 0;
        }

    }


    private RequestBody processFormDataRequestBody(
            RequestBody body, String newToken) {

        FormBody.Builder builder = new FormBody.Builder();

        if (body instanceof FormBody) {
            FormBody formBody = (FormBody) body;
            for (int i = 0; i < formBody.size(); i++) {
                String name = formBody.name(i);
                String value = formBody.value(i);

                // Fields keep their original order and only the token value changes:
                // token=old&id=5 becomes token=new&id=5.
                if ("token".equals(name)) {
                    builder.add(name, newToken);
                } else {
                    builder.add(name, value);
                }
            }
        }
        return builder.build();
    }
}
