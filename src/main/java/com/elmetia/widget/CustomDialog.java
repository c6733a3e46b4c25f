/*
 * Wraps an Android Dialog whose content comes from a caller-supplied layout, finding an optional
 * title, message, content area and two button views in it by fixed ids. The constructor inflates
 * and wires these views, then reset hides them all. After that, setTitle, setMessage and the
 * button setters reveal only the parts they fill. show sizes the window, stops outside touches
 * from closing it, and shows it. A button click passes through an optional ButtonInterceptor, runs
 * the stored listener and dismisses, while a DialogListener hears show and dismiss.
 */
package com.elmetia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.elmetia.sdk.R;

/**
 * This class provides a default style for customized dialog in the application.
 * Currently it supports two buttons and title.
 */
public class CustomDialog implements android.view.View.OnClickListener
{
	/**
	 * show calls onShow before it resizes and shows the window, and dismiss calls onDismiss after
	 * Dialog.dismiss has run.
	 */
	public interface DialogListener
	{
		/**
		 * Invoked right before calling <code>Dialog.show()</code>.
		 * 
		 * @param dialog
		 */
		public void onShow(CustomDialog dialog);
		
		public void onDismiss(CustomDialog dialog);
	}
	
	/**
	 * Called on each button click with 0 for positive or 1 for negative. Returning true lets the
	 * click run its listener and dismiss; returning false leaves the dialog open and skips the
	 * listener.
	 */
	public interface ButtonInterceptor{
		public boolean intercept(int which);
	}
	
	private Context context;
	private Dialog dialog;
	private View titleContainer;
	private TextView titleView;
	private TextView messageView;
	private ViewGroup contentView;

	private View positiveButton;
	private DialogInterface.OnClickListener positiveListener;

	private View negativeButton;
	private DialogInterface.OnClickListener negativeListener;
	
	/**
	 * Picks the width rule in show: 0 gives the shorter screen side minus 28 pixels, 1 gives the
	 * screen width minus 20, and any other value leaves the width as it is.
	 */
	private int widthMode = 0;
	/**
	 * Window sizing in show runs only for 0 or 1; any other value skips it.
	 */
	private int sizeMode;
	private DialogListener listener;
	private ButtonInterceptor interceptor;
	
	/**
	 * build a dialog with given layout.
	 * 
	 * @param context
	 * @param layoutId
	 *            the id of layout used to build dialog.
	 */
	public CustomDialog(Context context, int layoutId)
	{
		// Views must be found before reset, which hides every part so that only the parts set
		// later become visible.
		initViews(context, layoutId);
		reset();
	}
	
	private void initViews(Context context, int layoutId)
	{
		this.context = context;
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the inflated layout draw its own background.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		View contentView = LayoutInflater.from(context).inflate(layoutId, null);
		dialog.setContentView(contentView);
		
		titleContainer = contentView.findViewById(R.id.lanvotec_dialog_title_container);
		titleView = (TextView) contentView.findViewById(R.id.lanvotec_dialog_title);
		messageView = (TextView) contentView.findViewById(R.id.lanvotec_dialog_message);
		this.contentView = (ViewGroup) contentView.findViewById(R.id.lanvotec_dialog_contentview);
		
		positiveButton = contentView.findViewById(R.id.lanvotec_dialog_positive_button);
		// Either button may be missing from the layout. The null checks here and in reset allow
		// that, but the button setters below need the view to exist.
		if (positiveButton != null)
		{
			positiveButton.setOnClickListener(this);
			positiveButton.setOnTouchListener(new PressDimListener());
		}
		
		negativeButton = contentView.findViewById(R.id.lanvotec_dialog_negative_button);
		if (negativeButton != null)
		{
			negativeButton.setOnClickListener(this);
			negativeButton.setOnTouchListener(new PressDimListener());
		}
	}
	private void reset()
	{
		if (titleContainer != null)
		{
			titleContainer.setVisibility(View.GONE);
		}
		if (titleView != null)
		{
			titleView.setVisibility(View.GONE);
			titleView.setText(null);
		}
		if (messageView != null)
		{
			messageView.setVisibility(View.GONE);
			messageView.setText(null);
		}
		if (contentView != null)
		{
			contentView.setVisibility(View.GONE);
		}
		if (positiveButton != null)
		{
			positiveButton.setVisibility(View.GONE);
		}
		if (negativeButton != null)
		{
			negativeButton.setVisibility(View.GONE);
		}
		positiveListener = null;
		negativeListener = null;
	}
	
	public void setTitle(String text)
	{
		// A null title is ignored, so the title stays hidden as reset left it.
		if (text != null)
		{
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(text);
		}
	}
	
	public void setTitleRes(int resId)
	{
		setTitle(context.getString(resId));
	}
	
	public void setMessage(final String message)
	{
		if (message != null)
		{
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(message);
		}
	}
	
	public void setMessageRes(int resId)
	{
		setMessage(context.getString(resId));
	}
	
	/**
	 * Needs the layout to contain the positive button id. The text is applied only if the view is
	 * a TextView, which includes Button; otherwise only visibility and the listener change.
	 */
	public void setPositiveButton(String text, DialogInterface.OnClickListener listener)
	{
		positiveButton.setVisibility(View.VISIBLE);
		if (positiveButton instanceof TextView)
		{
			((TextView) positiveButton).setText(text);
		}
		positiveListener = listener;
	}
	
	public void setPositiveButtonRes(int resId, DialogInterface.OnClickListener listener)
	{
		setPositiveButton(context.getString(resId), listener);
	}
	
	public void setNegativeButton(String text, DialogInterface.OnClickListener listener)
	{
		negativeButton.setVisibility(View.VISIBLE);
		if (negativeButton instanceof TextView)
		{
			((TextView) negativeButton).setText(text);
		}
		negativeListener = listener;
	}
	
	public void setNegativeButtonRes(int resId, DialogInterface.OnClickListener listener)
	{
		setNegativeButton(context.getString(resId), listener);
	}
	
	/**
	 * See {@link Dialog#show()}.
	 */
	public void show()
	{
		if (listener != null){
			listener.onShow(CustomDialog.this);
		}
		switch(sizeMode)
		{
			case 0:
			case 1:
				Window dialogWindow = dialog.getWindow(); 
				WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值 
				WindowManager wm = dialogWindow.getWindowManager();
				Display display = wm.getDefaultDisplay();
				// Sizes come from the resource display metrics in pixels. For example, on a 1080
				// by 1920 screen, widthMode 0 gives 1052 and widthMode 1 gives 1060.
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				int screenWidth = metrics.widthPixels;
				int screenHeight = metrics.heightPixels;
				// 宽度
				switch(widthMode)
				{
					case 0:
						lp.width = Math.min(screenWidth, screenHeight)- 28;
						break;
					case 1:
						lp.width = screenWidth-20;
						break;
				}
				dialogWindow.setAttributes(lp); 
				break;
			default:
				break;
		}
		
		// Touching outside the window no longer closes the dialog.
		dialog.setCanceledOnTouchOutside(false); 
		
		dialog.show();
		
	}
	/**
	 * See {@link Dialog#dismiss()}.
	 */
	public void dismiss()
	{
		dialog.dismiss();
		if (listener != null)
		{
			listener.onDismiss(CustomDialog.this);
		}
		
	}
	@Override
	public void onClick(View v)
	{
		// The listener runs before dismiss, so it still sees the dialog showing. Both listeners
		// receive the wrapped Dialog, not this object, with BUTTON_POSITIVE or BUTTON_NEGATIVE.
		if (v == positiveButton)
		{
			if (interceptor == null || interceptor.intercept(0)){
				if (positiveListener != null)
				{
					positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
				dismiss();
			}
		}
		else if (v == negativeButton)
		{
			if (interceptor == null || interceptor.intercept(1)){
				if (negativeListener != null)
				{
					negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
				dismiss();
			}
		}
	}
	
}
