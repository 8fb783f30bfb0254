/*
 * Casting to long before adding keeps the sum check from overflowing; counts of 2,000,000,000 and
 * 200,000,000 exceed Integer.MAX_VALUE and are refused.
 */
package com.lanlaza;

/** 经验球合并判定：数值相同且为正、两边数量均为正且合计不超过 int 上限时允许合并。 */
public final class XpMergePolicy {
    private XpMergePolicy() {}

    public static boolean canMerge(int valueA, int countA, int valueB, int countB) {
        return valueA > 0 && valueA == valueB && countA > 0 && countB > 0
                && (long) countA + countB <= Integer.MAX_VALUE;
    }
}
