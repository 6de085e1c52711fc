/*
 * One purchase order, as stored in a row of the order table.
 */
package com.weltaria.ad;

public class PayData {
    public String orderNum;
    public String pltOrderNum;
    public String productId;
    public String productDesc;
    public float productPrice;
}
