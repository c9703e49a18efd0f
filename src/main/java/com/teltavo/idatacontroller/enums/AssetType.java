/*
 * Enumerates the four kinds of asset: simple, composite, future and cash.
 */
package com.teltavo.idatacontroller.enums;

public enum AssetType {
    SIMPLE,
    COMPOSITE,
    FUTURE,
    CASH
}
