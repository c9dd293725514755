/*
 * Static helpers for the game activity that build two dialogs, convert images to and from Base64,
 * and check number strings. The goods dialog shows fixed product text, and its button starts the
 * Taobao_HomePage activity. The share dialog renders a picture through the Avg activity's tcanvas
 * and loads that picture and the text into Avg's Umeng controller. It then wires one button per
 * platform: most buttons run OAuth first and share only after a non-empty uid comes back, while
 * the two WeChat buttons register the platform config and share at once.
 */
package com.torbevia.taobaoad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbevia.tinydungeon2.all.Avg;
import com.torbevia.tinydungeon2.all.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.UMImage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

	/**
	 * Each call to a show method replaces the matching field, so these always point to the most
	 * recently created dialog of each kind, which callers can dismiss later.
	 */
	public static Dialog goodsdialog,sharedialog;
	
	/**
	 * The context must be an Activity, because the inflater is taken through a cast. Any other
	 * context throws ClassCastException.
	 */
	public static Dialog showGoodsDialog(final Context context) {

		String goodTitle = "TinyDungeon 水晶人物卡贴";
		String goodTxt = "　　4个人物(红,兀露露,贝露,诺特),1张合集.适合贴在:公交卡、羊城通、八达通、IC卡、校园卡、饭卡等普通标准尺寸卡欢迎购买,感谢您对我们工作室的支持.";


		// The dialog is created and shown with a fresh copy of the layout. A second copy is
		// inflated and filled in below, then swapped in as the window content at the end, so edits
		// must target the views of that second copy.
		goodsdialog = new Dialog(context, R.style.FullHeightDialog);
		goodsdialog.setContentView(R.layout.goodsdialog);
		goodsdialog.show();

		LayoutInflater mInflater = ((Activity) context).getLayoutInflater();
		View layout = mInflater.inflate(R.layout.goodsdialog, null);

		TextView dialog_title_text = (TextView) layout.findViewById(R.id.dialog_title_text);
		dialog_title_text.setText("游戏周边");

		TextView titleTxT = (TextView) layout.findViewById(R.id.titleTxT);
		titleTxT.setText(goodTitle);

		TextView descTxT = (TextView) layout.findViewById(R.id.descTxT);
		descTxT.setText(goodTxt);

		Button good_btn = (Button) layout.findViewById(R.id.good_btn);

		// The listener keeps the passed context, so the shop activity starts from the same
		// Activity that opened the dialog.
		good_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the shop page from the calling activity.
				Intent it = new Intent(context,Taobao_HomePage.class);
				context.startActivity(it);
			}
		});


		// The 1000-pixel width only takes effect once the changed attributes are written back with
		// setAttributes on the next line.
		WindowManager.LayoutParams lp = goodsdialog.getWindow().getAttributes();
		lp.width = 1000;

		goodsdialog.getWindow().setAttributes(lp);
		// Replaces the plain layout set at creation with the copy that holds the texts and the
		// click listener; without this the dialog shows unfilled views.
		goodsdialog.getWindow().setContentView(layout);

		return goodsdialog;

	}

	/**
	 * The context is cast to Avg for tcanvas and mController and to Activity for the inflater, so
	 * it must be an Avg, or ClassCastException is thrown. The share content must be set on the
	 * controller before any button triggers a share.
	 */
	public static Dialog showShareDialog(final Context context) {

		String shareTxT = "TinyDungeon 一个人类少年与非人种族的恋爱故事,推荐给你玩玩看。下载地址：http://download.example/app";
		// The one bitmap serves both as the share payload and as the preview image in the dialog.
		Bitmap bitmap = ((Avg) context).tcanvas.makeshare("sharepic.jpg");

		((Avg) context).mController.setShareContent(shareTxT);
		((Avg) context).mController.setShareMedia(new UMImage(context, bitmap));

		// Uses the same build, show and replace sequence as the goods dialog, so the filled layout
		// becomes visible only at the end.
		sharedialog = new Dialog(context, R.style.FullHeightDialog);
		sharedialog.setContentView(R.layout.sharedialog);
		sharedialog.show();

		LayoutInflater mInflater = ((Activity) context).getLayoutInflater();
		View layout = mInflater.inflate(R.layout.sharedialog, null);

		TextView dialog_title_text = (TextView) layout.findViewById(R.id.dialog_title_text);
		dialog_title_text.setText("分享");

		TextView share_txt = (TextView) layout.findViewById(R.id.share_txt);
		share_txt.setText(shareTxT);

		ImageView imView_code = (ImageView) layout.findViewById(R.id.share_img);

		imView_code.setImageBitmap(bitmap);


		// The QZONE button authorizes first, and directShare runs only inside the successful auth
		// callback.
		Button btn_qzone = (Button) layout.findViewById(R.id.btn_qzone);
		btn_qzone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				((Avg) context).mController.doOauthVerify(context,
						SHARE_MEDIA.QZONE, new SocializeListeners.UMAuthListener() {

							@Override
							public void onStart(SHARE_MEDIA platform) {

							}

							@Override
							public void onError(SocializeException e, SHARE_MEDIA platform) {

							}

							@Override
							public void onComplete(Bundle value, SHARE_MEDIA platform) {
								// Authorization counts as successful only when the bundle is
								// non-null and holds a non-empty uid; any other result shows the
								// failure toast. Because onError and onCancel are empty, errors
								// and cancels show no message at all.
								String uid = value != null ? value.getString("uid") : null;
								if (value != null && !TextUtils.isEmpty(uid)) {

									((Avg) context).mController.directShare(context, SHARE_MEDIA.QZONE,
											new SocializeListeners.SnsPostListener() {

										@Override
										public void onStart() {

										}

										@Override
										public void onComplete(SHARE_MEDIA platform,
																int eCode, SocializeEntity entity) {
											// This is the only share callback in the dialog that
											// shows a completion toast, and it ignores eCode, so
											// it also appears for a non-success code.
											Toast.makeText(context, "分享完成", Toast.LENGTH_SHORT).show();

										}
									});

								} else {
									Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show();

								}
							}

							@Override
							public void onCancel(SHARE_MEDIA platform) {

							}
						});
			}
		});


		// The TENCENT button follows the same auth-then-share path as QZONE, but shows no toast
		// when sharing finishes.
		Button btn_qblog = (Button) layout.findViewById(R.id.btn_qblog);

		btn_qblog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				((Avg) context).mController.doOauthVerify(context,
						SHARE_MEDIA.TENCENT, new SocializeListeners.UMAuthListener() {

							@Override
							public void onStart(SHARE_MEDIA platform) {

							}

							@Override
							public void onError(SocializeException e, SHARE_MEDIA platform) {

							}

							@Override
							public void onComplete(Bundle value, SHARE_MEDIA platform) {
								String uid = value != null ? value.getString("uid") : null;
								if (value != null && !TextUtils.isEmpty(uid)) {

									((Avg) context).mController.directShare(context, SHARE_MEDIA.TENCENT,
											new SocializeListeners.SnsPostListener() {

								@Override
								public void onStart() {

								}

								@Override
								public void onComplete(SHARE_MEDIA platform,
														int eCode, SocializeEntity entity) {

								}
							});

								} else {
									Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show();

								}
							}

							@Override
							public void onCancel(SHARE_MEDIA platform) {

							}
						});

			}
		});

		// The SINA button uses the same auth-then-share path and likewise shows no toast on
		// completion.
		Button btn_sina = (Button) layout.findViewById(R.id.btn_sina);

		btn_sina.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				((Avg) context).mController.doOauthVerify(context,
						SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {

							@Override
							public void onStart(SHARE_MEDIA platform) {

							}

							@Override
							public void onError(SocializeException e, SHARE_MEDIA platform) {

							}

							@Override
							public void onComplete(Bundle value, SHARE_MEDIA platform) {
								String uid = value != null ? value.getString("uid") : null;
								if (value != null && !TextUtils.isEmpty(uid)) {

									((Avg) context).mController.directShare(context, SHARE_MEDIA.SINA,
											new SocializeListeners.SnsPostListener() {

								@Override
								public void onStart() {

								}

								@Override
								public void onComplete(SHARE_MEDIA platform,
														int eCode, SocializeEntity entity) {

								}
							});

								} else {
									Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show();

								}
							}

							@Override
							public void onCancel(SHARE_MEDIA platform) {

							}
						});

			}
		});

		// The WeChat button skips OAuth: it registers both the WeChat and the Moments config with
		// the same app id and link, then shares straight to WEIXIN.
		Button btn_wechat = (Button) layout.findViewById(R.id.btn_wechat);

		btn_wechat.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String appID = "YOUR_WECHAT_APP_ID";
				String contentUrl = "http://tieba.baidu.com/f?kw=%DF%F7%DF%F7%DF%E4%DF%E4%B9%A4%D7%F7%CA%D2";
				((Avg) context).mController.getConfig().supportWXPlatform(context, appID, contentUrl).setWXTitle("TinyDungeon黑白羽翼");

				((Avg) context).mController.getConfig().supportWXCirclePlatform(context, appID, contentUrl).setCircleTitle("TinyDungeon黑白羽翼第一章");

				((Avg) context).mController.directShare(context, SHARE_MEDIA.WEIXIN,
						new SocializeListeners.SnsPostListener() {

							@Override
							public void onStart() {

							}

							@Override
							public void onComplete(SHARE_MEDIA platform,
													int eCode, SocializeEntity entity) {

							}
						});

			}
		});

		// The Moments button registers only the circle config before sharing to WEIXIN_CIRCLE.
		Button btn_wequan = (Button) layout.findViewById(R.id.btn_wequan);

		btn_wequan.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String appID = "YOUR_WECHAT_APP_ID";
				String contentUrl = "http://tieba.baidu.com/f?kw=%DF%F7%DF%F7%DF%E4%DF%E4%B9%A4%D7%F7%CA%D2";
				((Avg) context).mController.getConfig().supportWXCirclePlatform(context, appID, contentUrl)
						.setCircleTitle("TinyDungeon黑白羽翼第一章");

				((Avg) context).mController.directShare(context, SHARE_MEDIA.WEIXIN_CIRCLE,
						new SocializeListeners.SnsPostListener() {

							@Override
							public void onStart() {

							}

							@Override
							public void onComplete(SHARE_MEDIA platform,
													int eCode, SocializeEntity entity) {

							}
						});

			}
		});

		// The RENREN button uses the same auth-then-share pattern as the other OAuth buttons.
		Button btn_renren = (Button) layout.findViewById(R.id.btn_renren);

		btn_renren.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				((Avg) context).mController.doOauthVerify(context,
						SHARE_MEDIA.RENREN, new SocializeListeners.UMAuthListener() {

							@Override
							public void onStart(SHARE_MEDIA platform) {

							}

							@Override
							public void onError(SocializeException e, SHARE_MEDIA platform) {

							}

							@Override
							public void onComplete(Bundle value, SHARE_MEDIA platform) {
								String uid = value != null ? value.getString("uid") : null;
								if (value != null && !TextUtils.isEmpty(uid)) {

									((Avg) context).mController.directShare(context, SHARE_MEDIA.RENREN,
											new SocializeListeners.SnsPostListener() {

								@Override
								public void onStart() {

								}

								@Override
								public void onComplete(SHARE_MEDIA platform,
														int eCode, SocializeEntity entity) {

								}
							});

								} else {
									Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show();

								}
							}

							@Override
							public void onCancel(SHARE_MEDIA platform) {

							}
						});

			}
		});

		WindowManager.LayoutParams lp = sharedialog.getWindow().getAttributes();
		lp.width = 1000;

		sharedialog.getWindow().setAttributes(lp);

		sharedialog.getWindow().setContentView(layout);

		return sharedialog;

	}

	/**
	 * Decodes Base64 with DEFAULT flags and then decodes the image bytes. It returns null when the
	 * Base64 is malformed, which is caught below, and also when BitmapFactory cannot read the
	 * bytes as an image.
	 */
	public static Bitmap getBitmap(String imgBase64Str){

        Bitmap bitmap=null;
        try {
            byte[] bitmapArray;
            bitmapArray = Base64.decode(imgBase64Str, Base64.DEFAULT);
            bitmap =
                    BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();  return null;
        }
        return bitmap;
	}

	/**
	 * Blocking HTTP fetch, so it must run off the Android main thread. Only the connect phase is
	 * limited to 6000 ms. It returns null on any exception or on a body that is not a decodable
	 * image.
	 */
	public static Bitmap getURLimage(String url) {
		Bitmap bmp = null;
		HttpURLConnection conn = null;
		try {

			URL myurl = new URL(url);
			conn = (HttpURLConnection) myurl.openConnection();
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			// With caching off, each call reads the image from the server again instead of from a
			// cached response.
			conn.setUseCaches(false);
			conn.connect();
			InputStream is = conn.getInputStream();
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases the connection and its stream, also when reading failed.
			if (conn != null) conn.disconnect();
		}
		return bmp;
	}

    /**
     * PNG is lossless, so the quality value 100 has no effect. DEFAULT flags insert line breaks
     * into the output, and getBitmap decodes with the same flags, so a string made here
     * round-trips back to a bitmap. A null bitmap throws NullPointerException.
     */
    public static String Bitmap2String(Bitmap bm){

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] scoutput = baos.toByteArray();
        return Base64.encodeToString(scoutput, Base64.DEFAULT);
    }

	/**
	 * Returns true only for a non-empty string made up entirely of the ASCII digits 0 to 9,
	 * checking each character in turn. For example, "12a" fails at 'a', while "" and "-5" both
	 * fail, so signs are rejected; null throws NullPointerException.
	 */
	private static boolean isNumberString(String testString){
	    String numAllString = "0123456789";
	    if(testString.length() > 0){
	       for(int i = 0;i < testString.length();i++){
	           String charInString = testString.substring(i,i + 1);
	           if(!numAllString.contains(charInString))
	                return false;
	       }
	    }else{
	        return false;
	    }
	    return true;
	}

	/**
	 * A string without a dot must be all digits. A string with a dot must split into exactly two
	 * all-digit parts. Examples: "3.14" gives true; "1.2.3" gives three parts and false; ".5"
	 * gives an empty first part and false; "3." gives false because split drops the trailing empty
	 * part, leaving one element.
	 */
	public static boolean isFloatString(String testString){
        boolean IS = true;
        if(testString.contains(".") == false){
            IS = isNumberString(testString);
        }else{
            // split takes a regex, so the dot is escaped; an unescaped dot would match every
            // character and split the string into nothing.
            String[] floatStringPartArray = testString.split("\\.");
            if(floatStringPartArray.length == 2){
                if(isNumberString(floatStringPartArray[0]) == false
                        || isNumberString(floatStringPartArray[1]) == false){
                    IS = false;
                }
            }else {
                IS = false;
            }
        }

        return IS;
	}

}
