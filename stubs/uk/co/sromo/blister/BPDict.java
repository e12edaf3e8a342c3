/*
 * Replacement for the uk.co.sromo.blister binary plist library (see BinaryPlist).
 */
package uk.co.sromo.blister;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

public class BPDict extends BPItem {
	private final NSDictionary mDict;

	BPDict(NSDictionary dict) {
		super(Type.Dict);
		mDict = dict;
	}

	/** @return the string under key, or defaultValue when there is no string under it */
	public String get(String key, String defaultValue) {
		NSObject value = mDict.objectForKey(key);
		return (value instanceof NSString) ? ((NSString) value).getContent() : defaultValue;
	}

	/** @return the number under key, or defaultValue when there is no number under it */
	public double get(String key, double defaultValue) {
		NSObject value = mDict.objectForKey(key);
		return (value instanceof NSNumber) ? ((NSNumber) value).doubleValue() : defaultValue;
	}
}
