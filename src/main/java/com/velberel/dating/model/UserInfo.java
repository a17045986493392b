/*
 * Serializable profile of one user as decoded from replies: identity, photos, location, VIP and
 * verification data, with yes/no states stored as ints. It also links to lists of other UserInfo
 * objects and to ads, so one profile can carry nested profiles.
 */
package com.velberel.dating.model;

import java.io.Serializable;
import java.util.List;

public class UserInfo implements Serializable {

    /**
     * Access credentials for a user; unlike TokenInfo, expires here is an int rather than a
     * string.
     */
    public static class AccessEntity implements Serializable {
        public String token;
        public String secret;
        public int expires;
    }

    /**
     * Two notification switches, one for email and one for push, both as ints.
     */
    public static class PushInfo implements Serializable {
        public int email_notification;
        public int push_notification;
    }

    public AccessEntity access;
    public UserInfo.PushInfo push_switch;

    public int user_id;
    public String photo_url;
    public int is_blocked;
    public int is_block;
    public String verified_photo;
    public int is_vip;
    public String vip_desc;
    public int verified;
    public String nickname;
    public String bio;
    public int status;
    public int age;
    public String birth;
    public String distance;
    public String email;
    public State state;
    public City city;
    public Country country;
    public int type;
    public int photo_num;

    public int gender;
    public int is_liked;
    public long like_time;
    public int is_viewed;
    public List<PhotoInfo> photos;

    public int points;
    public List<UserInfo> like_list;
    public List<UserInfo> like_me_list;
    public List<UserInfo> contacted_list;
    public List<AdInfo> ads;
    public List<UserInfo> video_chat_list;
    public int is_other_side_sent;
    public int is_online;
    public int is_vpn;

    public int api_version;
    public int orientation;
    public int is_bookmarked;

    public long verified_time;
    public long vip_start_time;
    public long vip_expire_time;


    public int can_grade;
}
