/*
 * VIP purchase details: start, end and expire times, price, type, title, description, and buyer
 * email, nickname and transaction id.
 */
package com.velberel.dating.model;

public class VIPInfo {
    public long end_time;
    public long start_time;
    public long expire;
    public long time;
    public String price;
    public String type;
    public String title;
    public String desc;

    public String email;
    public String nickname;
    public String transaction_id;
}
