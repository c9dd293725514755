package com.torbevia.taobaoad;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbevia.tinydungeon2.all.R;

/**
 * One list row for an item: its picture, name, description and the hot mark.
 */
public class Taobao_Item extends LinearLayout {
	private ImageView pic;
	private TextView name;
	private TextView desc;
	private TextView hot;

	public Taobao_Item(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.taobaoad_item, this, true);
		pic = (ImageView) findViewById(R.id.item_pic);
		name = (TextView) findViewById(R.id.item_name);
		desc = (TextView) findViewById(R.id.item_desc);
		hot = (TextView) findViewById(R.id.item_hot);
	}

	public void init(item one) {
		// picID 0 names no drawable, so the row then shows no picture.
		if (one.picID != 0) {
			pic.setImageResource(one.picID);
		}
		name.setText(one.goodName);
		desc.setText(one.desc);
		hot.setText(one.HotStr);
	}

	public void clear() {
		pic.setImageDrawable(null);
		name.setText("");
		desc.setText("");
		hot.setText("");
	}
}
