/*
 * Holds a mutable pair of integer coordinates, such as the touch points TSelect hit-tests.
 */
package com.torbevia.tinydungeon2.all;

//x,y座標クラス--------------------------------------------------
public class TPoint{
	//座標
	public int x;
	public int y;
	
	public TPoint(int x, int y){
		this.x = x;
		this.y = y;
	}
}
