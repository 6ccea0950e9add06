/*
 * A plain holder for one buy's order ids, product id, label and price, read by insertPayData.
 */
package com.weltaria.ad;

/**
 * One buy as recorded by PaySqliteHelper.
 */
public class PayData {
    public String orderNum;
    public String pltOrderNum;
    public String productId;
    public String productDesc;
    public float productPrice;
}
