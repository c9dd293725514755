// Stand-in for the Umipay billing service: told how the payment screen ended.
package net.umipay.android.interfaces;

public interface PayProcessListener {
	void OnPayProcess(int statusCode);
}
