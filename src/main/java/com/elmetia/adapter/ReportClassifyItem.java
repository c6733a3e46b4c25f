package com.elmetia.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.draft.TopicReportController;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.sdk.R;

/**
 * Row of the report page: one report type with a check box. One type is checked at a time; a tap
 * checks this one and reports 2000 with its ReportType, a tap on the checked one clears it and
 * reports 2000 with null.
 */
public class ReportClassifyItem extends ListItem {

	static class ViewHolder {
		View root;
		TextView name;
		CheckBox check;
	}

	private KTBaseInfo.ReportType reportType;

	public ReportClassifyItem(KTBaseInfo.ReportType reportType, EmojiInputListener listener) {
		this.reportType = reportType;
		setItemListener(listener);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_adapter_item_report_classify;
	}

	@Override
	protected Object createHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.root = v;
		holder.name = (TextView) v.findViewById(R.id.lanvotec_report_classify_name);
		holder.check = (CheckBox) v.findViewById(R.id.lanvotec_report_classify_check);
		return holder;
	}

	@Override
	protected void bindHolder(Object obj, boolean scrolling) {
		ViewHolder holder = (ViewHolder) obj;
		holder.name.setText(reportType.reportName);
		boolean checked = TopicReportController.selectedClassify == reportType;
		holder.check.setChecked(checked);
		// A recycled view that now shows the chosen type becomes the box to clear on the next
		// choice.
		if (checked) {
			TopicReportController.selectedCheckBox = holder.check;
		}
	}

	@Override
	protected void afterBind(Object obj) {
		final ViewHolder holder = (ViewHolder) obj;
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TopicReportController.selectedClassify == reportType) {
					holder.check.setChecked(false);
					TopicReportController.selectedCheckBox = null;
					notifyListener(2000, null);
				} else {
					if (TopicReportController.selectedCheckBox != null) {
						TopicReportController.selectedCheckBox.setChecked(false);
					}
					holder.check.setChecked(true);
					TopicReportController.selectedCheckBox = holder.check;
					notifyListener(2000, reportType);
				}
			}
		});
	}

	@Override
	public Keyed getModel() {
		return reportType;
	}

	@Override
	public String getKey() {
		return reportType.getKey();
	}
}
