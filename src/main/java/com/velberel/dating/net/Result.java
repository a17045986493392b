/*
 * Envelope every ApiService response decodes into: status alone decides success. Each constructor
 * sets one of data and error and leaves the other null.
 */
package com.velberel.dating.net;

public class Result<T> {
    public final int status;
    public final String result;
    public final T data;

    public final String error;

    public Result(int status, String result, T data) {
        this.status = status;
        this.result = result;
        this.data = data;
        this.error = null;
    }

    public Result(int status, String result, String error) {
        this.status = status;
        this.result = result;
        this.data = null;
        this.error = error;
    }

    public boolean isSuccessful() {
        return this.status == 200;
    }
}
