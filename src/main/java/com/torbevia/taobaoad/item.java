/*
 * Mutable data holder whose five string fields default to empty and picID to zero.
 */
package com.torbevia.taobaoad;

public class item{

	public String picurl = "";
	public String goodName = "";
	public int picID = 0;
	public String desc = "";
	public String goodURL = "";
	public String HotStr = "";

}
