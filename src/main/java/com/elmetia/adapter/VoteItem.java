/*
 * Shows one option of a topic's vote as a row. The row holds a numbered title, an optional image
 * or video thumbnail, and either a check box for voting or the option's count, percent and
 * proportional bar once results are shown. The constructor copies what the row needs from the
 * topic and works out whether the option has a matching child topic; options without one show as
 * removed and ignore clicks. bindHolder picks the layout from viewType, and afterBind attaches the
 * image and row clicks that report to the listener. The shared static clickDisabled flag turns row
 * clicks off.
 */
package com.elmetia.adapter;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.LayoutMetrics;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.model.Topic;
import com.elmetia.model.Vote;
import com.elmetia.model.VideoModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

import java.util.ArrayList;

public class VoteItem extends ListItem
{
	static class ViewHolder
	{
		ImageView images;
		ImageView videoPlay;
		ImageView videoPlayMask;
		TextView title;
		CheckBox check;
		View root;
		TextView bar;
		TextView percent;
		LinearLayout layout;
	}

	private String imageUrl;
	private String title;

	private boolean checked;
	private boolean noImage;
	private int voteCount;
	private boolean highlighted;
	private int displayType;
	private int viewType;
	public VideoModel voteData;
	public Vote.VoteOption option;
	public Topic topic;
	public Topic selectedTopic;
	private int totalVotes;
	private boolean votedByMe;
	public int optionIndex;
	public int itemId;
	public int childTopicId;
	public ArrayList matchedTypeIds;
	public int matchedTypeId;
	/**
	 * Static, so one value is shared by every VoteItem, and each constructor sets it back to
	 * false.
	 */
	public static boolean clickDisabled = false;

	public VoteItem(EmojiInputListener listener, Topic topic, int position, boolean checked, boolean highlighted)
	{
		setItemListener(listener);

		this.optionIndex = position;
		this.option = topic.voteData.options.get(position);
		this.topic = topic;
		this.highlighted = highlighted; // 本地高亮状态
		// Entry i holds option i's typeId when a child topic has that topicId, otherwise 0. itemId
		// == matchedTypeId therefore marks an option with a matching child topic, and the
		// display, preview and click code below all test it.
		this.matchedTypeIds = new ArrayList();
		// For example, option typeIds 5 and 7 with one child topic 7 give the list 0, 7. At
		// position 1, itemId 7 equals matchedTypeId 7; at position 0, itemId 5 differs from 0. An
		// option whose typeId is itself 0 also compares equal.
		for (int i = 0; i < topic.voteData.options.size(); i++)
		{
			// itemId and childTopicId are scratch values here; itemId is reset to this position's
			// typeId after the loop.
			this.itemId = topic.voteData.options.get(i).typeId;
			this.matchedTypeIds.add(0);
			for (int j = 0; j < topic.voteData.childTopics.size(); j++)
			{
				this.childTopicId = (int) topic.voteData.childTopics.get(j).topicId;
				if (this.itemId == this.childTopicId)
				{
					this.matchedTypeIds.set(i, this.childTopicId);
				}
			}
		}
		// The raw list holds Integers as Objects, so the value goes through String.valueOf and
		// parseInt to become an int.
		this.matchedTypeId = Integer.parseInt(String.valueOf(this.matchedTypeIds.get(position)));
		this.itemId = topic.voteData.options.get(position).typeId;

		// voteData and selectedTopic stay null when no child topic matches this option's typeId.
		// vote() passes them on only for matched options.
		for (Topic childTopic : topic.voteData.childTopics)
		{
			if (childTopic.topicId == this.option.typeId)
			{
				voteData = childTopic.videoStyle;
				this.selectedTopic = childTopic;
				break;

			}
		}

		this.ownedLifecycle = new com.elmetia.image.ImageLoader(this, BitmapCaches.getInstance().getThumbCache());
		this.displayType = this.topic.voteData.type;
		// 2 when the vote time left (styleOptions.duration) is 0 or less, else 1 if the topic is
		// already voted and 0 if not.
		this.viewType = this.topic.styleOptions.duration > 0 ? (this.topic.voteData.voted ? 1 : 0) : 2;
		// counters is read at the same position as options, so both lists need an entry there.
		this.votedByMe = this.topic.voteData.counters.get(position).selected;
		this.totalVotes = this.topic.voteData.total;
		this.voteCount = this.topic.voteData.counters.get(position).count;
		this.imageUrl = this.topic.voteData.options.get(position).iconUrl;
		this.title = this.topic.voteData.options.get(position).desc;
		this.noImage = hasNoImages(topic);
		this.checked = checked;
		clickDisabled = false;
	}

	@Override
	public Keyed getModel()
	{
		return option;
	}

	@Override
	public String getKey()
	{
		return optionIndex + "";
	}

	protected ViewHolder createViewHolder(View root)
	{
		ViewHolder holder = new ViewHolder();
		holder.images = (ImageView) root.findViewById(R.id.lanvotec_vote_images);
		holder.videoPlay = (ImageView) root.findViewById(R.id.lanvotec_vote_video_play);
		holder.videoPlayMask = (ImageView) root.findViewById(R.id.lanvotec_vote_video_play_mask);
		holder.title = (TextView) root.findViewById(R.id.lanvotec_vote_title);
		holder.check = (CheckBox) root.findViewById(R.id.lanvotec_vote_check);
		holder.bar = (TextView) root.findViewById(R.id.lanvotec_vote_bar);
		holder.percent = (TextView) root.findViewById(R.id.lanvotec_vote_percent);
		holder.layout = (LinearLayout) root.findViewById(R.id.lanvotec_vote_layout);
		holder.root = root;

		return holder;
	}

	/**
	 * 计算票占票数的百分比
	 */
	private int getVotePercent()
	{
		int percent = 0;
		if (this.voteCount > 0 && this.totalVotes > 0)
		{
			// Integer division truncates, so 1 vote of 3 gives 33.
			percent = this.voteCount * 100 / this.totalVotes;
		}
		return percent;
	}

	/**
	 * 获取条码的宽度
	 */
	private int getBarWidth()
	{
		Resources resources = SdkCore.getAppContext().getResources();
		int maxWidth = 0;
		int cardPadding = resources.getDimensionPixelSize(R.dimen.kt_card_hpadding);
		// Without an image, the bar may span the list width less two card paddings and one more
		// padding. With an image, the image width is also taken off.
		if (TextUtils.isEmpty(imageUrl))
		{
			maxWidth = LayoutMetrics.listRect.width() - 2 * cardPadding - resources.getDimensionPixelSize(R.dimen.kt_card_hpadding);
		}
		else
		{
			maxWidth = LayoutMetrics.listRect.width() - 2 * cardPadding - resources.getDimensionPixelSize(R.dimen.kt_vote_image_width)
					- resources.getDimensionPixelSize(R.dimen.kt_card_hpadding);
		}
		// When other options show images but this one has none, the image width is still reserved
		// so the bar's full length matches theirs.
		if (!noImage && TextUtils.isEmpty(imageUrl))
		{
			maxWidth = LayoutMetrics.listRect.width() - 2 * cardPadding - resources.getDimensionPixelSize(R.dimen.kt_vote_image_width)
					- resources.getDimensionPixelSize(R.dimen.kt_card_hpadding);
		}
		// The width is scaled by this option's share, so a maximum of 600 with 30 of 120 votes
		// gives 150.
		return (int) (maxWidth * ((double) this.voteCount / (double) this.totalVotes));
	}

	/**
	 * True when options is null or no option has an icon URL. One icon anywhere makes every row
	 * keep an image slot.
	 */
	public boolean hasNoImages(Topic topic)
	{
		if (topic.voteData.options != null)
			for (int i = 0; i < topic.voteData.options.size(); i++)
			{
				if (!TextUtils.isEmpty(topic.voteData.options.get(i).iconUrl))
					return false;
			}
		return true;
	}

	@Override
	protected void bindHolder(Object holderObj, boolean isFlipping)
	{
		ViewHolder holder = (ViewHolder) holderObj;
		if (option.type == 1)
		{// 当 type == 1的时候显示视频展位图
			holder.videoPlay.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.videoPlay.setVisibility(View.GONE);
		}
		if (option != null && holder != null)
		{
			if (noImage)
			{
				holder.images.setVisibility(View.GONE);
			}
			else if (!TextUtils.isEmpty(this.imageUrl))
			{
				this.ownedLifecycle.load(
						CommonUtils.appendImageSize(this.imageUrl, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall),
						holder.images, !isFlipping);
				holder.images.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE keeps the image slot's space, so this row lines up with rows that have
				// images.
				holder.images.setVisibility(View.INVISIBLE);
			}
			holder.title.setText((this.optionIndex + 1) + ". " + this.title);
		}

		// Result view, used once the topic is voted (1) or its time is up (2).
		if (this.viewType == 2 || this.viewType == 1)
		{
			if (itemId == matchedTypeId)
			{
				holder.videoPlayMask.setVisibility(View.GONE);
			}
			else
			{
				// An option without a matching child topic is shown as removed, in place of its
				// image and title.
				holder.videoPlayMask.setVisibility(View.VISIBLE);
				holder.images.setVisibility(View.GONE);
				holder.title.setText(R.string.kt_content_already_removed);
			}
			Resources resources = SdkCore.getAppContext().getResources();
			// True when any of votedByMe, highlighted or checked is true.
			boolean selected = votedByMe ? votedByMe : (this.highlighted ? this.highlighted : checked);
			if (selected)
			{
				holder.layout.setBackgroundColor(resources.getColor(R.color.kt_theme_highlighted_item_background));
				// The count passes through insertSeparators in groups of 3, followed by the
				// percent in parentheses and the voted label.
				holder.percent.setText(CommonUtils.insertSeparators(Integer.toString(this.voteCount), 3) + " ("
						+ getVotePercent() + "%" + ")" + SdkCore.getAppContext().getString(R.string.kt_voted));
			}
			else
			{
				holder.layout.setBackgroundResource(R.drawable.lanvotec_listview_item_bg);
				holder.percent.setText(CommonUtils.insertSeparators(Integer.toString(this.voteCount), 3) + " ("
						+ getVotePercent() + "%" + ")");
			}
			holder.check.setVisibility(View.GONE);
			holder.percent.setTextAppearance(SdkCore.getAppContext(), R.style.lanvotec_secondary_text_light);
			holder.bar.setWidth(getBarWidth());
		}
		else if (this.viewType == 0)
		{
			// In the voting view, both display types hide the bar and title, and the option's text
			// moves into the percent view.
			if (this.displayType == 1)
			{
				holder.bar.setVisibility(View.GONE);
				holder.title.setVisibility(View.GONE);
			}
			else if (this.displayType == 2)
			{
				holder.bar.setVisibility(View.GONE);
				holder.title.setVisibility(View.GONE);
			}
			holder.percent.setTextAppearance(SdkCore.getAppContext(), R.style.lanvotec_menu_text);
			if (itemId == matchedTypeId)
			{
				holder.percent.setText(this.title);
				holder.videoPlayMask.setVisibility(View.GONE);
			}
			else
			{
				holder.videoPlayMask.setVisibility(View.VISIBLE);
				holder.images.setVisibility(View.GONE);
				holder.percent.setText(R.string.kt_content_already_removed);
			}
			// The check box follows the checked field, which the click handlers and onEvent
			// change.
			holder.check.setChecked(checked);
		}
		holder.root.setEnabled(true);
		holder.root.setClickable(true);
	}

	public void vote()
	{
		// Preview is refused with the same version-support toast when the feature switch's
		// blockedKey is osVersion or plugin, compared ignoring case.
		FeatureSwitch.SwitchState st = FeatureFlags.MediaUtils.getSwitchState();
		if ("osVersion".equalsIgnoreCase(st.blockedKey))
		{
			CommonUtils.showToast(R.string.kt_app_version_support);
		}
		else if ("plugin".equalsIgnoreCase(st.blockedKey))
		{
			CommonUtils.showToast(R.string.kt_app_version_support);
		}
		else
		{
			// Only options with a matching child topic send the view statistic and open the video
			// preview on the current page.
			if (itemId == matchedTypeId)
			{
				PageUtils.sendViewStatistic(this.itemId);
				PageUtils.showVideoPreview(this.voteData, this.selectedTopic, (BasePage) OverlayController.getPanel().getCurrentPage());
			}
		}
	}

	@Override
	protected void afterBind(Object holderObj)
	{
		final ViewHolder holder = (ViewHolder) holderObj;
		holder.images.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onSafeClick(View view)
			{
				// Video options open the preview through vote(); other options report code 3 with
				// the image URL.
				if (VoteItem.this.option.type == 1)
				{
					if (itemId == matchedTypeId)
					{
						vote();
					}
				}
				else
				{
					notifyListener(3, imageUrl);
				}
			}
		});
		// Read at bind time, so a row bound while the flag is set gets no row click handler until
		// it is bound again.
		if (clickDisabled)
		{
			holder.root.setOnClickListener(null);
		}
		else
		{
			holder.root.setOnClickListener(new ThrottledClickListener()
			{
				@Override
				public void onSafeClick(View view)
				{
					// Checked again at click time, because the shared flag can change after
					// binding.
					if (clickDisabled)
						return;
					// Display type 1 only marks an unchecked matched option and reports code 1
					// with this item; it never unchecks.
					if (displayType == 1)
					{
						if (!checked)
						{
							if (itemId == matchedTypeId)
							{
								checked = true;
								notifyListener(1, VoteItem.this);
							}
						}
					}
					// Display type 2 toggles the check box, reporting code 2 on uncheck and code 1
					// on check, for matched options only.
					if (displayType == 2)
					{
						if (holder.check.isChecked())
						{
							if (itemId == matchedTypeId)
							{
								holder.check.setChecked(false);
								notifyListener(2, VoteItem.this);
							}

						}
						else
						{
							if (itemId == matchedTypeId)
							{
								holder.check.setChecked(true);
								notifyListener(1, VoteItem.this);
							}
						}
					}
				}

				@Override
				public long getInterval()
				{
					return 200;
				}
			});
		}
	}

	@Override
	public void onEvent(int what, int from, Object data)
	{
		super.onEvent(what, from, data);

		// Base handling runs first. Event 1 then clears checked, which the view shows on the next
		// bind.
		switch (what)
		{
			case 1:
			{
				checked = false;
				break;
			}
		}
	}

	@Override
	public void release()
	{
		option = null;
		super.release();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.kt_vote_item;
	}

	@Override
	protected Object createHolder(View itemView)
	{
		return createViewHolder(itemView);
	}
}
