/*
 * String tokens and int codes for three operators, plus operator, pos and size fields on each
 * instance.
 */
package com.torbevia.tinydungeon2.all;

public class Operator{
	static final String STRNEG="neg";
	static final String STRNOT="!";
	static final String STRINV="~";
	static final int NEG=1;
	static final int NOT=2;
	static final int INV=3;
	int operator;
	int pos;
	int size;
}
