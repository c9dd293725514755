/*
 * Empty public class whose only member is a no-argument constructor that does nothing.
 */
package com.torbevia.tinydungeon2.all;

public class LocalPackage{

	public LocalPackage(){

	}
}
