/*
 * Observable that keeps its own list of weakly referenced observers, so registering does not keep
 * an observer alive. Every observer method is overridden to use that list. notifyObservers
 * delivers only after setChanged, like the superclass, and then prunes references whose observers
 * have been collected, whether or not it delivered anything. An observer equal to one already held
 * is not added again.
 */
package com.obvovan.mfc.brprint_usb.v2.dev;

import com.obvovan.mfc.brprint_usb.generic.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class WeakReferenceObservable extends Observable {

    private static final String TAG = "@" + WeakReferenceObservable.class.getSimpleName();

    /**
     * Guarded by this in add, delete and notify.
     */
    List<SoftObserver> observers = new ArrayList<SoftObserver>();

    public WeakReferenceObservable() {
        super();
    }

    @Override
    public void addObserver(Observer observer) {
        synchronized (this) {
            boolean isDuplicate = false;
            for (SoftObserver tmp : observers) {
                // A cleared reference gives null and never matches, so a collected observer cannot
                // block a new registration.
                if (observer.equals(tmp.get())) {
                    isDuplicate = true;
                    break;
                }
            }
            if (!isDuplicate) {
                SoftObserver ref = new SoftObserver(observer);
                observers.add(ref);
            }
        }
    }

    @Override
    public int countObservers() {
        return observers.size();
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        // Only the first match is removed; since addObserver rejects duplicates, there is at most
        // one.
        Iterator<SoftObserver> it = observers.iterator();
        while (it.hasNext()) {
            if (observer.equals(it.next().get())) {
                it.remove();
                break;
            }
        }
    }

    @Override
    public synchronized void deleteObservers() {
        observers.clear();
    }

    @Override
    public void notifyObservers() {
        notifyObservers(null);
    }

    @Override
    public void notifyObservers(Object data) {
        Observer[] arrayLocal = null;
        synchronized (this) {
            if (hasChanged()) {
                clearChanged();
                // The snapshot holds the wrappers, and each one forwards to its observer only if
                // that observer is still alive.
                arrayLocal = new Observer[observers.size()];
                observers.toArray(arrayLocal);
            }
        }
        if (arrayLocal != null) {
            // Updates run outside the lock, so an observer may add or remove observers during
            // update; those changes take effect on the next notify.
            for (Observer observer : arrayLocal) {
                observer.update(this, data);
            }
        }
        // G.C WeaksRefereneces
        synchronized (this) {
            // Entries whose observers have been collected are dropped here, after delivery.
            Iterator<SoftObserver> it = observers.iterator();
            while (it.hasNext()) {
                SoftObserver soft = it.next();
                if (soft != null) {
                    if (soft.get() == null) {
                        // removed G.C weakRef
                        Log.d(TAG, "G.C observer soft=" + it);
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Both a WeakReference to the observer and an Observer itself, so snapshots can hold wrappers
     * and call update on them directly.
     */
    private static class SoftObserver extends WeakReference<Observer> implements Observer {

        public SoftObserver(Observer observer) {
            super(observer);
        }

        @Override
        public boolean equals(Object obj) {
            // Compares the held observer with the argument, so a wrapper equals the raw observer
            // it holds; once cleared it equals nothing.
            final Observer myObserver = this.get();
            if (myObserver != null) {
                if (myObserver.equals(obj)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public void update(Observable o, Object arg) {
            // Does nothing once the observer has been collected.
            final Observer observer = this.get();
            if (observer != null) {
                observer.update(o, arg);
            }

        }
    }
}
