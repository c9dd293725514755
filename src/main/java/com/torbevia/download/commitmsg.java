/*
 * Records and checks payments with a remote HTTP endpoint, keyed by a per-device user ID. Init
 * must run first: it sets the static UserID, which both request runnables read. WriteOrder and
 * GetOrder each start a background thread that sets status to 99, builds a query string, and
 * fetches it with Jsoup. Each thread then posts a result string through the handler, whose
 * handleMessage parses it into status, so callers poll status until it reads 1 or -1.
 */
package com.torbevia.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class commitmsg {
	/**
	 * Static, so the most recent Init call on any instance sets the ID used by every instance.
	 */
	public static String UserID;
	public static String AppType = "TD2all";
	public static String http_ip = "http://203.0.113.10/android/PayYoumiRecord.aspx?";
	/**
	 * Set to 99 when a request thread starts, then to the value the handler receives.
	 */
	public int status = 0;

	public String orderid;
	public String money;
	public void Init(Context mcontext) {
		DeviceUuidFactory deviceUuid = new DeviceUuidFactory(mcontext);
		UserID = deviceUuid.getDeviceid();
	}
	
	public void WriteOrder(String orderid,String money) {
		this.orderid = orderid;
		this.money = money;
		new Thread(writeorder).start();
	}
	
	public void GetOrder() {
		new Thread(getorder).start();
	}
	
	/**
	 * Passes the result to the handler, so status is assigned by handleMessage rather than
	 * directly by the worker thread.
	 */
	private void SetValue(String value) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("value", value);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            Bundle data = msg.getData();
            String Result = data.getString("value");
            Log.i("commitmsg","请求结果:"+Result);
            // The runnables only ever send "1" or "-1", so parseInt gets a valid number here.
            status = Integer.parseInt(Result);
        }
    };
	
    private Runnable writeorder = new Runnable() {
        @Override
        public void run() {
        	status = 99;
        	if(UserID.equals("")) {
        		
        	} else {
	    		String url = "action=setdata&userid="+UserID+"&orderid="+orderid+"&type="+AppType+"&money="+money;
	    		try {		
	    			getStringFromUrl_new(url);
	    		}catch(IOException e){
	                e.printStackTrace();
	        	}
        	}
        	// Sends "1" whether the request ran, failed with an IOException or was skipped for an
        	// empty UserID.
        	SetValue("1");
       }
    };
    
    private Runnable getorder = new Runnable() {
        @Override
        public void run() {
        	status = 99;
        	boolean res = false;
        	if(UserID.equals("")) {
        		
        	} else {
	    		String url = "action=get&userid="+UserID+"&type="+AppType;
	    		try {		
	    			Document doc = getStringFromUrl_new(url);
	    			String result = doc.select("p").text();
	    			// Success means the joined text of all p elements contains this marker. An
	    			// IOException or an empty UserID leaves res false and yields -1.
	    			if(result.indexOf("sucess")>-1)
	    				res = true;
	    			else 
	    				res = false;
	    		}catch(IOException e){
	                e.printStackTrace();
	        	}
        	}
        	if(res)
        		SetValue("1");
        	else
        		SetValue("-1");
       }
    };   

	/**
	 * Joins base address and query unchanged, logs the result, and waits up to 120000 ms (two
	 * minutes) for the page.
	 */
	private Document getStringFromUrl_new(String url) throws IOException {
		Log.v("commitmsg",http_ip+url);
		Document doc = Jsoup.connect(http_ip+url)
					.timeout(120000)
					.userAgent("Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; GTB6.6; .NET CLR 2.0.50727; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729; .NET4.0C; .NET4.0E)") // 设置 User-Agent
					.get();
		return doc;
	}

}
