/*
 * Extracts values from request bodies in two encodings: a tagged form, where a four-character code
 * is followed by a 4-byte big-endian length and then the value, and the binary property list
 * (bplist). getSlideShowData scans a plist for the length of an embedded photo. parseBplist
 * collects the strings of a top-level dictionary into keys and values and pairs them by position.
 * Both plist parsers consume the passed ChannelBuffer by moving its reader index and share
 * readLength for long length prefixes, and they return 0 or null when the data runs short.
 */
package com.eltavan.airplay;

import com.eltavan.util.Debug;

import java.nio.charset.Charset;

import nz.co.cyberex.android.airplay.network.xml.Attribute;
import nz.co.cyberex.android.airplay.network.xml.AttributeList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * media <key=value> message basic class 
 */
public class DMAP {
    public static final String TAG="DMAP";
    /**
     * Marker bytes of the binary property list format: the high nibble names the object type and
     * the low nibble a size or count. parseBplist matches NULL, the booleans, FILL and DATE as
     * whole bytes.
     */
    public static final short NULL=0;                   //00000000
    public static final short BOOL_FALSE=8;             //8-->00001000
    public static final short BOOL_TRUE=9;              //9-->00001001
    public static final short FILL=15;                  //15-->00001111
    public static final short INT=16;                   //16-->00010000
    public static final short REAL=32;                  //32-->00100000
    public static final short DATE=51;                  //51-->00110011
    public static final short DATA=64;                  //64-->01000000
    public static final short STRING_ASCII=80;          //80-->01010000
    public static final short STRING_UNICODE=96;        //96-->01100000
    public static final short UNUSED_1=112;             //112-->01110000
    public static final short  UID=128;                 //128-->10000000
    public static final short UNUSED_2=144;             //144-->10010000
    public static final short ARRAY=160;                //160-->10100000
    public static final short UNUSED_3=176;             //176-->10110000
    public static final short SET=192;                  //192-->11000000
    public static final short DICT=208;                 //208-->11010000
    public static final short UNUSED_4=224;             //224-->11100000
    public static final short UNUSED_5=240;   
    public DMAP(){
    }
    
    /**
     * Finds the first occurrence of code in the body, reads the four bytes after it as a
     * big-endian length, and returns that many following bytes as UTF-8 text with carriage returns
     * removed; code is taken to be four characters, since the length starts at index+4.
     */
    public static String getStringValue(String code,HttpRequest request){
        // ISO-8859-1 maps each byte to one character, so indexes into metadata are byte offsets
        // in the raw content.
        String metadata=request.getContent().toString(Charset.forName("ISO-8859-1"));
        String length = null;
        String value = null;
        int len=0;
        int index = 0;
        index = metadata.indexOf(code);
        // Requires the code to be found and all four length bytes to lie inside the body;
        // otherwise value stays null.
        if(index+8<=metadata.length() && index>=0){        
            length = metadata.substring(index+4, index+8);
            if (length==null)return null;
            byte[] lengthBytes = length.getBytes(Charset.forName("ISO-8859-1"));
            Debug.i(TAG,"index = "+index);
            Debug.i(TAG,"len=["+lengthBytes[0]+"]["+lengthBytes[1]+"]["+lengthBytes[2]+"]["+lengthBytes[3]+"]");
            // Big-endian assembly: bytes 00 00 01 02 give ((0*256+0)*256+1)*256+2 = 258.
            len = (((lengthBytes[0] & 0xff)*256 + (lengthBytes[1] & 0xff))*256 + (lengthBytes[2] & 0xff))*256 + (lengthBytes[3] & 0xff);
            Debug.i(TAG,"********length= "+len);
            // A first byte of 0x80 or more overflows int into a negative len, and the long cast
            // keeps len+index+8 from overflowing, so a value that would run past the body gives
            // null.
            if (len<0 || (long)len+index+8>metadata.length())return null;
            // The value is copied from the raw content at the offset found in the text and decoded
            // as UTF-8.
            value = request.getContent().copy(index+8, len).toString(Charset.forName("UTF-8")).replace("\r","");
            
            Debug.i(TAG,"********value= "+value);           
        }
        // null when code is absent or the length is invalid.
        return value;    
    }
    
    /**
     * Walks the binary plist markers after the "bplist" magic and returns the length of the first
     * data object of 15 bytes or more (the photo, whose bytes then come next in the buffer), or a
     * 4-byte integer found before it, or 0 if there is none or the data runs short.
     */
    public static long getSlideShowData(ChannelBuffer buffer){
        long readLen = 0;
        
        short f=0;
        short format=0;
        ChannelBuffer mBuffer;

        String start ="bplist";
         
        // Decodes the whole readable content only to check the magic; the reader index does not
        // move until readBytes below.
        if (!buffer.toString(Charset.forName("ASCII")).startsWith(start)){
            return 0;
        }
        // Only the six magic bytes are skipped, so the version bytes that follow go through the
        // loop as markers.
        buffer.readBytes(6);
    
        // Stops at the first nonzero length; an int whose value is 0 lets the scan continue.
        while (buffer.readable() && readLen==0){
            format=buffer.readUnsignedByte();
                    
             Debug.i(TAG,"format="+format);
             // The cases compare this nibble with each constant shifted right by four, e.g. DATA
             // gives 64>>4 = 4.
             f = (short) ((format & 0xf0)>>4);
             Debug.i(TAG,"f="+f);    
    
             int length;
             // switch on the high nibble of the marker byte
             switch  (f){
             case DMAP.NULL:
                 Debug.i(TAG,"null");
                 break;
    
             case DMAP.INT>>4:
                 // Low nibble 2 means 1<<2 = 4 bytes, the only size read here; for any other size
                 // this case consumes no bytes after the marker.
                 length = 1 << (format & 0xf);
                 Debug.i(TAG,"int length="+length);
                 if (length == 4) { //int
                     if (buffer.readableBytes() < 4)
                         return 0;
                     readLen=buffer.readUnsignedInt();
                 }
                 Debug.i(TAG,"int length="+length);
                 break;
    
             case DMAP.REAL>>4:
                 Debug.i(TAG,"real data");
                 break;
            
             case DMAP.DATE>>4:
                 // The low nibble is log2 of the byte count, so a date takes 8 bytes.
                 length = 1 << (format & 0xf);
                 Debug.i(TAG,"date ,length="+length);
                 if (length > buffer.readableBytes())
                     return 0;
                 buffer.readBytes(length);
                 break;
    
             case DMAP.DATA>>4:
                 // For shorter data the low nibble is the byte count, so marker 0x43 skips 3
                 // bytes.
                 length = (format & 0xf);
                 // A count of 15 means the photo's length follows as an int marker and 1, 2 or 4
                 // bytes; it is the result, and the photo's bytes come next.
                 if (length==15){
                     if (!buffer.readable())
                         return 0;
                     readLen = readLength(buffer, buffer.readUnsignedByte() & 0xf);
                     if (readLen < 0)
                         return 0;
                     break;
                 }
                 Debug.i(TAG,"data ,length="+length);
                 if (length > buffer.readableBytes())
                     return 0;
                 
                 buffer.readBytes(length);
                 break;
    
             case DMAP.STRING_ASCII>>4:
                 // Strings are only skipped; marker 0x53 skips 3 bytes.
                 length = (format & 0xf);
                 if (length==15){  //long string: an int marker, then a 1, 2 or 4-byte length
                     if (!buffer.readable())
                         return 0;
                     long stringLength = readLength(buffer, buffer.readUnsignedByte() & 0xf);
                     if (stringLength < 0)
                         return 0;
                     length = (int) stringLength;
                 }
                 if (length > buffer.readableBytes())
                     return 0;
                 Debug.i(TAG,"dict ,length="+length);                
                 mBuffer =  buffer.readBytes(length);
                 Debug.i(TAG,"dicts="+mBuffer.toString(Charset.forName("ASCII")));
                 break;
    
             case DMAP.DICT>>4:
                 // Two bytes are skipped per entry, so 0xD2 skips 4 bytes; a count of 15 consumes
                 // nothing more.
                 length = (format & 0xf);
                 if (length==15)
                     break;
                 if (length*2 > buffer.readableBytes())
                     return 0;
                 Debug.i(TAG,"dict ,length="+length);                
                
                 buffer.readBytes(length*2);
                 
                 break;

             // Other types, such as arrays and UIDs, consume only their marker byte.
             default:
                 break;
             }
        }
        
        // 0 when the buffer ends before any length is found.
        return readLen;    
    
    }
    
    /**
     * Reads the unsigned big-endian length that follows an int marker whose low nibble is size:
     * 0 for one byte, 1 for two and 2 for four; -1 when the data runs short.
     */
    private static long readLength(ChannelBuffer buffer, int size){
        // Size 2 needs 1<<2 = 4 readable bytes; a shortfall gives -1 before anything is read.
        if ((1 << size) > buffer.readableBytes())
            return -1;
        // Sizes above 2 are also read as four bytes.
        return size==0 ? buffer.readUnsignedByte() : size==1 ? buffer.readUnsignedShort() : buffer.readUnsignedInt();
    }
    

    /**
     * Collects the strings and reals of a top-level dictionary and returns them as named
     * attributes. The dict marker sets atrNum to its entry count. The next atrNum strings become
     * keys, and the strings and reals after them become values, all counted together by i. The
     * scan stops once i reaches 2*atrNum, and keys and values are then paired by position. A wrong
     * magic or data that runs short gives null.
     */
    public static AttributeList parseBplist(ChannelBuffer buffer){


        long readLen=0;
        short f=0;
        short format=0;
        ChannelBuffer mBuffer;
        AttributeList  attrRes = new AttributeList();
        int i = 0;
        int atrNum = 0;

        // Parallel lists: key k is paired with value k when they are combined at the end.
        AttributeList attrKey=new AttributeList();
        AttributeList attrValue=new AttributeList();
         
        if (!buffer.toString(Charset.forName("ASCII")).startsWith("bplist")){
            Debug.i(TAG,"not correct channel buffer");
            Debug.i(TAG,"content="+buffer.toString(Charset.forName("ASCII")));
            
            return null;
        }
        // Skips the six magic bytes and the two version bytes, so the loop starts at the first
        // object.
        if (buffer.readableBytes() < 8)
            return null;
        buffer.readBytes(8);
    
        while (buffer.readable()){
            format=buffer.readUnsignedByte();
                    
             // Single-byte objects are matched on the whole marker first; every other marker goes
             // to the default branch and is split into nibbles.
             switch  (format){
             case DMAP.NULL:
                 Debug.i(TAG,"null");
                 break;
             case DMAP.FILL:
                 Debug.i(TAG,"file");
                 break;
             case DMAP.BOOL_FALSE:
                 Debug.i(TAG,"bool false");
                 break;
             case DMAP.BOOL_TRUE:
                 Debug.i(TAG,"bool true");
                 break;
             // Date marker 0x33 carries an 8-byte value, which is skipped here.
             case DMAP.DATE:
                 if (buffer.readableBytes() < 8)
                     return null;
                 buffer.readBytes(8);
                 Debug.i(TAG,"date");
                 break;

             default:
                 
                 short lowNibble= (short) (format & 0x0f);
                 // highNibble keeps the high nibble in place, for example 0x55 gives 0x50, so it
                 // matches INT, STRING_ASCII and DICT directly.
                 short  highNibble= (short) (format & 0xf0);
                 switch  (highNibble){
                 case DMAP.DICT:
                     // Each dict marker resets atrNum while i keeps its count; 0xD2 gives atrNum 2
                     // and skips the 4 bytes of entry references.
                     int length = (format & 0xf);
                     if (length==15)
                         break;
                     if (length*2 > buffer.readableBytes())
                         return null;
                     Debug.i(TAG,"dict ,length="+length);                
                     // atrNum sets how many of the strings that follow count as keys (i below
                     // atrNum) before later strings and reals count as values.
                     atrNum=length;
                    
                     buffer.readBytes(length*2);
                     break;

    
                 case DMAP.INT:
         
                     // Only a 4-byte int (low nibble 2) is read, and it does not advance i.
                     length = 1 << (format & 0xf);
                     Debug.i(TAG,"int length="+length);
                     if (length == 4) { //int
                         if (buffer.readableBytes() < 4)
                             return null;
                         readLen=buffer.readUnsignedInt();
                     }
                     Debug.i(TAG,"int length="+length);
                     break;
        
                 case DMAP.REAL:
                     // Reals among the first atrNum objects are skipped without consuming their
                     // bytes; the low nibble is log2 of the byte count, 3 for a double.
                     if (i >= atrNum){
                                       
                         if (buffer.readableBytes() < (1 << lowNibble))
                             return null;
                         // Low nibble 3 reads an 8-byte double and narrows it to float; any other
                         // nibble reads a 4-byte float.
                         Attribute tv = new Attribute("value", lowNibble==3 ? (float) buffer.readDouble() : buffer.readFloat());
                         attrValue.add(tv);
                     }
                     i++;
                     Debug.i(TAG,"real data");
                     break;
                     

                case DMAP.DATA:
                     length = (format & 0xf);
                     // Data marker 0x4F (length 15) consumes nothing further; shorter data is
                     // skipped by its low-nibble count.
                     if (length==15)
                         break;
                     Debug.i(TAG,"data ,length="+length);
                     if (length > buffer.readableBytes())
                         return null;
                     
                     buffer.readBytes(length);
                     break;
        
                 case DMAP.STRING_ASCII:
                     length = (format & 0xf);
                     if (length==15){  //long string
                         if (!buffer.readable())
                             return null;
                         length = buffer.readUnsignedByte();
                         // The long-length prefix must be an int marker; its low nibble gives the
                         // integer's size, 0 for one byte, 1 for two and 2 for four.
                         if((length & DMAP.INT)!=DMAP.INT){
                             Debug.i(TAG,"string length="+length);                
                                 return null;
                         }
        
                         // Marker 0x11 reads a two-byte length, so the bytes 00 20 give a 32-byte
                         // string.
                         long stringLength = readLength(buffer, length & 0xf);
                         if (stringLength < 0)
                             return null;
                         length = (int) stringLength;
                     }
                     if (length > buffer.readableBytes())
                         return null;
                     Debug.i(TAG,"string, length="+length);                
                     mBuffer =  buffer.readBytes(length);
                     
                     if (i >= 0 && i < atrNum){               
                         // Strings are decoded as ASCII; with atrNum 2, the first two strings are
                         // keys and the third onward are values.
                         Attribute tv = new Attribute("key", mBuffer.toString(Charset.forName("ASCII"))) ;
                         attrKey.add(tv);
                     }
                     else if ( i>=atrNum ){
                    
                         Attribute tv = new Attribute("value", mBuffer.toString(Charset.forName("ASCII")));
                         attrValue.add(tv);
                     }
        
                     i++;
                     break;
        
                 case DMAP.STRING_UNICODE:
                 case DMAP.UID:
                 case DMAP.ARRAY:
                 case DMAP.SET:
                     break;
                     
    
                 default:
                     Debug.i(TAG,"unused");          
                     break;
                }
    
             }
             Debug.i(TAG,"format="+format);
             f = (short) ((format & 0xf0)>>4);
             Debug.i(TAG,"f="+f);    
             
             Debug.i(TAG,"i="+i);
             // Before any dict marker atrNum is 0, so 0>=0 ends the loop after the first object
             // unless that object is a dict; with atrNum 2 the loop ends once two keys and two
             // values have been counted.
             if (i>=atrNum*2)
                 break;
        }
            
                     //combine key/value
        int len = 0;
        // Only as many pairs as the shorter list holds are produced; extra keys or values are
        // dropped.
        if (attrKey.size()>=attrValue.size())
            len=attrValue.size();
        else
            len=attrKey.size();
        
        for (i=0;i<len;i++){
            // The value's type string selects the result type; any other type is logged and its
            // pair is skipped.
            if ("real".equalsIgnoreCase(attrValue.getAttribute(i).getType())){
                // The float stored earlier comes back through getValue as text and is parsed
                // again.
                Attribute tv = new Attribute(attrKey.getAttribute(i).getValue(),Float.parseFloat(attrValue.getAttribute(i).getValue()));
                attrRes.add(tv);
            }
            else if ("string".equalsIgnoreCase(attrValue.getAttribute(i).getType())){                
                 Attribute tv = new Attribute(attrKey.getAttribute(i).getValue(),attrValue.getAttribute(i).getValue());
                 attrRes.add(tv);
            }
            else{
                Debug.i(TAG,"type="+attrValue.getAttribute(i).getType());                
            }
        }
        

        
        // Empty when no string or real pairs were found.
        return attrRes;    
    
    }        
}
