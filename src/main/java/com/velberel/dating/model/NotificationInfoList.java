/*
 * Notifications as a list with the total count sent alongside it.
 */
package com.velberel.dating.model;

import java.util.List;

public class NotificationInfoList {

    public int total;
    public List<NotificationInfo> list;

}
