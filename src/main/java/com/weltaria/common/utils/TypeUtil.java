/*
 * Converts a Number directly and anything else through its trimmed string, falling back to def: "
 * 2.5 " gives 2.5, and null gives def.
 */
package com.weltaria.common.utils;

public class TypeUtil {

    // 转成double, 无法转换时返回默认值
    public static double ObjectToDoubleDef(Object value, double def) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
