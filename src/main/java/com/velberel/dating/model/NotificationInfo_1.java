/*
 * Flat notification record with an id, a user's id, nickname and photo, and a push type string.
 */
package com.velberel.dating.model;

public class NotificationInfo_1 {

    public int no_id;
    public int user_id;
    public String nickname;
    public String photo_url;
    public String push_type;
}
