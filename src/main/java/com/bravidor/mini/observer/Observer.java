/*
 * Receives a Subject's untyped payload, which each receiver must cast itself.
 */
package com.bravidor.mini.observer;

public interface Observer {
    public void update(Object target);
}
