/*
 * One page of ads with paging counts, the total and an attached user.
 */
package com.velberel.dating.model;

import java.util.List;

public class AdInfoList {

    public int page;
    public int per_page;
    public int total;
    public List<AdInfo> ads;
    public UserInfo user;
}
