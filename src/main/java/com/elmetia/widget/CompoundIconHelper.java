/*
 * Wraps an inflated view and updates its icon and text children by id on each call. It holds no
 * child references and skips any child that the layout lacks. The icon's selected state drives its
 * look, and an optional scale animation plays only when that state really changes. One text child
 * serves as either a label or a badge count.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.sdk.R;
import com.elmetia.tools.Tools;

public class CompoundIconHelper
{
	private View rootView;
	
	public CompoundIconHelper(Context context,View v)
	{
		rootView = v;
	}
	public void setIconResource(int res)
	{
		ImageView image = (ImageView) rootView.findViewById(R.id.kt_compoundicon_icon);
		if (image != null)
		{
			image.setImageResource(res);
		}
	}

	public void setIconSelected(Context context,boolean selected)
	{
		setIconSelectedAnimated(context,selected, false);
	}

	public void setIconSelectedAnimated(Context context,boolean selected, boolean animated)
	{
		ImageView image = (ImageView) rootView.findViewById(R.id.kt_compoundicon_icon);
		if (image != null)
		{
			// Compared before setSelected, since the old state is lost afterwards; clearing first
			// stops a running animation from carrying over.
			boolean statusChanged = image.isSelected() != selected;
			image.clearAnimation();
			image.setSelected(selected);

			if (statusChanged && animated)
			{
				playIconAnimation(context);
			}
		}
	}

	public void setCompoundText(String txt)
	{
		TextView text = (TextView) rootView.findViewById(R.id.kt_compoundicon_text);
		if (text != null)
		{
			text.setVisibility(View.VISIBLE);
			text.setText(txt);
		}
	}
	
	public void setBadgeCount(int count)
	{
		TextView textView = (TextView) rootView.findViewById(R.id.kt_compoundicon_text);
		if (textView != null)
		{
			// A zero or negative count hides the badge and leaves its old text in place.
			textView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			if (count > 0)
			{
				String text = Tools.formatCount(count);
				textView.setText(text);				
			}
		}
	}
	
	public void playIconAnimation(Context context)
	{
		ImageView image = (ImageView) rootView.findViewById(R.id.kt_compoundicon_icon);
		if (image != null)
		{
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.lanvotec_icon_scale);
			anim.setRepeatCount(0);
			image.startAnimation(anim);
		}
	}
	
	public View getRootView()
	{
		return rootView;
	}
}
