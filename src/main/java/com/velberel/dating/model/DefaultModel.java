/*
 * Loose carrier that can hold a user, a comment, a moment, a like count and four integer lists,
 * tagged by a type string.
 */
package com.velberel.dating.model;

import java.util.List;

public class DefaultModel {
    public UserInfo user;
    public String type;

    public CommentInfo commentInfo;
    public MomentInfo momentInfo;
    public int like_num;

    public List<Integer> chat;
    public List<Integer> live;
    public List<Integer> vicinity;
    public List<Integer> times;
}
