/*
 * Lists goods two per row, loaded from a web page. Refresh stores the page URL and starts a worker
 * thread; the worker fetches the HTML with Jsoup, turns rows of an itemlist table into item2
 * pairs, posts the list update to the Handler's thread, then sends a message whose handler
 * notifies the adapter. The worker only loads when the shared list is empty as it starts, so later
 * Refresh calls do nothing once rows exist. AddItem2 lets callers append entries directly, without
 * a redraw.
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

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Taobao_newPage_game extends Fragment {
	Taobao_adapter adapter = new Taobao_adapter(this);
	private Context mcontext;
	private List<item2>list = new ArrayList<item2>();
	/**
	 * Written by Refresh just before the worker starts and read only by that worker.
	 */
	private String ItemsURL;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mcontext = container.getContext();
		
	    View contextView = inflater.inflate(R.layout.taobaoad_miaomi,
	    		container, false);
	    ListView listview = (ListView) contextView
	    	    .findViewById(R.id.novel_home_listview);
	    adapter = new Taobao_adapter(this);
	    listview.setAdapter(adapter);
		   listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        }
			});  
	    return contextView;
	}
	
	/**
	 * Appends without notifying the adapter; the row appears on the next notify or layout.
	 */
	public void AddItem2(item2 one){
		list.add(one);	
	}
	
	/**
	 * Each call starts a new thread; see the empty-list check in run().
	 */
	public void Refresh(String itemURL){
		ItemsURL = itemURL;
		new Thread(new myThread()).start();//新建一个线程		
	}
	
	public class Taobao_adapter extends BaseAdapter {
		
		public Taobao_adapter(Taobao_newPage_game taobao_newPage){
		}
		
		public List GetList(){
			return list;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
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
		    	taobaoItem2 = (Taobao_Item2) convertView;
		    	taobaoItem2.clear();
		    }

		    // A position past the list end leaves the recycled row blank instead of throwing.
		    if(list.size()>position){
			    taobaoItem2.init(list.get(position));
		    }
		    return convertView;
		  }
	}

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * the fragment.
	 */
	Handler myHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			// Every message triggers a redraw; the what value is not used to choose anything.
			adapter.notifyDataSetChanged();
			switch (msg.what){
			default:
				super.handleMessage(msg);
			}
		}



	};

	class myThread implements Runnable {
		@Override
		public void run()
		{
			// The size is checked once, at thread start.
			if (list.size()<1){
				AddServerItems();
				// send() comes after AddServerItems, whose addAll was posted to the same Handler
				// earlier, so the queue runs addAll before the notify. send() also runs after an
				// IOException, redrawing the unchanged list.
				send();
			}
		}

		private void send()
		{
			Message message = new Message();
			message.what = 0;//作为收到消息的标记
			myHandler.sendMessage(message);
		}

		public void AddServerItems(){

			SimpleDateFormat sDateFormat    =   new    SimpleDateFormat("yyyy-MM-dd   hh:mm:ss");

			Log.v("LoadPIC:game", "开始时间" + sDateFormat.format(new Date()));

			try
			{
				// The rows are added on the UI thread, just before send()'s refresh, so the adapter's
				// count changes only there and rows added meanwhile stay. On IOException the list
				// stays as it was.
				final List<item2> items = GetItemsList(ItemsURL);
				myHandler.post(new Runnable() {
					public void run() {
						list.addAll(items);
					}
				});
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			Log.v("LoadPIC:game", "结束时间" + sDateFormat.format(new Date()));
		}

		private List<item2>GetItemsList(String URL) throws IOException{
			// Blocks the worker thread for up to 120000 ms (2*60*1000) and sends a fixed desktop
			// browser user-agent; network or HTTP failures surface as IOException.
			Document doc = Jsoup.connect(URL).timeout(2*60*1000).userAgent("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; GTB6.6; .NET CLR 2.0.50727; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729; .NET4.0C; .NET4.0E)").get();
			// 获取html代码
			Log.v("rev","返回成功");
			List<item2> ilist = new ArrayList<item2>();
			Elements res = doc.select("div#result");
			Log.v("res",res.text());
			// The table is parsed only when the div#result text contains "success"; otherwise an
			// empty list is returned and nothing is added.
			if(res.text().indexOf("success")>-1)
			{
				item2 one = new item2();
				int filled = 0;
				// filled toggles 0/1 to pair rows. With 5 rows, rows 1-2 and 3-4 become two item2
				// objects, and row 5 fills only item1 and is dropped. Each row needs at least 6 td
				// cells: 1 name, 2 new price, 3 old price, 4 picture, 5 URL.
				Elements rows = doc.select("table#itemlist").select("tr"); // 选择id为itemlist的表格中的每一行
				for (Element element : rows) { // 对每个Element进行选择
					Elements els = element.select("td"); // 选择该行的单元格
					// 每两行合并为一个item2
					if(filled == 0){
						filled++;
						one.item1_Name = els.get(1).text();
						one.item1_goodURL = els.get(5).text();
						one.item1_newPrice = els.get(2).text();
						one.item1_oldPrice = els.get(3).text();
						one.item1_picbase64 = els.get(4).text();
					}else{
						filled = 0;
						one.item2_Name = els.get(1).text();
						one.item2_goodURL = els.get(5).text();		
						one.item2_newPrice = els.get(2).text();
						one.item2_oldPrice = els.get(3).text();
						one.item2_picbase64 = els.get(4).text();
						// type and openmode are set only when a pair is complete, just before it
						// is stored.
						one.type = 1;
						one.openmode = 1;
						ilist.add(one);
						// A fresh object is started so the next two rows do not overwrite the pair
						// just stored.
						one = new item2();
					}
				}
			}
			return ilist;
		}
	}
}
