package nz.co.cyberex.android.airplay.network.xml;

import java.util.Vector;

/**
 * The flat list of plist values that XML writes and reads.
 */
public class AttributeList extends Vector {
	public Attribute getAttribute(int index) {
		// The Vector is raw, so an element that is not an Attribute throws ClassCastException
		// here.
		return (Attribute) get(index);
	}

	/**
	 * @return the first attribute with that name, or null when none has it
	 */
	public Attribute getAttribute(String name) {
		for (int i = 0; i < size(); i++) {
			if (getAttribute(i).getName().equals(name))
				return getAttribute(i);
		}
		return null;
	}
}
