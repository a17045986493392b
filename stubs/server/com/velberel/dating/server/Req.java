package com.velberel.dating.server;

import java.util.Map;

/** One API request as the handlers read it: its parameters and the caller's session. */
public class Req {

    public final String method;
    public final String path;
    public final Map<String, String> params;
    private final Store store;
    /** The request's headers (X-APP-VERSION, X-VPN ...). */
    public okhttp3.Headers headers = okhttp3.Headers.of();

    Req(Store store, String method, String path, Map<String, String> params) {
        this.store = store;
        this.method = method;
        this.path = path;
        this.params = params;
    }

    /** The parameter, "" when it is absent (Retrofit leaves out null values). */
    public String str(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** The parameter as a number, 0 when absent or not a number. */
    public int num(String name) {
        try {
            return Integer.parseInt(str(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The signed-in caller, from the token parameter. */
    public Store.User me() {
        return store.userByToken(str("token"));
    }
}
