/*
 * The messages of one conversation, keyed by conv_id, with a total count.
 */
package com.velberel.dating.model;

import java.util.List;

public class MessageInfoSubList {

    public int conv_id;
    public List<MessageInfoSub> list;
    public int total;

}
