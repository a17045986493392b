/*
 * One chat message: ids for the message, conversation and users, its text, type, time fields,
 * state and a request id.
 */
package com.velberel.dating.model;

public class MessageInfoSub {

    public int id;
    public int conv_id;
    public int user_id;
    public int from_id;
    public int to_id;
    public String message;
    public int type;
    public String addtime;
    public int state;
    public long time;
    public boolean show_time;
    public long reqId;

}
