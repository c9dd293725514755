/*
 * Shows a fixed catalog of products in a ListView, two products per row. onCreateView inflates the
 * layout, attaches a fresh Taobao_adapter and posts a myThread loader to myHandler. The loader
 * clears the shared list, adds four item2 rows and sends one message per row, and each message
 * makes handleMessage call notifyDataSetChanged on the adapter. The adapter and the loader read
 * and write the same list field, both on the thread whose Looper owns myHandler, and neither
 * synchronizes on it.
 */
package com.torbevia.taobaoad;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torbevia.tinydungeon2.all.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Taobao_newPage_miaomi extends Fragment {

	private Context mcontext;

	/**
	 * Row adapter over the outer fragment's list field; the constructor argument is not stored, so
	 * the adapter always reads whatever list the fragment holds at call time.
	 */
	public class  Taobao_adapter extends BaseAdapter
	{
		public Taobao_adapter(Taobao_newPage_miaomi taobao_newPage)
		{
		}
		
		/**
		 * Hands back the live list itself, so changes made through it show only after the next
		 * notifyDataSetChanged.
		 */
		public List GetList()
		{
			return list;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions outside 0..size-1 yield null instead of throwing; with three rows,
			// getItem(3) and getItem(-1) both return null.
			Object tmp=null;
			
			if(position>=0&&position<getCount())
			{
				tmp=list.get(position);
			}
			return tmp;
		}

		@Override
		public long getItemId(int position) {
			
			// Every position reports id 0, so the id passed to item click listeners does not tell
			// rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			Taobao_Item2 one;
			// A new Taobao_Item2 is built only when the ListView has no view to recycle; a
			// recycled one is cast back and cleared before being rebound, so any recycled view
			// must be one this adapter created.
			if(convertView==null)
			{
				one=new Taobao_Item2(parent.getContext());
				convertView = one;
			}
			else
			{
				one=(Taobao_Item2)convertView;
				one.clear();
			}
			// A position past the end of the list leaves the row cleared or freshly built, without
			// data.
			if(list.size()>position)
			{
				one.init(list.get(position));
			}
			return convertView;
		}

		
	}
	
	/**
	 * onCreateView replaces this instance, so myHandler always notifies the adapter that the
	 * current ListView holds.
	 */
	Taobao_adapter adapter = new Taobao_adapter(this);
	/**
	 * Shared rows; each item2 describes two products shown side by side.
	 */
	private List<item2> list = new ArrayList<item2>();
	
	public void Refresh()
	{

	}
	
	/**
	 * Appends without notifying the adapter; the row appears only after the next
	 * notifyDataSetChanged, for example when a loader message arrives.
	 */
	public void AddItem2(item2 one1)
	{
		list.add(one1);
	}


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// container must be non-null here, since its context is read.
		mcontext = container.getContext();
		View contextView = inflater.inflate(R.layout.taobaoad_miaomi, container, false);
		
		ListView listview = (ListView) contextView.findViewById(R.id.novel_home_listview);
		adapter = new Taobao_adapter(this);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {

			}
		});	
        // The loader runs each time the view is created, on the UI thread, where the list is laid
        // out; it clears the list first, so repeated runs do not duplicate rows.
        myHandler.post(new myThread());
		return contextView;
	}
	
	/**
	 * Bound to the Looper of the thread that builds the fragment, so the loader and its messages
	 * are handled there.
	 */
	Handler myHandler = new Handler() {  
        public void handleMessage(Message msg) {   
        	// Any message, whatever its what value, triggers a refresh.
        	adapter.notifyDataSetChanged();
        	switch (msg.what) {  
        	}
        	super.handleMessage(msg);  
        }  
	};  


	// Fills the list with the built-in products, refreshing the list after each row.
	class myThread implements Runnable
	{

		@Override
		public void run() {
			AddLocalItems();
		}
		/**
		 * Each message is queued on myHandler's Looper; since run itself executes on that same
		 * Looper, the queued refreshes are handled only after AddLocalItems returns, not between
		 * rows.
		 */
		private void send()
		{
			Message message = new Message();  
        	message.what = 0; 
        	myHandler.sendMessage(message); 
		}
		public void AddLocalItems()
		{
			// The pattern uses hh, a 12-hour clock; the start and end log lines bracket the whole
			// load.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd   hh:mm:ss");
			String date = sDateFormat.format(new Date());
			Log.v("LoadPIC:miaomi","开始时间"+date);
			list.clear();
			
			// Every row uses openmode 0 and type 0 and leaves the old prices empty; the picbase64
			// fields hold a drawable resource id written as a decimal string, not image data.
			item2 one1 = new item2();
			one1.openmode = 0;
			one1.type = 0;
			one1.item1_Name = "人物水晶卡贴(第一套)";
			one1.item1_picbase64 = String.valueOf(R.drawable.taobaoc1);
			one1.item1_newPrice = "19.80";
			one1.item1_oldPrice = "";
			// The goodURL fields are stored as complete, already percent-encoded link strings.
			one1.item1_goodURL =  "http://redirect.simba.taobao.com/rd?spm=0.0.0.0.fM3iqm&w=aitaobao_eauctiondetail&c=un&pvid=200_172.24.147.37_382_1398840343297&posid=100010_300100&p=YOUR_TAOBAO_PID&&f=http%3A%2F%2Fs.click.taobao.com%2Ft%3Fe%3Dm%253D2%2526s%253DF4UU9CFchVYcQipKwQzePOeEDrYVVa64REOHN%252B0iJT1RAdhuF14FMXo1n5bu6Nrht4hWD5k2kjOduv%252Fg%252FBuCUpOHq69NfeIZh2JCs6mHh7QVyEiyV3%252Fs7Gwmzs21vyeVtQBIyOmtQE0nMwP%252B7TNCU6Jn5AyUbPoV%23app_pvid%3D200_172.24.147.37_382_1398840343297&k=7ca9e08409870ccd&b=danpin_zhuxinxi_up2";
			
			one1.item2_Name = "人物水晶卡贴(第二套)";
			one1.item2_picbase64 = String.valueOf(R.drawable.taobaoc2);
			one1.item2_newPrice = "19.80";
			one1.item2_oldPrice = "";
			one1.item2_goodURL = "http://redirect.simba.taobao.com/rd?spm=0.0.0.0.bDtRQ2&w=aitaobao_eauctiondetail&c=un&pvid=200_172.24.147.35_445_1398840722854&posid=100010_300100&p=YOUR_TAOBAO_PID&&f=http%3A%2F%2Fs.click.taobao.com%2Ft%3Fe%3Dm%253D2%2526s%253DINVXWYt1TrkcQipKwQzePOeEDrYVVa64REOHN%252B0iJT1RAdhuF14FMTbgdRgaLI6v8sviUM61dt2duv%252Fg%252FBuCUpOHq69NfeIZh2JCs6mHh7QVyEiyV3%252Fs7Gwmzs21vyeVLooBoG%252B3W1VTUU16zXQNRKJn5AyUbPoV%23app_pvid%3D200_172.24.147.35_445_1398840722854&k=7ca9e08409870ccd&b=danpin_zhuxinxi_up2";
			
			// Adding before send means each refresh sees a list that already holds the new row.
			list.add(one1);
			send();
			
			item2 one2 = new item2();
			one2.openmode = 0;
			one2.type = 0;
			one2.item1_Name = "贝露 Q版人物形象钥匙链卡贴套装";
			one2.item1_picbase64 = String.valueOf(R.drawable.taobao_k1_02);
			one2.item1_newPrice = "19.80";
			one2.item1_oldPrice = "";
			one2.item1_goodURL = "http://redirect.simba.taobao.com/rd?spm=0.0.0.0.VMKmyu&w=aitaobao_eauctiondetail&c=un&pvid=200_172.24.147.37_410_1398841099091&posid=100010_300100&p=YOUR_TAOBAO_PID&&f=http%3A%2F%2Fs.click.taobao.com%2Ft%3Fe%3Dm%253D2%2526s%253DlF8UWa7YG%252BEcQipKwQzePOeEDrYVVa64REOHN%252B0iJT1RAdhuF14FMeDi1G3e9RhB79%252FTFaMDK6Sduv%252Fg%252FBuCUpOHq69NfeIZh2JCs6mHh7QVyEiyV3%252Fs7Gwmzs21vyeVp256Qr0OguVJTYUR0iEhmaJn5AyUbPoV%23app_pvid%3D200_172.24.147.37_410_1398841099091&k=7ca9e08409870ccd&b=danpin_zhuxinxi_up2";
			
			one2.item2_Name = "兀露露 Q版人物形象钥匙链卡贴套装";
			one2.item2_picbase64 = String.valueOf(R.drawable.taobao_k2_02);
			one2.item2_newPrice = "19.80";
			one2.item2_oldPrice = "";
			one2.item2_goodURL ="http://redirect.simba.taobao.com/rd?w=aitaobao_eauctiondetail&c=un&pvid=200_10.237.17.60_7172_1398841379814&posid=100010_300100&p=YOUR_TAOBAO_PID&&f=http%3A%2F%2Fs.click.taobao.com%2Ft%3Fe%3Dm%253D2%2526s%253D2DD%252BYtW9OSEcQipKwQzePOeEDrYVVa64REOHN%252B0iJT1RAdhuF14FMSydKpNmED1Q79%252FTFaMDK6Sduv%252Fg%252FBuCUpOHq69NfeIZh2JCs6mHh7QVyEiyV3%252Fs7Gwmzs21vyeVhRVjIBhDc0Ay1tCb%252BWa%252FPqJn5AyUbPoV%23app_pvid%3D200_10.237.17.60_7172_1398841379814&k=7ca9e08409870ccd&b=danpin_zhuxinxi_up2";
			
			list.add(one2);
			send();
			
			item2 one3 = new item2();
			one3.openmode = 0;
			one3.type = 0;
			one3.item1_Name = "诺特 Q版人物形象钥匙链卡贴套装";
			one3.item1_picbase64 = String.valueOf(R.drawable.taobao_k3_02);
			one3.item1_newPrice = "19.80";
			one3.item1_oldPrice = "";
			one3.item1_goodURL ="http://redirect.simba.taobao.com/rd?w=aitaobao_eauctiondetail&c=un&pvid=200_10.246.41.105_180_1398842430381&posid=100010_300100&p=YOUR_TAOBAO_PID&&f=http%3A%2F%2Fs.click.taobao.com%2Ft%3Fe%3Dm%253D2%2526s%253DcHoAdDJ1jhQcQipKwQzePOeEDrYVVa64REOHN%252B0iJT1RAdhuF14FMVwukoag2iwjJ1gyddu7kN%252Bduv%252Fg%252FBuCUpOHq69NfeIZh2JCs6mHh7QVyEiyV3%252Fs7Gwmzs21vyeVfWQdms7ZzREAeITI8rSPiqJn5AyUbPoV%23app_pvid%3D200_10.246.41.105_180_1398842430381&k=7ca9e08409870ccd&b=danpin_zhuxinxi_up2";
			
			one3.item2_Name = "红 Q版人物形象钥匙链卡贴套装";
			one3.item2_picbase64 = String.valueOf(R.drawable.taobao_k4_02);
			one3.item2_newPrice = "19.80";
			one3.item2_oldPrice = "";
			one3.item2_goodURL ="http://redirect.simba.taobao.com/rd?spm=0.0.0.0.prtqu8&w=aitaobao_eauctiondetail&c=un&pvid=200_172.24.147.4_168_1398842850895&posid=100010_300100&p=YOUR_TAOBAO_PID&&f=http%3A%2F%2Fs.click.taobao.com%2Ft%3Fe%3Dm%253D2%2526s%253DJo6UzsM7XzIcQipKwQzePOeEDrYVVa64REOHN%252B0iJT1RAdhuF14FMWVhDgef%252B%252FAsJ1gyddu7kN%252Bduv%252Fg%252FBuCUpOHq69NfeIZh2JCs6mHh7QVyEiyV3%252Fs7Gwmzs21vyeVLxfxRo%252B4NuUeLTRB8sMWgqJn5AyUbPoV%23app_pvid%3D200_172.24.147.4_168_1398842850895&k=7ca9e08409870ccd&b=danpin_zhuxinxi_up2";
			
			list.add(one3);
			send();
			 
			item2 one4 = new item2();
			one4.openmode = 0;
			one4.type = 0;
			one4.item1_Name = "兀露露人物形象卡片U盘";
			one4.item1_picbase64 = String.valueOf(R.drawable.taobao_u1);
			one4.item1_newPrice = "65.80";
			one4.item1_oldPrice = "";
			one4.item1_goodURL = "http://redirect.simba.taobao.com/rd?w=aitaobao_eauctiondetail&c=un&pvid=200_10.246.41.116_2897_1398842498704&posid=100010_300100&p=YOUR_TAOBAO_PID&&f=http%3A%2F%2Fs.click.taobao.com%2Ft%3Fe%3Dm%253D2%2526s%253DY24X9I6nS5gcQipKwQzePOeEDrYVVa64REOHN%252B0iJT1RAdhuF14FMSJoxikp%252BNW9MMgx22UI05aduv%252Fg%252FBuCUpOHq69NfeIZh2JCs6mHh7QVyEiyV3%252Fs7Gwmzs21vyeVj3mTJzzYmaB66z0eoqLH6aJn5AyUbPoV%23app_pvid%3D200_10.246.41.116_2897_1398842498704&k=7ca9e08409870ccd&b=danpin_zhuxinxi_up2";
			
			one4.item2_Name = "晨星工作室游戏系列 纪念卡贴";
			one4.item2_picbase64 = String.valueOf(R.drawable.taobao_c3);
			one4.item2_newPrice = "19.80";
			one4.item2_oldPrice = "";
			one4.item2_goodURL = "http://redirect.simba.taobao.com/rd?spm=0.0.0.0.o1vVgy&w=aitaobao_eauctiondetail&c=un&pvid=200_172.24.147.37_386_1398842734964&posid=100010_300100&p=YOUR_TAOBAO_PID&&f=http%3A%2F%2Fs.click.taobao.com%2Ft%3Fe%3Dm%253D2%2526s%253DCLnz5m8b%252BWUcQipKwQzePOeEDrYVVa64REOHN%252B0iJT1RAdhuF14FMbpWvfihTgXoxq3IhSJN6GSduv%252Fg%252FBuCUpOHq69NfeIZh2JCs6mHh7QVyEiyV3%252Fs7Gwmzs21vyeVbEdRY%252BhRTgc3sGTmnkEs%252B6Jn5AyUbPoV%23app_pvid%3D200_172.24.147.37_386_1398842734964&k=7ca9e08409870ccd&b=danpin_zhuxinxi_up2";
			
			list.add(one4);
			// The end time is taken before the last send, so the logged span does not include the
			// final refresh.
			date = sDateFormat.format(new Date());
			Log.v("LoadPIC:miaomi","结束时间"+date);
			send();
		}
	}
}
