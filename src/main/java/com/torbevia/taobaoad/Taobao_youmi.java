/*
 * Shows a static page inflated from the taobaoad_others layout, with no list or data loading; it
 * keeps the inflater, container and the container's context in fields, which nothing else in the
 * class reads.
 */
package com.torbevia.taobaoad;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbevia.tinydungeon2.all.R;

public class Taobao_youmi extends Fragment {
	private LayoutInflater inflater1;
	private ViewGroup container1;
	private Context mcontext;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contextView = inflater.inflate(R.layout.taobaoad_others, container, false);
		inflater1 = inflater;
		container1 = container;
		// Requires a non-null container, since its context is read.
		mcontext = container.getContext();

		return contextView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}

}
