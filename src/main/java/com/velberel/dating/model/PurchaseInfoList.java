/*
 * Two lists of PurchaseInfo items, one under vips and one under products.
 */
package com.velberel.dating.model;

import java.util.List;

public class PurchaseInfoList {
    public List<PurchaseInfo> vips;
    public List<PurchaseInfo> products;
}
