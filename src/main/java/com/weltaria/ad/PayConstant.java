/*
 * Lists the purchasable products as three parallel arrays: the same index gives one product's id,
 * title and price.
 */
package com.weltaria.ad;

public class PayConstant {
    public static final String[] PayItemIds = {"weltaria.gem60", "weltaria.gem300", "weltaria.gem680"};
    public static final String[] PayItemTitles = {"60宝石", "300宝石", "680宝石"};
    public static final String[] PayItemPrices = {"6", "30", "68"};
}
