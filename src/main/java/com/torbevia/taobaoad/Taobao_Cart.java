package com.torbevia.taobaoad;

import android.content.Context;
import android.widget.ImageView;

/**
 * The floating shop button that Avg adds over the game through the WindowManager.
 */
public class Taobao_Cart extends ImageView {

	public Taobao_Cart(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
