// Stand-in for the runtime library type com.galvedor.server.IEndPoint (no registry serves it).
package com.galvedor.server;

/**
 * An end point connected to a server, as its monitor lists it.
 */
public interface IEndPoint {
	/** The kinds of end points; the monitor stores the ordinal as "type". */
	enum Type {
		SERVER("Server"),
		DESIGNER("Designer"),
		DESKTOP_CLIENT("Desktop client"),
		MOBILE_CLIENT("Mobile client"),
		VIRTUALSPACE_VIEWER("VirtualSpace viewer"),
		KEY_SERVER("Key server"),
		MONITOR("Monitor");

		private final String description;

		Type(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}
}
