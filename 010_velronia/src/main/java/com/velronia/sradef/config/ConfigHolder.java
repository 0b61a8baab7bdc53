package com.velronia.sradef.config;

/**
 * One named configuration value stored as a string, with a type code that tells how to check it.
 */
public class ConfigHolder {

	// Parameter types
	public static final short CT_STRING = 1;	// Default
	public static final short CT_LONG = 2;
	public static final short CT_DOUBLE = 3;
	public static final short CT_BOOLEAN = 4;

	private String name;
	private short type;
	private String value;

	/**
	 * @param key The name to set.
	 */
	public void setName(String key) {
		this.name = key;
	}

	/**
	 * @param type The type to set.
	 */
	public void setType(short type) {
		this.type = type;
	}

	/**
	 * @param value The value to set.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the type.
	 */
	public short getType() {
		return type;
	}

	/**
	 * @return Returns the value.
	 */
	public String getValue() {
		return value;
	}


}
