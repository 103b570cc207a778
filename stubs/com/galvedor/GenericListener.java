// Stand-in for the runtime library type com.galvedor.GenericListener (no registry serves it).
package com.galvedor;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Thread-safe list of listeners of one type. Each listener is registered once; notification runs over a
 * snapshot, so listeners may add or remove listeners while being called.
 *
 * @param <T> the listener type
 */
public class GenericListener<T> {

	private final Class<T> listenerClass;
	private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

	public GenericListener(Class<T> listenerClass) {
		this.listenerClass = Objects.requireNonNull(listenerClass, "listenerClass");
	}

	/**
	 * @return true if added, false if null or already registered.
	 */
	public boolean addListener(T listener) {
		if (listener == null) {
			return false;
		}
		return listeners.addIfAbsent(listenerClass.cast(listener));
	}

	/**
	 * @return true if the listener was registered and has been removed.
	 */
	public boolean removeListener(T listener) {
		return listener != null && listeners.remove(listener);
	}

	public boolean hasListeners() {
		return !listeners.isEmpty();
	}

	public void clear() {
		listeners.clear();
	}

	/**
	 * Calls the action for every listener registered when the call starts.
	 */
	public void forEach(Consumer<? super T> action) {
		for (T listener : listeners) {
			action.accept(listener);
		}
	}

}
