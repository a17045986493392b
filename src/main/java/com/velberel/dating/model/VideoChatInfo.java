/*
 * Serializable video chat record with chat id, name and token, a user's id, nickname and photo,
 * and a side string.
 */
package com.velberel.dating.model;

import java.io.Serializable;

public class VideoChatInfo implements Serializable {
    public String id;
    public String chat_name;
    public String chat_token;
    public int user_id;
    public String nickname;
    public String photo_url;
    public String side;

}
