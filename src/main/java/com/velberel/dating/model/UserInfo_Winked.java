/*
 * Holds three UserInfo objects in the fixed fields userInfo_1 to userInfo_3.
 */
package com.velberel.dating.model;

public class UserInfo_Winked {
    public UserInfo userInfo_1;
    public UserInfo userInfo_2;
    public UserInfo userInfo_3;
}
