// Stand-in for the Umipay billing service: a payment request. Kept, never charged.
package net.umipay.android;

public class UmiPaymentInfo {
	private int serviceType;
	private int payMoney;
	private String desc;
	private String customInfo;

	public void setServiceType(int serviceType) { this.serviceType = serviceType; }
	public void setPayMoney(int payMoney) { this.payMoney = payMoney; }
	public void setDesc(String desc) { this.desc = desc; }
	public void setCustomInfo(String customInfo) { this.customInfo = customInfo; }
}
