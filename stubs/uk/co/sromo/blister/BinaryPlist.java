/*
 * Replacement for the uk.co.sromo.blister binary plist library, which no package registry serves:
 * only the members this program calls, handing the parsing on to com.googlecode.plist:dd-plist.
 */
package uk.co.sromo.blister;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class BinaryPlist {
	/**
	 * @return the root object of a binary plist: a BPDict when it is a dictionary
	 */
	public static BPItem decode(byte[] data) throws Exception {
		NSObject root = BinaryPropertyListParser.parse(data);
		if (root instanceof NSDictionary)
			return new BPDict((NSDictionary) root);
		return new BPItem(BPItem.Type.Other);
	}
}
