/*
 * Fragment that fills three numbered text lines on the marketpage layout from string resources,
 * adding to the second line a storage path read from the xml_setting resource. onCreateView keeps
 * the container's context first, because readSetting reaches resources through it, then sets the
 * texts.
 */
package com.torbevia.download;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbevia.tinydungeon2.all.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class appmarketPage extends Fragment{
	private String StoragePath;

	private Context mcontext;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mcontext = container.getContext();
		View contextView = inflater.inflate(R.layout.marketpage, container, false);
		readSetting();
		TextView t1=(TextView)contextView.findViewById(R.id.textView1);
		t1.setText("1. "+mcontext.getString(R.string.download_str1));	
		TextView t2=(TextView)contextView.findViewById(R.id.textView2);
		// The path is appended right after " sdcard", so a StoragePath of /game gives a second
		// line ending " sdcard/game".
		t2.setText("2. "+mcontext.getString(R.string.download_url1)+"\n"+" sdcard"+StoragePath);	
		TextView t3=(TextView)contextView.findViewById(R.id.textView3);
		t3.setText("3. "+mcontext.getString(R.string.download_url2));	
		return contextView;
	}
	/**
	 * Walks every parse event. At a start tag named StoragePath, nextText reads its text and
	 * leaves the parser on the end tag, which next() then passes. A later StoragePath overwrites
	 * an earlier one, and a parse error stops the walk but keeps what was read.
	 */
	private void readSetting() {
		Resources res = mcontext.getResources();
		XmlResourceParser _Xml = res.getXml(R.xml.xml_setting);
		try
		{
			while (_Xml.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				if (_Xml.getEventType() == XmlPullParser.START_TAG)
				{		
					String Node = _Xml.getName();
					if (Node.equals("StoragePath")) {
						StoragePath = _Xml.nextText();
					}
				} else if (_Xml.getEventType() == XmlPullParser.END_TAG)
				{

				}
				_Xml.next();
			}
		} catch (IOException | XmlPullParserException e )
		{

		}
	}
	
}
