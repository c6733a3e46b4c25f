/*
 * Wraps a promotion unit as a list row whose view comes from the unit itself rather than from a
 * layout. createView asks the unit for a fresh view each time, and isViewTagValid returning false
 * rejects every reused view.
 */
package com.elmetia.adapter;

import android.view.View;

import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.promotion.KTPromoteUnit;

import java.util.HashMap;

/**
 * 推广单元的ListItem
 */
public class PromoteUnitAdapter extends ListItem
{

	public KTPromoteUnit promoteUnit;

	private HashMap viewParams;


	public PromoteUnitAdapter( )
	{ 

	}
	
	public KTPromoteUnit getPromoteUnit()
	{
		return promoteUnit;
	}
	
	public Keyed getModel()
	{
		return null;
	}

	@Override
	public String getKey()
	{
		return this.promoteUnit.getUnitId();
	}

	protected boolean isViewTagValid(Object data)
	{
		return false;
	}

	@Override
	public View createView(View convertView)
	{
		View v = null;
		// With no unit set, createView returns null.
		if(this.promoteUnit!=null)
		{
			v = promoteUnit.getView(SdkCore.getAppContext(), viewParams);
			if(v!=null){
			v.setVisibility(View.VISIBLE);	}
			return v;
		}
		return v;
	}
	
	public void release()
	{
		this.promoteUnit = null; 
		super.release();
	}

}
