package com.velberel.dating.websocket;

/** The answer to WsManagerNew.sendReq, on the main thread. */
public interface ICallback {

    /** o: the acknowledgement frame as JSON text, with "id" (server message id) and "_id" (the reqId). */
    void onSuccess(Object o);

    /** msg: "error" on a timeout or without a connection, else the server's refusal text. */
    void onFail(WsSendInfo sendInfo, String msg);
}
