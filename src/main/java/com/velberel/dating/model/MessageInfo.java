/*
 * One conversation summary: its id, the other party as a nested FromUser, the last MessageInfoSub,
 * the unread count and a reply flag. isShowTime is a plain boolean, unlike the integer flags
 * beside it.
 */
package com.velberel.dating.model;

public class MessageInfo {

    public static class FromUser {
        public int user_id;
        public int age;
        public int gender;
        public String photo_url;
        public String nickname;
        public int verified;
        public int is_vip;
        public int is_blocked;
        public int status;
        public int is_other_side_sent;
    }

    public int conv_id;
    public FromUser with;
    public MessageInfoSub last_message;

    public int unread_cnt;
    public int is_msg_replied;
    public boolean isShowTime;
}
