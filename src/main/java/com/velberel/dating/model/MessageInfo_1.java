/*
 * Pairs one MessageInfo with viewme and likeme user lists, an integer type and a title flag.
 */
package com.velberel.dating.model;

public class MessageInfo_1 {

    public MessageInfo messageInfo;
    public UserInfoList viewme;
    public UserInfoList likeme;
    public int type;
    public int is_show_title;

}
