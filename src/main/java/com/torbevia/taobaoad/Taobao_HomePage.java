/*
 * Shows the shop screen. onCreate inflates the layout and reads the ServerURL setting from the
 * xml_setting resource. It then gives the ViewPager a five-page adapter, and the TabPageIndicator
 * mirrors that adapter as tabs. readSetting has to run before any page is built, because the
 * fourth page reads ServerURL at the moment it is created. The back image finishes the activity.
 */
package com.torbevia.taobaoad;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbevia.tinydungeon2.all.R;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The shop page: one tab for each of the shop's fragments.
 */
public class Taobao_HomePage extends FragmentActivity {

	/**
	 * These titles fix the page count, because getCount returns this array's length. getItem maps
	 * positions 0 to 3 to their own fragments, and every other position goes to default, which
	 * returns a Taobao_youmi.
	 */
	private static final String[] CONTENT = new String[] { "周边推荐", "周边商品", "新品", "游戏", "其他" };
	/** The goods page that the game tab reads, under the ServerURL setting. */
	public static final String GoodsPage = "goods.html";
	/**
	 * Stays empty when the setting is absent or parsing fails, and the game tab is then given
	 * "goods.html" alone.
	 */
	private String ServerURL = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taobaoad_home);
		readSetting();

		TextView textView = (TextView) findViewById(R.id.title_online_cat);
		textView.setText("周边商城");

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new TabPageIndicatorAdapter(getSupportFragmentManager()));

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		// The indicator builds its tabs from the adapter's page titles, so the adapter must be set
		// on the pager first.
		indicator.setViewPager(pager);

		ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Taobao_HomePage.this.finish();
			}
		});
	}

	/**
	 * Walks every parse event to the end of the document. If several ServerURL tags exist, the
	 * last one's text wins. On an IO or parse error the loop stops, and ServerURL keeps whatever
	 * was read before the error.
	 */
	private void readSetting() {
		XmlResourceParser _Xml = getResources().getXml(R.xml.xml_setting);
		try {
			while (_Xml.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (_Xml.getEventType() == XmlPullParser.START_TAG && _Xml.getName().equals("ServerURL")) {
					// nextText leaves the parser on the matching end tag, so the next() below
					// steps past that end tag rather than the start tag.
					ServerURL = _Xml.nextText();
				}
				_Xml.next();
			}
		} catch (IOException | XmlPullParserException e) {
		}
	}

	/**
	 * FragmentPagerAdapter keeps each fragment it has created in the FragmentManager, under a tag
	 * made from the pager id and the position. getItem therefore runs only the first time a
	 * position is needed.
	 */
	class TabPageIndicatorAdapter extends FragmentPagerAdapter {

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new Taobao_newPage_miaomi();
			case 1:
				return new Taobao_miaomiGoods();
			case 2:
				return new Taobao_newPage();
			case 3:
				Taobao_newPage_game game = new Taobao_newPage_game();
				// The setting is joined directly to GoodsPage with nothing added between them, so
				// any separating slash has to end ServerURL itself.
				game.Refresh(ServerURL + GoodsPage);
				return game;
			default:
				return new Taobao_youmi();
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position % CONTENT.length];
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}
}
