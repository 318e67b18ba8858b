package com.obvovan.mfc.mfcpcontrol.mib.brim;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a maintenance record id to an enum constant; ids not put give the unknown constant.
 */
public class Id2EnumMap<E extends Enum<E>> {
	private final Map<Integer, E> map = new HashMap<Integer, E>();
	private final E unknown;

	public Id2EnumMap(final E unknown) {
		this.unknown = unknown;
	}

	public Id2EnumMap<E> putAnd(final int id, final E value) {
		map.put(id, value);
		return this;
	}

	public E get(final int id) {
		final E value = map.get(id);
		return value != null ? value : unknown;
	}

	public E getUnknown() {
		return unknown;
	}
}
