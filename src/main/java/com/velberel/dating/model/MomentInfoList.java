/*
 * A total plus two lists of moments, one named buzz and one named list.
 */
package com.velberel.dating.model;

import java.util.List;

public class MomentInfoList {

    public int total;
    public List<MomentInfo> buzz;
    public List<MomentInfo> list;
}
