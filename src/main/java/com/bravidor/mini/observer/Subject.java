/*
 * Observer registry; nofityObservers hands one untyped payload to each registered observer.
 */
package com.bravidor.mini.observer;

public interface Subject {
    public void registerObserver(Observer o);

    public void removeObserver(Observer o);

    public void nofityObservers(Object target);
}
