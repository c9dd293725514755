/*
 * Binary tree node holding an expression string and left and right child nodes.
 */
package com.torbevia.tinydungeon2.all;

public class Node{
	String expression;
	Node left,right;
}
