/*
 * Serializable holder for one ad: its poster, title and text, picture link and size, id, creation
 * time and flags.
 */
package com.velberel.dating.model;

import java.io.Serializable;

public class AdInfo implements Serializable {

    public UserInfo from;

    public String title;
    public String content;
    public String photo_url;
    public int pic_height;
    public int pic_width;

    public int ads_id;
    public long created_at;

    public int is_click=0;

    public int is_approved;
}
