/*
 * Shows a fixed, built-in catalog of goods in a list and opens a tapped row's link in a browser.
 * onCreateView inflates the layout, attaches the inner adapter, fills the shared list through
 * GetNewList, then sets the click handler. The fragment and its adapter read and write the same
 * list field, so a row's position in the ListView is also its index in that list. No data is
 * fetched; every entry is set in code.
 */
package com.torbevia.taobaoad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torbevia.tinydungeon2.all.R;

import java.util.ArrayList;
import java.util.List;

public class Taobao_miaomiGoods extends Fragment {
	/**
	 * The field initializer makes an adapter that onCreateView replaces; the constructor ignores
	 * its argument, so both instances behave the same.
	 */
	Taobao_adapter adapter = new Taobao_adapter(this);
	private Context mcontext;
	/**
	 * Shared by the fragment, the click handler and the adapter; its index order is the on-screen
	 * row order.
	 */
	private List<item>list = new ArrayList<item>();
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Kept so the click handler can start activities after this method returns.
		mcontext = container.getContext();
		
	    View contextView = inflater.inflate(R.layout.taobaoad_miaomi,
	    		container, false);
	    ListView listview = (ListView) contextView
	    	    .findViewById(R.id.novel_home_listview);
	    adapter = new Taobao_adapter(this);
	    listview.setAdapter(adapter);
	    // Filled after the adapter is attached, without a notifyDataSetChanged call; the adapter
	    // reads the list directly whenever the ListView asks for rows.
	    GetNewList();
		   listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        	// The click position indexes the same list the adapter draws from, so the
		        	// tapped row and the entry match.
		        	item one = list.get(position);
		        	// Rows with an empty URL ignore taps.
		        	if(!one.goodURL.equals("")){
		        		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(one.goodURL));	 
	            		// Pins the intent to the stock browser activity. On devices without it,
	            		// the system picks the browser.
	            		it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");  
	            		try {
	            			mcontext.startActivity(it);
	            		} catch (ActivityNotFoundException e) {
	            			// Clearing the component turns the pinned intent into an implicit
	            			// ACTION_VIEW intent that the system resolves; a failure of this
	            			// second start is not caught here.
	            			it.setComponent(null);
	            			mcontext.startActivity(it);
	            		}
		        	}
		        }
			});  
	    return contextView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	private void GetNewList(){
		// Cleared first so a repeated call replaces the eight entries instead of appending a
		// second copy.
		list.clear();
		
		item one1 = new item();
		one1.goodName = "(贝露,兀露露,诺特,红)\n人物水晶卡公交卡贴卡片保护膜C1";
		one1.picID = R.drawable.taobaoc1;
		one1.desc = "商品描述";
		one1.goodURL = "http://shop.example/";
		list.add(one1);
		
		item one2 = new item();
		one2.goodName = "(阿弥亚,枫,米娅,欧佩拉)\n人物水晶卡公交卡贴卡片保护膜C2";
		one2.picID = R.drawable.taobaoc2;
		one2.desc = "商品描述";
		one2.goodURL = "http://shop.example/";
		list.add(one2);	
		
		item one3 = new item();
		one3.goodName = "兀露露人物形象卡片U盘";
		one3.picID = R.drawable.taobao_u1;
		one3.desc = "商品描述";
		one3.goodURL = "http://a.m.taobao.com/i38098839106.htm?ttid=206200@taobao_android_3.9.5";
		list.add(one3);		
		
		item one4 = new item();
		one4.goodName = "贝露 Q版人物形象钥匙链";
		one4.picID = R.drawable.taobao_k1_02;
		one4.desc = "商品描述";
		one4.goodURL = "http://a.m.taobao.com/i38659953715.htm";
		// Only entries four to seven set HotStr; the others keep whatever default the item class
		// gives it.
		one4.HotStr = "热销";
		list.add(one4);		

		item one5 = new item();
		one5.goodName = "兀露露 Q版人物形象钥匙链";
		one5.picID = R.drawable.taobao_k2_02;
		one5.desc = "商品描述";
		one5.goodURL = "http://a.m.taobao.com/i38662525727.htm";
		one5.HotStr = "热销";
		list.add(one5);	
		
		item one6 = new item();
		one6.goodName = "诺特 Q版人物形象钥匙链";
		one6.picID = R.drawable.taobao_k3_02;
		one6.desc = "商品描述";
		one6.goodURL = "http://a.m.taobao.com/i38662709395.htm";
		one6.HotStr = "热销";
		list.add(one6);	

		item one7 = new item();
		one7.goodName = "红 Q版人物形象钥匙链";
		one7.picID = R.drawable.taobao_k4_02;
		one7.desc = "商品描述";
		one7.goodURL = "http://a.m.taobao.com/i38662809209.htm";
		one7.HotStr = "热销";
		list.add(one7);	
		
		item one8 = new item();
		one8.goodName = "示例团队游戏系列\n纪念卡贴";
		one8.picID = R.drawable.taobao_c3;
		one8.desc = "商品描述";
		one8.goodURL = "http://a.m.taobao.com/i38645082527.htm";
		list.add(one8);		
	}

	
	/**
	 * Adapter over the outer fragment's list; it keeps no state of its own, so every change to
	 * that list shows up on the next redraw.
	 */
	public class Taobao_adapter extends BaseAdapter {
		
		public Taobao_adapter(Taobao_miaomiGoods goods){
		}
		
		public List GetList(){
			return list;
		}
		/**
		 * A non-null list is appended, not swapped in, and the view is notified; a null argument
		 * empties the list without notifying.
		 */
		public void Refresh(List<item> newlist){
			if(newlist != null)
			{
				list.addAll(newlist);
				notifyDataSetChanged();
			}else{
				list.clear();
			}
			
		}
		/**
		 * Empties the list without notifying the ListView, so the caller must trigger a redraw.
		 */
		public void Clear(){
			list.clear();
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for positions outside 0 to getCount()-1 instead of throwing.
			Object myItem = null;
			if (position >= 0
					&& position < getCount()) {
				myItem = list.get(position);
			}
			return myItem;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Taobao_Item taobaoItem;	
		    if (convertView == null) {
		    	taobaoItem = new Taobao_Item(parent.getContext());
		    	convertView = taobaoItem;
		    }else{
		    	// Recycled rows are cast back, which relies on every row view having come from
		    	// this method; clear() wipes the previous entry before init fills the new one.
		    	taobaoItem = (Taobao_Item) convertView;
		    	taobaoItem.clear();
		    }

		    taobaoItem.init(list.get(position));
		    return convertView;
		  }
	}
}
