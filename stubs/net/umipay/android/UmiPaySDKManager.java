// Stand-in for the Umipay billing service. Here billing always answers unpaid: the pay screen
// is a notice that payment is not available, and no order is ever delivered.
package net.umipay.android;

import android.app.AlertDialog;
import android.content.Context;

import net.umipay.android.interfaces.InitCallbackListener;
import net.umipay.android.interfaces.OrderReceiverListener;
import net.umipay.android.interfaces.PayProcessListener;

public class UmiPaySDKManager {
	public static final int INIT_OK = 0;
	// Given to the PayProcessListener: the pay screen closed without payment.
	public static final int PAY_CLOSED = -1;

	private static PayProcessListener payProcessListener;

	public static void initSDK(Context context, GameParamInfo info, InitCallbackListener initListener, OrderReceiverListener orderListener) {
		if (initListener != null)
			initListener.onInitCallback(INIT_OK, "no payment service");
	}

	public static void setPayProcessListener(PayProcessListener listener) {
		payProcessListener = listener;
	}

	public static void showPayView(Context context, UmiPaymentInfo info) {
		new AlertDialog.Builder(context)
			.setMessage("此版本不支持支付。")
			.setPositiveButton("确定", null)
			.show();
		if (payProcessListener != null)
			payProcessListener.OnPayProcess(PAY_CLOSED);
	}
}
