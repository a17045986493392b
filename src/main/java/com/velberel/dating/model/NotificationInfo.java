/*
 * One notification: the acting user as a nested FromUser, an integer type, optional comment text,
 * the related MomentInfo and the creation time.
 */
package com.velberel.dating.model;

public class NotificationInfo {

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

    public FromUser from;
    public int type;
    public String comment;
    public MomentInfo moment;
    public long created_at;
}
