/*
 * Conversation summaries with a total, plus two user lists named viewme and likeme.
 */
package com.velberel.dating.model;

import java.util.List;

public class MessageInfoList {

    public List<MessageInfo> list;
    public int total;

    public UserInfoList viewme;
    public UserInfoList likeme;

}
