/*
 * One moment post: its id, author as a nested FromUser, text and photo fields, creation time,
 * type, location parts, comments, like and comment counts and a like flag. The users list and the
 * moment and moment_id fields let the same class also carry related users and a referenced moment.
 */
package com.velberel.dating.model;

import java.util.List;

public class MomentInfo {

    public static class FromUser {
        public int user_id;
        public int status;
        public int gender;
        public String photo_url;
        public String nickname;
        public String birth;
        public int is_vip;
        public int is_blocked;
        public int review_status;
        public int is_other_side_sent;
        public int is_mutual_like;
    }

    public int id;
    public FromUser from;

    public String text;
    public String photo;
    public String photo_url;
    public long created_at;

    public String type;
    public City city;
    public State state;
    public Country country;

    public CommentInfoList comments;
    public int like_num;
    public int comment_num;
    public int is_like;

    public List<FromUser> users;
    public String moment;
    public int moment_id;
}
