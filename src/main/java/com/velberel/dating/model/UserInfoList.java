/*
 * One page of users, with the page number, page size and total.
 */
package com.velberel.dating.model;

import java.util.List;

public class UserInfoList {

    public int total;
    public int page;
    public int per_page;
    public List<UserInfo> users;

}
