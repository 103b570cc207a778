// Stand-in for the runtime library type com.galvedor.WriteCache (no registry serves it).
package com.galvedor;

import java.util.HashMap;

/**
 * Strings already sent to one receiver, by the id the receiver stores them under. Shared by the send
 * transactions written for that receiver, so a repeated string is sent as its id.
 */
public class WriteCache {

	private final HashMap<String, Integer> ids = new HashMap<>();

	public WriteCache() {
	}

	/**
	 * @return the id of a string sent earlier, or -1 after assigning it the next id.
	 */
	synchronized int lookupOrAdd(String string) {
		Integer id = ids.get(string);
		if (id != null) {
			return id;
		}
		ids.put(string, ids.size());
		return -1;
	}

}
