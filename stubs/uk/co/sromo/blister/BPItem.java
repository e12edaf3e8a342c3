/*
 * Replacement for the uk.co.sromo.blister binary plist library (see BinaryPlist).
 */
package uk.co.sromo.blister;

public class BPItem {
	/** Dict for a dictionary; Other for every other kind of object, which this program does not read. */
	public enum Type { Dict, Other }

	private final Type mType;

	BPItem(Type type) {
		mType = type;
	}

	public Type getType() {
		return mType;
	}
}
