// Stand-in for the Umipay billing service: receives paid orders. The stand-in never delivers any.
package net.umipay.android.interfaces;

import java.util.List;

public interface OrderReceiverListener {
	List onReceiveOrders(List list);
}
