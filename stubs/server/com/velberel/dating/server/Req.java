package com.velberel.dating.server;

import java.util.Map;

/** Replacement backend: one API request as the handlers read it, its parameters and the caller's session. */
public class Req {

    public final Map<String, String> params;
    private final Store store;
    /** The request's headers (X-APP-VERSION, X-VPN ...). */
    public final okhttp3.Headers headers;

    Req(Store store, Map<String, String> params, okhttp3.Headers headers) {
        this.store = store;
        this.params = params;
        this.headers = headers;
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
