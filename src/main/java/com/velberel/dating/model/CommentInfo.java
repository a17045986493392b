/*
 * One comment record: its id, text and creation time, plus a nested FromUser snapshot of the
 * author with status, VIP, block, review and relation flags stored as ints.
 */
package com.velberel.dating.model;

public class CommentInfo {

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
    public String comment;
    public long created_at;

}
