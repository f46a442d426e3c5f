/*
 * Callback that receives a logo string and a saved-data amount in bytes.
 */
package com.bravidor.mini.observer;

/**
 * Used to display saved data
 *
 */
public interface DisplaySaveData {
    public void display(String logo, int dataInByte);
}
