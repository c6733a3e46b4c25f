/*
 * Shows one hot-search phrase as a clickable row and reports a tap on it to the EmojiInputListener
 * given at construction. bindView inflates the layout and stores a holder in the view's tag only
 * when no recycled view is passed; it then runs bindHolder followed by afterBind. afterBind
 * attaches a single throttled click listener. That listener is built on first use, reused for
 * every later bind, and calls notifyListener with event 1 and the current text.
 */
package com.elmetia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.sdk.R;

public class SearchHotItem extends ListItem {
	private String text;
	private View.OnClickListener clickListener;
	
	public SearchHotItem(EmojiInputListener listener, String text, int position) {
		setListener(listener);
		this.text = text;
	}

	@Override
	public Keyed getModel() {
		return null;
	}

	@Override
	public String getKey() {
		// Every instance returns the same empty key, and getModel returns null, so this item
		// carries no model.
		return "";
	}
	
	@Override
	public View bindView(View v, boolean isScrolling) {
		SearchHotHolder holder ;
		if(null == v){
			v = LayoutInflater.from(SdkCore.getAppContext()).inflate(getLayoutId(), null) ;
			holder = (SearchHotHolder) createHolder(v) ;
			v.setTag(holder) ;
		}else{
			holder = (SearchHotHolder) v.getTag();
		}
		
		bindHolder(holder, isScrolling) ;
		afterBind(holder);
		return v;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_adapter_item_search_hot;
	}

	@Override
	protected Object createHolder(View v) {
		SearchHotHolder holder = new SearchHotHolder();
		holder.root = v;
		holder.label = (TextView) v.findViewById(R.id.lanvotec_search_hot_tv);
		
		return holder;
	}

	@Override
	protected void bindHolder(Object obj, boolean isScrolling) {
		SearchHotHolder holder = (SearchHotHolder) obj ;
		// A null text, as after release, leaves whatever label a recycled view already shows.
		if(null != text) {
			holder.label.setText(text);
		}
	}

	@Override
	protected void afterBind(Object obj) {
		SearchHotHolder holder = (SearchHotHolder) obj ;
		View.OnClickListener l = getClickListener();
		holder.root.setOnClickListener(l);
	}

	private View.OnClickListener getClickListener() {
		if(null == clickListener) {
			clickListener = new ThrottledClickListener() {
				@Override
				public void onSafeClick(View v) {
					notifyListener(1, text);
				}
			};
		}
		return clickListener;
	}

	@Override
	public void release() {
		text = null;
		super.release();
	}

	static class SearchHotHolder {
		View root;
		TextView label;
	}
}
