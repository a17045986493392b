/*
 * An order result holding amount, transaction id and buy status, all kept as strings.
 */
package com.velberel.dating.model;

public class OrderInfo {
    public String amount;
    public String trx_id;
    public String buy_status;
}
