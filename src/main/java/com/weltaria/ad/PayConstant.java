/*
 * Lists each sellable product with its store id, kind code, label and price, and maps a store id
 * back to its entry.
 */
package com.weltaria.ad;

/**
 * The game's products on Google Play.
 */
public class PayConstant {

    public enum PayItem {
        // type: 1 消耗类, 2 一次性购买, 3 订阅
        GEMS_60("com.weltaria.gems60", 1, "60 Gems", "0.99"),
        GEMS_330("com.weltaria.gems330", 1, "330 Gems", "4.99"),
        REMOVE_ADS("com.weltaria.removeads", 2, "Remove Ads", "2.99"),
        VIP_MONTHLY("com.weltaria.vip.monthly", 3, "VIP Monthly", "4.99"),
        VIP_YEARLY("com.weltaria.vip.yearly", 3, "VIP Yearly", "39.99");

        /**
         * The id that getItemByPayId matches against; each entry's id is distinct.
         */
        public final String payId;
        public final int type;
        public final String des;
        /**
         * Kept as display text, not a number, so it is never used in arithmetic.
         */
        public final String price;

        PayItem(String payId, int type, String des, String price) {
            this.payId = payId;
            this.type = type;
            this.des = des;
            this.price = price;
        }

        /**
         * Walks all entries in order and returns the first exact match. An unknown id returns
         * null, and so does a null id, because equals(null) is false.
         */
        public static PayItem getItemByPayId(String payId) {
            for (PayItem item : values()) {
                if (item.payId.equals(payId)) {
                    return item;
                }
            }
            return null;
        }
    }
}
