// Stand-in for the Umipay billing service: a paid order. The stand-in never creates one,
// and its status is never "paid".
package net.umipay.android;

public class UmipayOrderInfo {
	public int getStatus() { return 0; }
	public String getOid() { return ""; }
	public int getAmount() { return 0; }
}
