/*
 * Callback for network changes; networkChanged receives one of the NET_TYPE codes 0 to 2.
 */
package com.bravidor.mini.observer;

public interface NetworkChangeListener {
    public static final int NET_TYPE_NULL = 0;
    public static final int NET_TYPE_GPRS = 1;
    public static final int NET_TYPE_WIFI = 2;

    public void networkChanged(int type);
}
