/*
 * Serializable photo entry with an id, a link, an integer type and an integer degree.
 */
package com.velberel.dating.model;

import java.io.Serializable;

public class PhotoInfo implements Serializable {

    public int id;
    public String url;
    public int type;
    public int degree;
}
