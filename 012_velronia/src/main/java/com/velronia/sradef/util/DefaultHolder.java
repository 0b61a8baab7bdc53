/*
 * Lazily created singleton holding no state beyond its single instance.
 */
package com.velronia.sradef.util;

final public class DefaultHolder{

	private static DefaultHolder instance = null;

	private DefaultHolder(){}
	
	public static DefaultHolder getInstance(){
		if(instance == null)
			instance = new DefaultHolder();
		return instance;
	}
}
