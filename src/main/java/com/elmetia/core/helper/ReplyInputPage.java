/*
 * Reply input page: an EditText with a panel below it that a nested PageNavigator fills with an
 * emoji input page. A global layout listener on the activity content view measures the soft
 * keyboard from the visible display frame. It stores the keyboard height in KTSharedProps and
 * preferences and sizes the panel to it, so later opens can size the panel up front. Publishing
 * passes the trimmed text to the SubmitListener. applyPadding, pause and destroy hide the input
 * layer that swallows touches.
 */
package com.elmetia.core.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.lanvotec.util.PrefStore;
import com.elmetia.core.KTSharedProps;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.PageNavigator;

import java.util.HashMap;

public class ReplyInputPage extends BasePage {
	
	public interface SubmitListener {
		public void onSubmit(String content);
	}
	
	private ImageView emojiButton;
	private EditText inputField;
	private ViewGroup panelContainer;
	private View inputLayer;
	
	private SubmitListener submitListener;
	private PageNavigator pageSwitcher;
	private int maxLength;
	
	/**
	 * maxLength comes from the "maxLength" entry of params, which must hold an Integer. If the
	 * entry is absent or not positive, the field has no length limit.
	 */
	public ReplyInputPage(Context context, HashMap<String, Object> params, SubmitListener submitListener) {
		super(context, null, null);
		this.submitListener = submitListener;
		if(params != null){
			if(params.containsKey("maxLength")){
				maxLength = (Integer) params.get("maxLength");
			}
		}
	}
	
	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.kt_soft_input_layout;
	}
	
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		bindViews(view);
		blockInputLayerTouches();
		((Activity)getPageContext()).getWindow().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		pageSwitcher = new PageNavigator(context, (ViewFlipper)panelContainer);
		// A keyboard height saved from an earlier open lets the panel be sized and the emoji page
		// preloaded before the keyboard appears. In portrait the panel height is that height minus
		// twice the content top inset.
		if(KTSharedProps.keyboardHeight > 0){
			if(getPageContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				panelContainer.getLayoutParams().height = KTSharedProps.keyboardHeight - (LayoutMetrics.contentRect.top << 1);
			}			
			if(!pageSwitcher.popToClass(getPageContext(), EmojiInputPage.class, null, null)){
				EmojiInputPage emojiPage = new EmojiInputPage(getPageContext(), inputField, 2, 8);
				pageSwitcher.push(getPageContext(), emojiPage, null, null);
			}
		} 
		setPageController(pageSwitcher);
		showContent();
		
	}
	
	public void showInput() {
		inputField.requestFocus();
		adjustViewPadding(inputField);
		inputLayer.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void applyPadding() {
		// Does nothing until bindViews has run. After that it restores the padding and hides the
		// input layer.
		if(inputLayer != null){ 
			super.applyPadding();
			inputLayer.setVisibility(View.GONE);
		}
	}
	
	public void setInputHint(String str){
		inputField.setHint(str);
	}
	
	private void bindViews(View view){
		emojiButton = (ImageView)view.findViewById(R.id.kt_sub_replay_input_emoji);
		emojiButton.setSelected(true);
		inputLayer = view.findViewById(R.id.kt_input_layer);
		inputField = (EditText)view.findViewById(R.id.kt_sub_replay_input);
		panelContainer = (ViewGroup)view.findViewById(R.id.kt_sub_replay_sub_content);
		if(maxLength > 0){
			inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		}
	}
	
	@Override
	protected int[] getClickableIds(){
		return new int[]{
			R.id.kt_sub_replay_input_emoji, R.id.kt_sub_replay_publish
		};
	}
	
	@Override
	public void onBoundClick(View view){
		int viewId = view.getId();
		if(viewId == R.id.kt_sub_replay_input_emoji){
			// Reuses an EmojiInputPage already on the stack, otherwise pushes a new emoji input page.
			if(!pageSwitcher.popToClass(getPageContext(), EmojiInputPage.class, null, null)){
				EmojiInputPage emojiPage = null;
				emojiPage = new EmojiInputPage(getPageContext(), inputField, 2, 8);
				pageSwitcher.push(getPageContext(), emojiPage, null, null);
			}
			emojiOpened = true;
			// Calls the base padding directly, so the input layer stays visible while the emoji
			// panel is open.
			super.applyPadding();
		}else if(viewId == R.id.kt_sub_replay_publish){
			String content = inputField.getText().toString();
			// Text that is empty or only whitespace is ignored. Otherwise the trimmed text is
			// submitted, the field is cleared and the input layer is hidden.
			if(!TextUtils.isEmpty(content) && !TextUtils.isEmpty(content.trim())){
				submitListener.onSubmit(content.trim());
				inputField.setText("");
				applyPadding();
			}
		}
	}
	
	int layoutOffset;
	private boolean emojiOpened;
	private void blockInputLayerTouches(){
		// 输入遮罩层拦截所有触摸事件
		inputLayer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});		
	}
	
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		@Override
		public void onGlobalLayout() {
			Resources res = getPageContext().getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
			int winHeight = metrics.heightPixels;
			Rect rc = new Rect();
			((Activity)getPageContext()).getWindow().findViewById(android.R.id.content).getWindowVisibleDisplayFrame(rc);
			// Keyboard height is the screen height minus the bottom of the visible frame. For
			// example, 1920 - 1100 = 820, and with a content top of 60 the offset is 820 - 120 =
			// 700.
			int keyboardHeight = winHeight - rc.bottom;
			
			int offset = (keyboardHeight - (LayoutMetrics.contentRect.top << 1));
			// layoutOffset stays non-zero while the keyboard is up, so only the first positive
			// measurement after the keyboard opens is handled.
			if(layoutOffset == 0){
				if(offset > 0){
					layoutOffset = offset;
					//键盘高度变化时保存新的键盘高度
					if(KTSharedProps.keyboardHeight != keyboardHeight){
						// Runs only for a changed height. In portrait the panel height ends up as
						// the offset, which equals the saved height minus twice the top inset.
						KTSharedProps.keyboardHeight = keyboardHeight;
						SharedPreferences.Editor editor = PrefStore.getPrefs(getPageContext()).edit();
						editor.putInt("keyboardHight", keyboardHeight);
						PrefStore.commitEditor(editor);
						if(getPageContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
							panelContainer.getLayoutParams().height = KTSharedProps.keyboardHeight - (LayoutMetrics.contentRect.top << 1);	
							inputLayer.setVisibility(View.VISIBLE);
							panelContainer.setVisibility(View.VISIBLE);
							ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) panelContainer.getLayoutParams();
							mp.height = offset;
						}
						panelContainer.requestLayout();
					}
					return;
				}
			}else{
				//键盘的实际高度为0
				if(rc.bottom == winHeight && layoutOffset != 0){
					// The frame reaching the bottom of the screen means the keyboard has closed.
					// Clearing the offset re-arms the measurement.
					layoutOffset = 0;
					return;
				}
			}
		}
	};
	
	@Override
	public void onDestroy(Context context) {
		((Activity)getPageContext()).getWindow().findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		// The layout listener from onViewCreated has already been removed here. The input layer is
		// hidden before the base teardown.
		applyPadding();
		super.onDestroy(context);
	}
	
	@Override
	public void onPause(Context context) {
		super.onPause(context);
		applyPadding();
	}

}
