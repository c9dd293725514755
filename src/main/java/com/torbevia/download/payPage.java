/*
 * Fragment for the paid download tab. It shows three instruction lines, opens the Umipay payment
 * view for a fixed amount, and lets the user check whether the payment went through. A commitmsg
 * is created and initialized while the view is built, so UserID is set before either button is
 * used. The check button resets status, starts GetOrder, then polls status on the UI thread every
 * 100 ms. Once the handler has set 1 or -1, showdialog picks its message from that value.
 */
package com.torbevia.download;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torbevia.tinydungeon2.all.R;

import net.umipay.android.UmiPaySDKManager;
import net.umipay.android.UmiPaymentInfo;
import net.umipay.android.interfaces.PayProcessListener;

public class payPage  extends Fragment{
	/**
	 * Created in onCreateView. Both buttons and showdialog read this one instance's status.
	 */
	private commitmsg commit;
	private String StoragePath;
	private String GameType="TD2all";
	private Context mcontext;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mcontext = container.getContext();
		View contextView = inflater.inflate(R.layout.marketpage_pay, container, false);
		TextView t1=(TextView)contextView.findViewById(R.id.textView1);
		t1.setText("1. "+mcontext.getString(R.string.pay_str1));	
		
		TextView t2=(TextView)contextView.findViewById(R.id.textView2);
		t2.setText("2. "+mcontext.getString(R.string.pay_str2));	
		
		TextView t3=(TextView)contextView.findViewById(R.id.textView3);
		t3.setText("3. "+mcontext.getString(R.string.pay_str3));
		
        commit = new commitmsg();
        commit.Init(mcontext);
        
		Button paybtn = (Button)contextView.findViewById(R.id.button1);
		paybtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View btn) {
		        UmiPaymentInfo pinfo = new UmiPaymentInfo();    
		        pinfo.setServiceType(1);    
		        // The same fixed amount is sent for every purchase.
		        pinfo.setPayMoney(6);
		        pinfo.setDesc("下载("+mcontext.getString(R.string.app_name)+")游戏数据包");
		        // Ties the payment to this device, for example "TD2all=" followed by the UserID
		        // that Init set.
		        pinfo.setCustomInfo(GameType+"="+commitmsg.UserID);
			    UmiPaySDKManager.showPayView(mcontext, pinfo);	        
			}
		});
		
		Button downloadbtn = (Button)contextView.findViewById(R.id.button2);
		downloadbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View btn) {
				// The check answers on its own thread: the dialog waits for this tap's answer.
				commit.status = 0;
				commit.GetOrder();
				// The poll runs on the button's UI thread, so the dialog is built there. It stops
				// rescheduling itself only once status is 1 or -1.
				btn.post(new Runnable() {
					public void run() {
						if(commit.status == 1 || commit.status == -1)
							showdialog();
						else
							btn.postDelayed(this, 100);
					}
				});
			}
		});
		
        // Registered again each time the view is created. Every status code reaches the default
        // case and is ignored.
        UmiPaySDKManager.setPayProcessListener(new PayProcessListener()
        {  
            @Override
            public void OnPayProcess(int statuCode) {  
                switch(statuCode){  
                    default: 
                        break;  
                }  
            }  
        });  
		
		return contextView;
	}	
	
	

	private void init()
	{
		
	}
	
	/**
	 * Called only once status is 1 or -1. Any value other than 1 shows the retry message, which
	 * includes the device's UserID so the user can quote it.
	 */
	private void showdialog() {
		AlertDialog.Builder builder;
		if(commit.status == 1)
			builder = new AlertDialog.Builder(mcontext).setTitle("支付结果验证").setMessage("支付成功,请重新启动游戏进行数据文件下载.")
	        		.setPositiveButton("确定", null);
		else
			builder = new AlertDialog.Builder(mcontext).setTitle("支付结果验证").setMessage("支付无结果,请稍等5分钟,或重新支付.\n"+"若一直无法成功,请在百度贴吧中反馈您的唯一ID: \n"+commitmsg.UserID)
		            .setPositiveButton("确定", null);
        builder.show();
	}
	
	
}
