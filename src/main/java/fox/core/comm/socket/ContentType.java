/*
 * Maps each content kind to a fixed "category/encoding" tag string. value() gives the tag, and
 * parse() looks the tag up again by exact, case-sensitive match. Any tag that matches none of
 * them, null included, ends in an IllegalArgumentException.
 */
package fox.core.comm.socket;

public enum ContentType {
	
	String_UTF8("text/utf8"),
	
	String_GBK("text/gbk"),
	
	String_GB2312("text/gb2312"),
	
	String_GB18030("text/gb18030"),
	
	String_ISO_8859_1("text/ISO-8859-1"),
	
	JSON_UTF8("json/utf8"),
	
	Binary_Array("binary/array"),
	
	Object("object/obejct"),
	
	Map("object/map");
	
	private final String val;
	
	private ContentType(String val){
		this.val =val;
	}
	
	public String value(){
		return this.val;
	}
	
	/**
	 * Every tag is distinct, so the order of the checks does not change the result.
	 */
	public static ContentType parse(String val){
		if(String_UTF8.val.equals(val)){
			return String_UTF8;
		}else if(String_GBK.val.equals(val)){
			return String_GBK;
		}else if(String_GB2312.val.equals(val)){
			return String_GB2312;
		}else if(String_GB18030.val.equals(val)){
			return String_GB18030;
		}else if(String_ISO_8859_1.val.equals(val)){
			return String_ISO_8859_1;
		}else if(Binary_Array.val.equals(val)){
			return Binary_Array;
		}else if(JSON_UTF8.val.equals(val)){
			return JSON_UTF8;
		}else if(Object.val.equals(val)){
			return Object;
		}else if(Map.val.equals(val)){
			return Map;
		}else{
			throw new IllegalArgumentException("unknow contentType["+val+"]");
		}
	}

}
