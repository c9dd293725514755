/*
 * Activity with three tabbed pages for getting the game's data package, which also starts the
 * Umipay payment SDK. onCreate initializes the SDK with the two listener fields, then gives a
 * ViewPager a fragment adapter and links a TabPageIndicator to that pager. When the SDK delivers
 * orders, each one with status 1 is reported through a new commitmsg and returned as done. The
 * back image closes the activity.
 */
package com.torbevia.download;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbevia.tinydungeon2.all.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import net.umipay.android.GameParamInfo;
import net.umipay.android.UmiPaySDKManager;
import net.umipay.android.UmipayOrderInfo;
import net.umipay.android.interfaces.InitCallbackListener;
import net.umipay.android.interfaces.OrderReceiverListener;

public class download_homePage extends FragmentActivity {

	private Context mcontext;

	/**
	 * Tab titles. Their count is what getCount returns, so the pager asks only for positions 0 to
	 * 2.
	 */
	private static final String[] CONTENT = new String[] { "应用市场获取","百度贴吧获取","网络下载"};

	final InitCallbackListener initCallbackListener = new InitCallbackListener()
	{
		@Override
		public void onInitCallback(int code, String msg)
		{

		}
	};

	/**
	 * Reports each paid order and returns only those. Orders with any other status, or whose
	 * handling throws, are left out of the returned list.
	 */
	final OrderReceiverListener orderReceiverListener = new OrderReceiverListener()
	{
		@Override
		public List onReceiveOrders(List list)
		{
			// The raw list is treated as holding UmipayOrderInfo items through an unchecked
			// assignment.
			List<UmipayOrderInfo> newOrderList = list;
			List<UmipayOrderInfo> doneOrderList = new ArrayList<UmipayOrderInfo>();
			for(UmipayOrderInfo uoi : newOrderList)
			{
				try {
					// status 1: payment succeeded
					if(uoi.getStatus() == 1) {
						Log.v("download_homePage.java","支付成功回调");
		            	commitmsg commit = new commitmsg();
		            	// mcontext is assigned in onCreate before initSDK, so it is set by the
		            	// time the SDK can call this listener. Init fills UserID before WriteOrder
		            	// starts its thread.
		            	commit.Init(mcontext);
		            	commit.WriteOrder(uoi.getOid(), String.valueOf(uoi.getAmount()));
						// Added only after WriteOrder has returned. If any call above throws, the
						// order is skipped and the loop goes on to the next.
						doneOrderList.add(uoi);
					}
				}catch(Exception e){
	            }
	        }
			return doneOrderList;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taobaoad_home);
	
		TextView textView = (TextView)findViewById(R.id.title_online_cat);
		textView.setText("获取数据包方式");
		mcontext = this;
		GameParamInfo gameParamInfo = new GameParamInfo();

		gameParamInfo.setAppId("YOUR_APP_ID");
		gameParamInfo.setAppSecret("YOUR_APP_SECRET");
		gameParamInfo.setSDKCallBack(true);
		// Both listeners are fields built when the activity is constructed, so they already exist
		// when they are handed over here.
		UmiPaySDKManager.initSDK(this,gameParamInfo,initCallbackListener,orderReceiverListener);
		gameParamInfo.getCpId();

		

		
		adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		
		final ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
            	download_homePage.this.finish();
        	}
        }); 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private FragmentPagerAdapter adapter;

	class TabPageIndicatorAdapter extends FragmentPagerAdapter {

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Builds a new fragment for each requested position. With getCount at 3 only positions 0
		 * to 2 occur, and any other index falls back to appmarketPage.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
			case 0:
				fragment = new appmarketPage();
				break;
			case 1:
				fragment = new baiduPage();
				break;
			case 2:
				fragment = new payPage();
				break;
			case 3:
				fragment = new appmarketPage();
				break;
			default:
				fragment = new appmarketPage();
				break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside CONTENT; for example, position 4 gives 4 % 3 = 1.
			return CONTENT[position % CONTENT.length].toUpperCase();
		}

		@Override
		public int getCount() {
			return CONTENT.length;
		}
	}
}
