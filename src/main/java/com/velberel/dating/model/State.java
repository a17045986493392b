/*
 * A plain serializable state record with id, country_id and name strings.
 */
package com.velberel.dating.model;

import java.io.Serializable;

public class State implements Serializable {
    public String id;
    public String country_id;
    public String name;
}
