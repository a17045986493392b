/*
 * Serializable grouping of a state, a city and a country for one location.
 */
package com.velberel.dating.model;

import java.io.Serializable;

public class LocationInfo implements Serializable {

    public State state;
    public City city;
    public Country country;

}
