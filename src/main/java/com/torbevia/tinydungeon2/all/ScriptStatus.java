/*
 * Serializable, cloneable holder of a counter and two names, where each name setter cuts a path
 * down to its base file name.
 */
package com.torbevia.tinydungeon2.all;

import java.io.Serializable;

public class ScriptStatus implements Serializable, Cloneable{
	private static final long serialVersionUID = 1L;
	int counter;
	String name,name2;
	@Override
	public ScriptStatus clone() {
		try{
			// The copy is shallow, so clone and original share the same name String objects.
			return (ScriptStatus)super.clone();}
		catch(CloneNotSupportedException e){
			throw new InternalError(e.toString());
		}
	}
	public int getCounter() {
		return counter;
	}
	public String getName() {
		return name;
	}
	public String getName2() {
		return name2;
	}
	public void setCounter(int counter) {
		this.counter = counter;
	}

	public void setName(String name) {
		try{
			// Keeps the text between the last '/' and the last '.', so "data/s/intro.txt" gives
			// "intro". With no '.', or a '.' before the last '/', substring throws and the whole
			// string is kept. A null argument throws NullPointerException, which is not caught.
			this.name = name.substring(name.lastIndexOf('/')+1,name.lastIndexOf('.'));}
		catch(StringIndexOutOfBoundsException e){
			this.name=name;
		}
	}
	public void setName2(String name) {
		try{
			this.name2 = name.substring(name.lastIndexOf('/')+1,name.lastIndexOf('.'));}
		catch(StringIndexOutOfBoundsException e){
			this.name2=name;
		}
	}
}
