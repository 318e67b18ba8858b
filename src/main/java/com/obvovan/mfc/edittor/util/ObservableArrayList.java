/*
 * An ArrayList of Observable elements that subscribes itself to each element it holds and passes
 * on both element updates and its own structural changes to a separate set of list observers. Each
 * overridden mutator attaches or detaches the list on the affected elements, then calls
 * postNotify, which marks the inner ArrayListObservable changed and notifies its observers.
 * Element updates arrive through update and are forwarded with their data. The observer set lives
 * in a transient field, so readObject starts it empty and re-subscribes to the elements. Inherited
 * operations not overridden here, such as clear, change the list without notifying or detaching.
 */
package com.obvovan.mfc.edittor.util;

import android.os.Build;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 要素(Observable)の変更とリストの変更を検出し、
 * 登録されたObserverへまとめて通知するArrayList
 * @param <T>
 */
public class ObservableArrayList<T extends Observable> extends ArrayList<T> implements Observer {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps its own observer list and changed flag in place of the private state of
	 * java.util.Observable, and the outer class calls setChanged and clearChanged on it directly.
	 */
	public class ArrayListObservable extends Observable {

		List<Observer> observers = new ArrayList<Observer>();
		boolean changed = false;

		public ArrayListObservable() {
		}

		/**
		 * @param copyOriginal 通知先リストのコピー元
		 */
		public ArrayListObservable(ArrayListObservable copyOriginal) {
			observers = new ArrayList<Observer>(copyOriginal.observers);
		}

		@Override
		public void addObserver(Observer observer) {
			// A null observer throws and a duplicate is ignored, so each observer is notified at
			// most once per change.
			if (observer == null) {
				throw new NullPointerException("observer == null");
			}
			synchronized (this) {
				if (!observers.contains(observer)) {
					observers.add(observer);
				}
			}
		}

		@Override
		protected void clearChanged() {
			changed = false;
		}

		@Override
		public int countObservers() {
			return observers.size();
		}

		@Override
		public synchronized void deleteObserver(Observer observer) {
			observers.remove(observer);
		}

		@Override
		public synchronized void deleteObservers() {
			observers.clear();
		}

		@Override
		public boolean hasChanged() {
			return changed;
		}

		@Override
		public void notifyObservers() {
			notifyObservers(null);
		}

		@Override
		public void notifyObservers(Object data) {
			int size = 0;
			Observer[] arrays = null;
			// The observer list is copied under the lock and update is called outside it, so
			// observers may add or remove observers while being notified. Nothing is sent unless
			// setChanged came first, and the flag is cleared before sending.
			synchronized (this) {
				if (hasChanged()) {
					clearChanged();
					size = observers.size();
					arrays = new Observer[size];
					observers.toArray(arrays);
				}
			}
			if (arrays != null) {
				for (Observer observer : arrays) {
					// Observers receive this inner object as the Observable argument, not the list
					// and not the element that changed.
					observer.update(this, data);
				}
			}
		}

		@Override
		protected void setChanged() {
			changed = true;
		}
	}

	//リストの変更通知先
	private transient ArrayListObservable inObserver;

	public ObservableArrayList() {
		inObserver = new ArrayListObservable();
	}

	//ObservableArrayListからのコピー時は通知先も引き継ぐ
	@SuppressWarnings("unchecked")
	public ObservableArrayList(Collection<? extends T> c) {
		// Copying from another ObservableArrayList takes a snapshot of its observer list;
		// observers added later to either list do not reach the other.
		super(c);
		// The list's observers are inherited, and the list registers on the copied elements as
		// add does.
		if (c instanceof ObservableArrayList) {
			ObservableArrayList<T> copyOriginal = (ObservableArrayList<T>) c;
			inObserver = new ArrayListObservable(copyOriginal.inObserver);
		} else {
			inObserver = new ArrayListObservable();
		}
		addItemObserver(c);
	}

	public ObservableArrayList(int capacity) {
		super(capacity);
		inObserver = new ArrayListObservable();
	}

	/**
	 * Runs during deserialization, where the transient inObserver would otherwise be null; the
	 * list observers are not restored.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		inObserver = new ArrayListObservable();
		addItemObserver(this);
	}

	/**
	 * 変更を通知し、引数をそのまま返す
	 */
	private <RT> RT postNotify(RT result) {
		// Returns its argument so a mutator can notify and return the superclass result in one
		// expression.
		inObserver.setChanged();
		inObserver.notifyObservers();
		return result;

	}

	private void postNotify() {
		inObserver.setChanged();
		inObserver.notifyObservers();

	}

	@SuppressWarnings("unchecked")
	private void deleteItemObserver(Object object) {
		// Elements that are null or not Observable are skipped, which matters for removeAll and
		// remove(Object), whose argument may hold arbitrary objects.
		if (object != null) {
			if (object instanceof Observable) {
				((Observable) object).deleteObserver(this);
			}
		}
	}

	private void deleteItemObserver(Collection<?> c) {
		for (Object object : c) {
			deleteItemObserver(object);
		}
	}

	@SuppressWarnings("unchecked")
	private void addItemObserver(Object object) {
		if (object != null) {
			if (object instanceof Observable) {
				((Observable) object).addObserver(this);
			}
		}
	}

	private void addItemObserver(Collection<? extends T> c) {
		for (T object : c) {
			addItemObserver(object);
		}
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		//API26以降はnullの場合trueを返す
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && c == null)
			return true;
		// When nothing matched, no element is detached and no notification is sent.
		boolean result = super.removeAll(c);
		if (result) {

			deleteItemObserver(c);
			postNotify();
		}

		return result;

	}

	public void clearAll() {
		// Detaches from every element before clearing, so removed elements no longer reach this
		// list.
		deleteItemObserver(this);
		super.clear();
		postNotify();
	}

	/**
	 * addAllの場合は全体で一度だけ通知する
	 */
	@Override
	public boolean addAll(Collection<? extends T> c) {
		boolean changed = super.addAll(c);
		// An empty collection leaves changed false, so no notification is sent; a non-empty one
		// notifies once for the whole batch.
		if (changed) {
			addItemObserver(c);
			postNotify();
		}
		return changed;
	}

	@Override
	public boolean addAll(int location, Collection<? extends T> c) {
		boolean changed = super.addAll(location, c);

		if (changed) {
			addItemObserver(c);
			postNotify();
		}
		return changed;

	}

	@Override
	public void add(int location, T object) {

		addItemObserver(object);

		super.add(location, object);
		postNotify();
	}

	@Override
	public T set(int location, T object) {
		// The new element is attached first, and the old one is detached only if no copy of it
		// remains, so setting an element over itself keeps its subscription.
		addItemObserver(object);
		T old = super.set(location, object);
		if (!contains(old))
			deleteItemObserver(old);
		return postNotify(old);
	}

	@Override
	public T remove(int location) {
		// An out-of-range location throws before any change. The element is detached only when
		// no other copy of it remains.
		T old = super.remove(location);
		if (!contains(old))
			deleteItemObserver(old);
		return postNotify(old);
	}

	@Override
	public boolean remove(Object object) {
		boolean result = super.remove(object);
		// Notifies even when nothing was removed, because postNotify runs on both outcomes.
		if (!contains(object))
			deleteItemObserver(object);
		return postNotify(result);
	}

	@Override
	public boolean add(T object) {
		addItemObserver(object);
		return postNotify(super.add(object));
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		boolean result = false;
		for (Iterator<T> iterator = this.iterator(); iterator.hasNext();) {

			T object = iterator.next();
			// Each element missing from c is detached and removed through the iterator, and one
			// notification follows if anything was removed.
			if (!c.contains(object)) {
				deleteItemObserver(object);
				iterator.remove();
				result = true;
			}
		}
		if (result)
			postNotify();

		return result;
	}

	public void addObserver(Observer observer) {
		inObserver.addObserver(observer);

	}

	protected void clearChanged() {
		inObserver.clearChanged();
	}

	public int countObservers() {
		return inObserver.countObservers();
	}

	public synchronized void deleteObserver(Observer observer) {
		inObserver.deleteObserver(observer);
	}

	public synchronized void deleteObservers() {
		inObserver.deleteObservers();
	}

	public boolean hasChanged() {
		return inObserver.hasChanged();
	}

	public void notifyObservers() {
		inObserver.notifyObservers();
	}

	public void notifyObservers(Object data) {
		inObserver.notifyObservers(data);
	}

	protected void setChanged() {
		inObserver.setChanged();
	}

	@Override
	public void update(Observable observable, Object data) {
		// 要素の変更をリストの通知先へ転送
		inObserver.setChanged();
		// The element's data is forwarded as is, and the notification goes out even though the
		// list itself did not change.
		inObserver.notifyObservers(data);

	}

	@Override
	public boolean equals(Object o) {
		// Equality is ArrayList element equality; the observers play no part in it.
		return super.equals(o);
	}

}
