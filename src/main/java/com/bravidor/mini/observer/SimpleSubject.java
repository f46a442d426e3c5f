/*
 * Observer registry whose changes are synchronized on the instance; each notification is posted to
 * the main looper and delivered there under the same lock.
 */
package com.bravidor.mini.observer;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its observers and notifies them on the main thread, since they are screens, whatever
 * thread the news comes from.
 */
public class SimpleSubject implements Subject {
    private final List<Observer> observers = new ArrayList<Observer>();

    @Override
    public synchronized void registerObserver(Observer o) {
        observers.add(o);
    }

    @Override
    public synchronized void removeObserver(Observer o) {
        observers.remove(o);
    }

    @Override
    public void nofityObservers(final Object target) {
        // A new Handler on the main looper lets callers on any thread notify; delivery always
        // happens later, never before this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (SimpleSubject.this) {
                    for (Observer o : observers) {
                        o.update(target);
                    }
                }
            }
        });
    }
}
