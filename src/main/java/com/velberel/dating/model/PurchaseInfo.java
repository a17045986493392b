/*
 * One purchasable item with id, name, price, saving and description, all kept as strings.
 */
package com.velberel.dating.model;

public class PurchaseInfo {
    public String id;
    public String item;
    public String price;
    public String save;
    public String desc;
}
