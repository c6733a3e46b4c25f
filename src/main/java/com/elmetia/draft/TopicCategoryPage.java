/*
 * Lets the user pick the category of a TopicDraft passed in richParams under "draft". It lists the
 * names from KTBaseInfo.topicCategories in a wrapping layout and preselects the draft's current
 * category, or writes the first category's id into the draft when it has none. A tapped category's
 * id is written straight into the same draft object.
 */
package com.elmetia.draft;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.KTBaseInfo.TopicCategory;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.topic.TopicDraft;
import com.elmetia.widget.KTLineWrapLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * the page for choosing a topic's category
 */
public class TopicCategoryPage extends BasePage
{
	/**
	 * Needed whenever categories exist, because bindCategories reads and writes its category
	 * field.
	 */
	private TopicDraft draft;
	KTLineWrapLayout categoryLayout;
	
	public TopicCategoryPage(Context context, Intent intent,HashMap<String, Object> richParams)
	{
		super(context, intent,richParams);
		if (richParams != null) {
			draft = (TopicDraft) richParams.get("draft");
		}
	}
	
	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.kt_topic_category;
	}
	
	@Override
	protected void onViewCreated(Context context, View view){
		super.onViewCreated(context, view);
		bindCategories(view, true);
		showContent();
	}
	
	/**
	 * The first view passed to bindCategories is kept and used for every later lookup.
	 */
	private View rootView;
	private void bindCategories(View contentView, boolean useRoot){
		if(rootView == null)
			rootView = contentView;
		categoryLayout = (KTLineWrapLayout)rootView.findViewById(R.id.lanvotec_topic_category_layout);
		final ArrayList<TopicCategory> categories = KTBaseInfo.topicCategories;
		final ArrayList<String> s = new ArrayList<String>();
		// With no categories the layout gets an empty list and the draft is left unchanged.
		if(categories.size() > 0){
			int i = 0;
			// Selects the entry whose id equals the draft's category, e.g. ids [3, 7] with
			// draft.category 7 selects index 1; if draft.category is 0 afterwards, it becomes 3,
			// the first id.
			for(TopicCategory cate : categories){
				s.add(cate.categoryName);
				// select the draft's current category
				if(cate.categoryId == this.draft.category){
					this.draft.category = categories.get(i).categoryId;
					categoryLayout.setSelectIndex(i);
				}
				i ++;
			}
			if(this.draft.category == 0)
				this.draft.category = categories.get(0).categoryId;
		}
		categoryLayout.setData(s);
		categoryLayout.setOnItemClickListener(new KTLineWrapLayout.OnItemClickListener() {
			
			@Override
			public void onItemClick(View view, String item) {
				String cate = ((TextView)view).getText().toString();
				for(int i=0; i<categories.size();i++){
					// A tap is matched by checking whether the tapped text ends with each category
					// name; every match is selected in turn, so the last matching category wins.
					if(cate.endsWith(categories.get(i).categoryName)){
						categoryLayout.setSelectIndex(i);
						TopicCategoryPage.this.draft.category = categories.get(i).categoryId;
					}
				}
			}
		});
	}


	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}
	
	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}
}
