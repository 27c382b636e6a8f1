/*
 * Holds one parameter name and its value from a parsed address. The constructor sets both through
 * the setters, both fields stay mutable afterwards, and null is accepted for either.
 */
package com.quatalor.core.model;

public class FillrAddressParseComponent {

	private String mParam = null;
	private String mValue = null;
	
	public String getParam() { return mParam; }
	public String getValue()  { return mValue; }
	
	public FillrAddressParseComponent(String param, String value) {
		
		setParam(param);
		setValue(value);
		
	}
	
	public void setParam(String param) { mParam = param; }
	public void setValue(String value) { mValue = value; }
}
