package com.torbevia.taobaoad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbevia.tinydungeon2.all.R;

/**
 * One list row with two goods side by side, filled from an item2. Type 0 pictures are drawable
 * ids written as decimal strings; type 1 pictures are image URLs, loaded on a worker thread.
 */
public class Taobao_Item2 extends LinearLayout {
	private Good[] goods = new Good[2];
	private Handler handler = new Handler();
	/** Counts init calls, so a picture that arrives after the row was recycled is dropped. */
	private int generation = 0;

	public Taobao_Item2(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.taobaoad_item2, this, true);
		goods[0] = new Good(R.id.good1, R.id.good1_pic, R.id.good1_name, R.id.good1_newprice, R.id.good1_oldprice);
		goods[1] = new Good(R.id.good2, R.id.good2_pic, R.id.good2_name, R.id.good2_newprice, R.id.good2_oldprice);
	}

	public void init(item2 one) {
		++generation;
		goods[0].set(one.type, one.openmode, one.item1_picbase64, one.item1_Name, one.item1_newPrice, one.item1_oldPrice, one.item1_goodURL);
		goods[1].set(one.type, one.openmode, one.item2_picbase64, one.item2_Name, one.item2_newPrice, one.item2_oldPrice, one.item2_goodURL);
	}

	public void clear() {
		++generation;
		for (Good good : goods) {
			good.set(0, 0, "", "", "", "", "");
		}
	}

	class Good implements View.OnClickListener {
		private ImageView pic;
		private TextView name, newPrice, oldPrice;
		private String url = "";
		private int openmode;

		Good(int layoutId, int picId, int nameId, int newPriceId, int oldPriceId) {
			pic = (ImageView) findViewById(picId);
			name = (TextView) findViewById(nameId);
			newPrice = (TextView) findViewById(newPriceId);
			oldPrice = (TextView) findViewById(oldPriceId);
			findViewById(layoutId).setOnClickListener(this);
		}

		void set(int type, int openmode, final String picture, String goodName, String newP, String oldP, String goodURL) {
			this.openmode = openmode;
			url = goodURL;
			name.setText(goodName);
			newPrice.setText(newP);
			oldPrice.setText(oldP);
			pic.setImageDrawable(null);
			if (type == 0 && Utils.isFloatString(picture)) {
				pic.setImageResource(Integer.parseInt(picture));
			} else if (type == 1 && !picture.equals("")) {
				final int mine = generation;
				new Thread(new Runnable() {
					public void run() {
						final Bitmap bitmap = Utils.getURLimage(picture);
						handler.post(new Runnable() {
							public void run() {
								if (mine == generation && bitmap != null) {
									pic.setImageBitmap(bitmap);
								}
							}
						});
					}
				}).start();
			}
		}

		public void onClick(View v) {
			if (url.equals("")) {
				return;
			}
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Openmode 0 pins the stock browser, as the list pages do; others, and devices without
			// it, let the system pick.
			if (openmode == 0) {
				it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			}
			try {
				getContext().startActivity(it);
			} catch (ActivityNotFoundException e) {
				it.setComponent(null);
				getContext().startActivity(it);
			}
		}
	}
}
