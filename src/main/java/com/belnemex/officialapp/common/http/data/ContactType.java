/*
 * Fixed set of three contact kinds, whose ordinals follow declaration order.
 */
package com.belnemex.officialapp.common.http.data;

/**
 * 联系人类型
 */
public enum ContactType {
    Organization,
    People,
    Group
}
