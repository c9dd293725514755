/*
 * Builds two full-height dialogs on the calling activity. The first is a merchandise dialog whose
 * button opens a shop link. The second is a share dialog: it renders a share image, loads the text
 * and image into the Avg activity's social share controller, and wires one button per platform.
 * Each dialog is first shown with one inflated copy of its layout. A second copy gets the texts
 * and listeners, its window width is set to 1000 pixels, and that copy replaces the content. The
 * latest dialog of each kind stays in a static field.
 */
package com.torbevia.tinydungeon2.all;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.UMImage;

public class ShareDialog{

	/**
	 * Each call overwrites the matching field, and nothing here clears them.
	 */
	public static Dialog sharedialog,goodsdialog;
	//游戏周边对话框
	public static Dialog showGoodsDialog(final Context context){
		// The context must be an Activity, because the layout below is inflated through a cast to
		// Activity.
		goodsdialog = new Dialog(context,R.style.FullHeightDialog);

		String goodTitle="TinyDungeon 水晶人物卡贴";
		String goodTxt="　　4个人物(红,兀露露,贝露,诺特),1张合集.适合贴在:公交卡、羊城通、八达通、IC卡、校园卡、饭卡等普通标准尺寸卡欢迎购买,感谢您对我们工作室的支持.";
		// The user first sees this bare copy of the layout. The separately inflated localView,
		// which gets the texts and the click listener, replaces it at the end.
		goodsdialog.setContentView(R.layout.goodsdialog);
		goodsdialog.show();
		View localView = ((Activity)context).getLayoutInflater().inflate(R.layout.goodsdialog, null);
		TextView titleTV = (TextView)localView.findViewById(R.id.dialog_title_text);
		titleTV.setText("游戏周边");
		TextView titleTxT= (TextView)localView.findViewById(R.id.titleTxT);
		titleTxT.setText(goodTitle);
		TextView descTxT= (TextView)localView.findViewById(R.id.descTxT);
		descTxT.setText(goodTxt);
		final Button good_btn = (Button)localView.findViewById(R.id.good_btn);
		good_btn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view){
				Intent it = new Intent("android.intent.action.VIEW", Uri.parse("http://shop.example/"));
				// Asks for the com.android.browser activity; on devices without that package any
				// app that views the link opens it.
				it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				try {
					context.startActivity(it);
				} catch (ActivityNotFoundException e) {
					it.setComponent(null);
					context.startActivity(it);
				}
			}
		});
		// Reads the window's current attributes and changes only the width to 1000 pixels. Writing
		// them back keeps the height and the other settings the dialog style gave.
		WindowManager.LayoutParams lp = goodsdialog.getWindow().getAttributes();
		lp.width = 1000;
		goodsdialog.getWindow().setAttributes(lp);
		// Swaps the bare content shown earlier for the filled-in view.
		goodsdialog.getWindow().setContentView(localView);
		return goodsdialog;

	}

	/**
	 * The context must be the Avg activity, since its tcanvas and mController fields are used
	 * directly, and any other context fails at the first cast.
	 */
	public static Dialog showShareDialog(final Context context){
		String shareTxT="TinyDungeon 一个人类少年与非人种族的恋爱故事,推荐给你玩玩看。下载地址：http://download.example/";
		// Renders the share picture through the canvas. The same bitmap goes to the share
		// controller as the image to post and is also shown in the dialog's ImageView.
		Bitmap bitmap = ((Avg)context).tcanvas.makeshare("sharepic.jpg");
		((Avg)context).mController.setShareContent(shareTxT);
		((Avg)context).mController.setShareMedia(new UMImage(context, bitmap));

		// As in the goods dialog, the dialog is shown with one layout copy and later switched to
		// the filled-in localView.
		sharedialog = new Dialog(context,R.style.FullHeightDialog);
		sharedialog.setContentView(R.layout.sharedialog);
		sharedialog.show();

		View localView = ((Activity)context).getLayoutInflater().inflate(R.layout.sharedialog, null);
		TextView titleTV = (TextView)localView.findViewById(R.id.dialog_title_text);
		titleTV.setText("分享");
		TextView shareTextTV = (TextView)localView.findViewById(R.id.share_txt);
		shareTextTV.setText(shareTxT);
		ImageView imView_code = (ImageView)localView.findViewById(R.id.share_img);
		imView_code.setImageBitmap(bitmap);
		Button btn_qzone = (Button)localView.findViewById(R.id.btn_qzone);
		// QQ Zone first authorizes through doOauthVerify and shares directly only after
		// authorization completes with a usable uid.
		btn_qzone.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view){

				((Avg)context).mController.doOauthVerify(context, SHARE_MEDIA.QZONE, new SocializeListeners.UMAuthListener() {
					// Errors, cancellations and start events are ignored, so the user sees no
					// message for them.
					@Override
					public void onError(SocializeException e,	SHARE_MEDIA platform) {
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						// A null bundle, or a missing or empty uid, counts as failed authorization
						// and shows a toast instead of sharing.
						String uid = value != null ? value.getString("uid") : null;
						if (value != null && !TextUtils.isEmpty(uid) ) {
							((Avg)context).mController.directShare(context, SHARE_MEDIA.QZONE, new SocializeListeners.SnsPostListener() {
								@Override
								public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
									// Only the QQ Zone share shows a completion toast. Every other
									// share listener here leaves onComplete empty.
									Toast.makeText(context, "分享完成", Toast.LENGTH_SHORT).show();
								}
								@Override
								public void onStart() {}});
						} else {
							Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show();
						}
					}
					@Override
					public void onCancel(SHARE_MEDIA platform) {}
					@Override
					public void onStart(SHARE_MEDIA platform) {}});

			}
		});

		Button btn_qblog = (Button)localView.findViewById(R.id.btn_qblog);
		// Tencent microblog uses the same authorize-then-share flow and uid check as QQ Zone, but
		// shows no toast when sharing completes.
		btn_qblog.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view){
				((Avg)context).mController.doOauthVerify(context, SHARE_MEDIA.TENCENT, new SocializeListeners.UMAuthListener() {
					@Override
					public void onError(SocializeException e,	SHARE_MEDIA platform) {
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						String uid = value != null ? value.getString("uid") : null;
						if (value != null && !TextUtils.isEmpty(uid) ) {
							((Avg)context).mController.directShare(context, SHARE_MEDIA.TENCENT, new SocializeListeners.SnsPostListener() {
								@Override
								public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
								}
								@Override
								public void onStart() {}});
						} else {
							Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show();
						}
					}
					@Override
					public void onCancel(SHARE_MEDIA platform) {}
					@Override
					public void onStart(SHARE_MEDIA platform) {}});
			}
		});

		Button btn_sina = (Button)localView.findViewById(R.id.btn_sina);
		// Sina uses the same authorize-then-share flow, with a toast only when authorization gives
		// no uid.
		btn_sina.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view){
				((Avg)context).mController.doOauthVerify(context, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
					@Override
					public void onError(SocializeException e,	SHARE_MEDIA platform) {
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						String uid = value != null ? value.getString("uid") : null;
						if (value != null && !TextUtils.isEmpty(uid) ) {
							((Avg)context).mController.directShare(context, SHARE_MEDIA.SINA, new SocializeListeners.SnsPostListener() {
								@Override
								public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
								}
								@Override
								public void onStart() {}});
						} else {
							Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show();
						}
					}
					@Override
					public void onCancel(SHARE_MEDIA platform) {}
					@Override
					public void onStart(SHARE_MEDIA platform) {}});
			}
		});

		Button btn_wechat = (Button)localView.findViewById(R.id.btn_wechat);
		// The WeChat button skips authorization. On each click it registers both WeChat and WeChat
		// Moments with the app ID and link URL, sets their titles, and then shares directly to
		// WeChat.
		btn_wechat.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view){
				String appID="YOUR_WECHAT_APP_ID";
				String contentUrl="http://forum.example/";
				((Avg)context).mController.getConfig().supportWXPlatform(context, appID, contentUrl).setWXTitle("TinyDungeon黑白羽翼");
				((Avg)context).mController.getConfig().supportWXCirclePlatform(context,appID, contentUrl).setCircleTitle("TinyDungeon黑白羽翼");
				((Avg)context).mController.directShare(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {
					@Override
					public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
					}
					@Override
					public void onStart() {}});
			}
		});

		Button btn_wequan = (Button)localView.findViewById(R.id.btn_wequan);
		// WeChat Moments registers only the Moments platform before sharing, also with no
		// authorization step.
		btn_wequan.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view){
				String appID="YOUR_WECHAT_APP_ID";
				String contentUrl="http://forum.example/";
				((Avg)context).mController.getConfig().supportWXCirclePlatform(context,appID, contentUrl).setCircleTitle("TinyDungeon黑白羽翼");
				((Avg)context).mController.directShare(context, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {
					@Override
					public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
					}
					@Override
					public void onStart() {}});
			}
		});

		Button btn_renren = (Button)localView.findViewById(R.id.btn_renren);
		// Renren authorizes and then shares like QQ Zone, with a failure toast when no uid comes
		// back.
		btn_renren.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view){

				((Avg)context).mController.doOauthVerify(context, SHARE_MEDIA.RENREN, new SocializeListeners.UMAuthListener() {
					@Override
					public void onError(SocializeException e,	SHARE_MEDIA platform) {
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						String uid = value != null ? value.getString("uid") : null;
						if (value != null && !TextUtils.isEmpty(uid) ) {
							((Avg)context).mController.directShare(context, SHARE_MEDIA.RENREN, new SocializeListeners.SnsPostListener() {

								@Override
								public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
								}
								@Override
								public void onStart() {}});
						} else {
							Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show();
						}
					}
					@Override
					public void onCancel(SHARE_MEDIA platform) {}
					@Override
					public void onStart(SHARE_MEDIA platform) {}});

			}
		});

		// Uses the same width setup as the goods dialog, then the populated view replaces the
		// initial content.
		WindowManager.LayoutParams lp = sharedialog.getWindow().getAttributes();
		lp.width = 1000;
		sharedialog.getWindow().setAttributes(lp);
		sharedialog.getWindow().setContentView(localView);
		return sharedialog;
	}


}
