/*
 * Converts between flat attribute lists and plist XML text. getXmlContent writes a plist with one
 * top-level dict and turns each Attribute into a key element plus a value element named by its
 * type. Array attributes and runs of dotted names become nested array/dict structures. xmlParse
 * walks a plist with a pull parser, remembering the last start tag and key, and adds an Attribute
 * for each typed value it meets. parseXml returns null.
 */
package nz.co.cyberex.android.airplay.network.xml;

import com.eltavan.util.Debug;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Base64;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XML {
	public static final String TAG = "XML";
	public static final String CONTENT_TYPE = "text/xml; charset=\"utf-8\"";
	public static final String CHARSET_UTF8 = "utf-8";
    public static final String ENVELOP_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    public static final String DOC_TYPE = " plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"";
    /**
     * @category This is the xml body.
     * <?xml version="1.0" encoding="UTF-8"?>
     * <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
     *  <plist version="1.0">
     *      <dict>
     *          ...
     *      </dict>
     *  </plist>
     */
    
    public XML(){}
	
	/**
	 * Builds the document in a StringWriter. Any exception is logged, and the text written so far
	 * is returned, so a failure yields a truncated document rather than a throw. An empty list
	 * gives a plist holding an empty dict.
	 */
	@SuppressWarnings("null")
	public String getXmlContent(AttributeList attrList) {
		 StringWriter writer = new StringWriter();
		 Debug.d(TAG, "==>getXmlContent");
		 
		 String s = "I.love.Marta";
		 String[] arr = new String[10];
		 arr = s.split(".");
		 for (int i = 0; i < arr.length; i++) {
			 Debug.d(TAG, arr[i]+" ");
		}
		 
		try {
			XmlPullParserFactory pullParserFactory=XmlPullParserFactory.newInstance();
			XmlSerializer serializer = pullParserFactory.newSerializer();
			serializer.setOutput(writer);
			// Write <?xml declaration with encoding (if encoding not null) and
			// standalone flag (if standalone not null)
			serializer.startDocument(CHARSET_UTF8, null);
			// docdecl writes its text verbatim after "<!DOCTYPE", so DOC_TYPE starts with a space
			// to separate it from the keyword.
			serializer.docdecl(DOC_TYPE);
			
			serializer.startTag(null, "plist");
			serializer.attribute(null, "version", "1.0");
			 // The newline goes through the serializer, so it lands after the closed start tag.
			 serializer.text("\n");
			serializer.startTag(null,"dict");
		    Debug.d(TAG, "attrlist size="+attrList.size());
			for(int i = 0; i < attrList.size(); i++){
				// An array attribute becomes a key followed by an array with one dict per Vector
				// element. A non-Attribute element makes the cast fail with ClassCastException,
				// which the catch below turns into truncated output.
				if("array".equals(attrList.getAttribute(i).getType())){
					Vector vec = attrList.getAttribute(i).getArray();
					serializer.startTag(null, "key");
					serializer.text(attrList.getAttribute(i).getName());
					serializer.endTag(null, "key");
					
					serializer.startTag(null, "array");
					for(int j = 0;j < vec.size(); j++){
						serializer.startTag(null, "dict");
					
						serializer.startTag(null, "key");
						serializer.text("key");
						serializer.endTag(null, "key");
						
						// Each dict maps "key" to the element's name as a string, then "name" to
						// its value, e.g. Attribute("a", 5) gives
						// <key>key</key><string>a</string><key>name</key><integer>5</integer>.
						Attribute attr = (Attribute)vec.get(j);
						serializer.startTag(null, "string");
						serializer.text(attr.getName());
						serializer.endTag(null, "string");
						serializer.startTag(null, "key");
						serializer.text("name");
						serializer.endTag(null, "key");
						serializer.startTag(null, attr.getType());
						serializer.text(attr.getValue());
						serializer.endTag(null, attr.getType());
						serializer.endTag(null, "dict");
					}
					serializer.endTag(null, "array");
					Debug.d(TAG, "endTag array");
				}else{
				
					// A dotted name ("group.key") opens an array/dict group named after the prefix
					if (attrList.getAttribute(i).getName().contains(".") 
						&& ((i>0&&!attrList.getAttribute(i-1).getName().contains(".")) || i<=0)) {
						// The group key is the text before the first dot, e.g. "asset.id" gives
						// "asset". A group opens only when the previous name has no dot, so
						// consecutive dotted names share one dict even with different prefixes.
						int index = attrList.getAttribute(i).getName().indexOf(".");
						String firstString = attrList.getAttribute(i).getName().substring(0, index);
						serializer.startTag(null, "key");
						serializer.text(firstString);
						serializer.endTag(null, "key");
						serializer.startTag(null, "array");
						serializer.startTag(null,"dict");	
					}
					
					String streTemp = null;
					if (attrList.getAttribute(i).getName().contains(".")) {
						int index = attrList.getAttribute(i).getName().indexOf(".");
						// The key inside the group is everything after the first dot, so "a.b.c"
						// gives "b.c".
						streTemp=attrList.getAttribute(i).getName().substring(index+1);
						serializer.startTag(null, "key");
						serializer.text(streTemp);
						serializer.endTag(null, "key");
					}else{
						serializer.startTag(null, "key");
						serializer.text(attrList.getAttribute(i).getName());
						serializer.endTag(null, "key");
					}
					
					if("boolean".equals(attrList.getAttribute(i).getType())){
						// Booleans become an empty element named by the value, <true/> or
						// <false/>.
						serializer.startTag(null, attrList.getAttribute(i).getValue());
						serializer.endTag(null, attrList.getAttribute(i).getValue());
					}else{
						// Other types use the type string as the element name, so a type set
						// through setType is written as given.
						serializer.startTag(null, attrList.getAttribute(i).getType());
						serializer.text(attrList.getAttribute(i).getValue());
						serializer.endTag(null, attrList.getAttribute(i).getType());
					}
					
					// Close the group after its last dotted entry
					if (attrList.getAttribute(i).getName().contains(".") 
				      && ((i<attrList.size()-1&&!attrList.getAttribute(i+1).getName().contains(".")) || i==attrList.size()-1)) {
						// Closes the group when the next name has no dot or this is the last
						// attribute, matching the open condition above.
						serializer.endTag(null,"dict");
						serializer.endTag(null,"array");
					}
				}
			}
			serializer.endTag(null,"dict");
			serializer.endTag(null,"plist");
			serializer.endDocument();
		} catch (Exception e) {
			Debug.d(TAG, "Exception="+e.getMessage());
			e.printStackTrace();
		}
		
		return writer.toString();
	}
	
	/**
	 * Builds a flat list from key/value pairs. The element a text node sits in decides how it is
	 * read; only integer, real, data and string values are kept, and booleans, arrays and
	 * nesting are dropped.
	 */
	public static AttributeList xmlParse(String xmlString) throws XmlPullParserException, IOException{
		XmlPullParserFactory pullParserFactory = null;
		String key = null;
		String type = null;
		String value = null;
		AttributeList attList = new AttributeList();
		pullParserFactory = XmlPullParserFactory.newInstance();
		pullParserFactory.setNamespaceAware(true);      
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(new StringReader(xmlString));    
        int eventType = parser.getEventType();
        
        Debug.d(TAG, "eventType="+eventType);
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	if (eventType == XmlPullParser.START_DOCUMENT) {
                Debug.d(TAG,"Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                Debug.d(TAG,"Start tag " + parser.getName());
                // type holds the innermost open element and is cleared by any end tag, while key
                // keeps the last key text until the next key replaces it. A value seen before any
                // key is skipped.
                type = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                Debug.d(TAG,"End tag " + parser.getName());
                type = null;
            } else if (eventType == XmlPullParser.TEXT) {
               Debug.d(TAG,"Text " + parser.getText());
               // Whitespace text between elements comes after an end tag, so it is not read.
               if("key".equals(type)){
            	   key = parser.getText();
               }else if("integer".equalsIgnoreCase(type) && key != null){
            	   // For example, <key>volume</key><integer>7</integer> adds Attribute("volume",
            	   // 7). Malformed numbers throw NumberFormatException out of xmlParse, since it
            	   // catches nothing.
            	   attList.add(new Attribute(key, Integer.parseInt(parser.getText())));
               }else if("real".equalsIgnoreCase(type) && key != null){
            	   attList.add(new Attribute(key, Float.parseFloat(parser.getText())));
               }else if("data".equalsIgnoreCase(type) && key != null){
            	   // The text is base64; the Attribute byte[] setter encodes the decoded bytes again.
            	   attList.add(new Attribute(key, Base64.getMimeDecoder().decode(parser.getText())));
               }else if("string".equalsIgnoreCase(type) && key != null){
            	   attList.add(new Attribute(key, parser.getText()));
               }
            }
        	eventType = parser.next();
        }
        Debug.d(TAG, "End document");
		return attList;
	}

	public static AttributeList parseXml(String xmlString){
		// No parsing happens here; callers get null whatever string they pass.
		return null;
	}
}
