/*
 * A plain serializable country record with three public, mutable string fields.
 */
package com.velberel.dating.model;

import java.io.Serializable;

public class Country implements Serializable {
    public String id;
    public String name;
    public String iso;
}
