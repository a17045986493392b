/*
 * A user's search filter: age bounds, gender and orientation, and country, state and city each as
 * id and name, plus the country iso code.
 */
package com.velberel.dating.model;

public class SearchFilterInfo {
    public int user_id;
    public int filter_min_age;
    public int filter_max_age;
    public int gender;
    public int orientation;
    public String country_id;
    public String country_name;
    public String country_iso;
    public String state_id;
    public String state_name;
    public String city_id;
    public String city_name;
}
