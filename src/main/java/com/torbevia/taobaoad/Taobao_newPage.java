/*
 * Lists goods two per row: each item2 carries a first and a second product (item1_ and item2_
 * fields) that a Taobao_Item2 row draws side by side. The layout, adapter wiring and shared-list
 * design match the single-item fragment, but the data is one hard-coded pair and taps do nothing.
 * GetNewList runs during onCreateView and is the only place the list is filled here.
 */
package com.torbevia.taobaoad;

import android.content.Context;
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

public class Taobao_newPage extends Fragment {
	Taobao_adapter adapter = new Taobao_adapter(this);
	private Context mcontext;
	/**
	 * Each element is one screen row holding two products, so getCount is the number of pairs, not
	 * of goods.
	 */
	private List<item2>list = new ArrayList<item2>();
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mcontext = container.getContext();
		
	    View contextView = inflater.inflate(R.layout.taobaoad_miaomi,
	    		container, false);
	    ListView listview = (ListView) contextView
	    	    .findViewById(R.id.novel_home_listview);
	    adapter = new Taobao_adapter(this);
	    listview.setAdapter(adapter);
	    GetNewList();
		   // The listener is attached but empty, so tapping a row has no effect.
		   listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        	 
		        }
			});  
	    return contextView;
	}
	
	private void GetNewList(){
		// Cleared first so a second onCreateView does not add the pair twice.
		list.clear();
		
		item2 one1 = new item2();
		one1.type = 1;
		one1.item1_Name = "(贝露,兀露露,诺特,红)\n人物水晶卡公交卡贴卡片保护膜C1";
		// The picbase64 fields hold image URLs in this entry.
		one1.item1_picbase64 = "http://img.taobao.com/bao/uploaded/i2/T1Dz81FqteXXXXXXXX_!!0-item_pic.jpg_sum.jpg";
		one1.item1_newPrice = "10.00";
		one1.item1_oldPrice = "20.00";
		one1.item1_goodURL = "http://a.m.taobao.com/i38659953715.htm";
		
		one1.item2_Name = "(阿弥亚,枫,米娅,欧佩拉)\n人物水晶卡公交卡贴卡片保护膜C2";
		one1.item2_picbase64 = "http://img.taobao.com/bao/uploaded/i2/T1Dz81FqteXXXXXXXX_!!0-item_pic.jpg_sum.jpg";
		one1.item2_newPrice = "15.00";
		one1.item2_oldPrice = "24.00";
		one1.item2_goodURL = "http://a.m.taobao.com/i38662525727.htm";

		// A pair is added only when its second name is non-empty, which keeps half-filled pairs
		// out; with the values above, the list ends with one row.
		if(!one1.item2_Name.equals("")){
			list.add(one1);			
		}
	}

	
	public class Taobao_adapter extends BaseAdapter {
		
		public Taobao_adapter(Taobao_newPage taobao_newPage){
		}
		
		public List GetList(){
			return list;
		}
		/**
		 * Appends and notifies for a non-null list; null clears the list without a redraw.
		 */
		public void Refresh(List<item2> newlist){
			if(newlist != null)
			{
				list.addAll(newlist);
				notifyDataSetChanged();
			}else{
				list.clear();
			}
			
		}
		public void Clear(){
			list.clear();
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null rather than an exception.
			Object myItem = null;
			if (position >= 0
					&& position < getCount()) {
				myItem = list.get(position);
			}
			return myItem;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Taobao_Item2 taobaoItem2;	
		    if (convertView == null) {
		    	taobaoItem2 = new Taobao_Item2(parent.getContext());
		    	convertView = taobaoItem2;
		    }else{
		    	// The cast relies on every recycled view being a Taobao_Item2 made below; clear()
		    	// resets it before init.
		    	taobaoItem2 = (Taobao_Item2) convertView;
		    	taobaoItem2.clear();
		    }

		    taobaoItem2.init(list.get(position));
		    return convertView;
		  }
	}
}
