/*
 * Holds one named plist value for XML. Each typed setter stores the value as text and sets type to
 * the plist element it maps to (string, integer, real, boolean or data). A Vector is kept apart as
 * an array. XML.getXmlContent reads type to choose the element, then reads getValue or getArray
 * for its content.
 */
package nz.co.cyberex.android.airplay.network.xml;

import java.util.Base64;
import java.util.Vector;

public class Attribute {
	private String name = new String();
	private String value = new String();
	private String type = new String();
	/**
	 * Only the Vector setter writes this, and that setter leaves value as it was.
	 */
	private Vector arrayValue;
	
	public Attribute(){}

    public Attribute(String name, String value){
        setName(name);
        setValue(value);
    }

    public Attribute(String name, int value){
        setName(name);
        setValue(value);
    }

    public Attribute(String name, float value){
        setName(name);
        setValue(value);
    }

    public Attribute(String name, boolean value){
        setName(name);
        setValue(value);
    }

    public Attribute(String name, byte[] value){
        setName(name);
        setValue(value);
    }

    public Attribute(String name, Vector value){
        setName(name);
        setValue(value);
    }

    public void setName(String name){
	    this.name = name;
	}

	public String getName(){
	    return this.name;
	}

    public void setValue(String value){
        this.value = value;
    	type = "string";
    }

    public void setValue(int value){
	    // String.valueOf renders the number as text, e.g. 3 becomes "3" and 1.5f becomes "1.5".
	    this.value = String.valueOf(value);
	    type = "integer";
    }

    public void setValue(float value){
	    this.value = String.valueOf(value);
	    type = "real";
    }

    public void setValue(boolean value){
        // Yields "true" or "false", which XML writes as an empty element of that name.
        this.value = String.valueOf(value);
    	type = "boolean";
    }

    /**
     * The bytes are kept as base64, the text of a plist data element.
     */
    public void setValue(byte[] value){
        this.value = Base64.getEncoder().encodeToString(value);
    	type = "data";
    }
    
    public void setValue(Vector value){
    	this.arrayValue = value;
    	type = "array";
    }

    public String getValue(){
    	return this.value;
    }
    
    public Vector getArray(){
    	return this.arrayValue;
    }

    public void setType(String type){
	    this.type = type;
    }

    public String getType(){
	    return this.type;
    }
}
