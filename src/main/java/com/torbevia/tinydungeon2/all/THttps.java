/*
 * Placeholder class with an empty constructor and no state.
 */
package com.torbevia.tinydungeon2.all;

public class THttps {

	public THttps() {

	}
}
