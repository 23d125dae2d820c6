package com.tencent.map.geolocation.databus.base;

/**
 * A payload on the data bus: its type number, its JSON form (toByteArray) and its parser (build).
 */
public abstract class BaseBusData {
    protected static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    public abstract int getType();

    public abstract BaseBusData build(byte[] data);

    public abstract byte[] toByteArray();
}
