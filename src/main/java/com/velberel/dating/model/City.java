/*
 * Serializable city record with a string id, a name and the id of its state.
 */
package com.velberel.dating.model;

import java.io.Serializable;

public class City implements Serializable {

    public String id;
    public String name;
    public String state_id;

}
