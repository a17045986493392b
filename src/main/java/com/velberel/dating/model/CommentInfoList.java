/*
 * A list of comments together with the total count sent alongside it.
 */
package com.velberel.dating.model;

import java.util.List;

public class CommentInfoList {
    public List<CommentInfo> list;
    public int total;

}
