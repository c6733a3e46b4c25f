/*
 * Builds a paged emoji keyboard that writes into an EditText. initViews splits
 * EmojiHelper.emojiCodes into fixed-size pages. Each page ends with a delete cell, is padded with
 * dummy cells, and the set is bracketed by two empty margin pages. bindEmojiPages turns every page
 * into a grid adapter for the ViewPager and keeps the PageIndicator in step with the real pages.
 * Cell taps come back through onItemEvent to insertEmoji, which edits the field at the cursor. The
 * pages list is shared by both steps, so initViews must run before bindEmojiPages, as
 * onViewCreated does.
 */
package com.elmetia.core.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.util.KeyboardUtil;
import com.elmetia.adapter.EmojiCellItem;
import com.elmetia.adapter.PagedItem;
import com.elmetia.core.EmojiPagerAdapter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.model.EmojiItem;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.v4.view.ViewPager;
import com.elmetia.tools.EmojiHelper;
import com.elmetia.widget.PageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EmojiInputPage extends BasePage implements EmojiInputListener {
    private EditText                inputField;
    private ViewPager               viewPager;
    private List<ArrayList<String>> pages;
    private PageIndicator           indicator;
    private int                     selectedPage = 0;
    /**
     * These are defaults only; the constructor always replaces both, and their product is the
     * number of cells on one page.
     */
    private int                     columns      = 2;
    private int                     rows         = 8;

    public EmojiInputPage(Context context, EditText tv, int columns, int rows) {
        super(context);
        this.inputField = tv;
        this.columns = columns;
        this.rows = rows;
    }

    public void setInputField(EditText inputField) {
        this.inputField = inputField;
    }

    @Override
    protected void configure(PageConfig config) {
        super.configure(config);
        config.layoutId = R.layout.lanvotec_input_emoji_layout;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        initViews(view);
        bindEmojiPages();
    }

    private void initViews(View v) {
        viewPager = (ViewPager) v.findViewById(R.id.lanvotec_input_emoji_vp_contains);
        indicator = (PageIndicator) v.findViewById(R.id.lanvotec_input_emoji_dot);
        indicator.setDrawable(R.drawable.lanvotec_input_emoji_dot_normal_backgrount);
        indicator.setSelectedDrawable(R.drawable.lanvotec_input_emoji_dot_select_backgrount);
        pages = new ArrayList<ArrayList<String>>();
        ArrayList<String> temp;
        // One cell per page is kept for delete, so each page shows pageCount - 1 codes. With 7
        // columns, 3 rows and 45 codes there are 21 cells and 20 codes per page, so pages start at
        // 0, 20 and 40. The last page then holds 5 codes, 15 dummy cells and delete.
        int pageCount = columns * rows;
        int count = EmojiHelper.emojiCodes.size();
        if (count > 0) {
            // One page to add margin to the left.
            pages.add(new ArrayList<String>());
        }
        for (int startPos = 0; startPos < count; startPos += pageCount - 1) {
            temp = new ArrayList<String>();
            for (int index = 0; index < pageCount - 1; index++) {
                int pos = startPos + index;
                if (pos < count) {
                    temp.add(EmojiHelper.emojiCodes.get(pos));
                } else {
                    // Padding gives every page the same cell count, so delete always sits in the
                    // last cell; insertEmoji ignores these cells.
                    temp.add("dummy");
                }
            }
            temp.add("delete");
            pages.add(temp);
        }
        // One page to add margin to the right.
        if (count > 0) {
            pages.add(new ArrayList<String>());
        }
        // The two margin pages are not counted, so in the 45-code example pages has 5 entries and
        // the indicator shows 3 dots.
        indicator.setNum(pages.size() - 2);
        indicator.setSpacing(getPageContext().getResources().getDimensionPixelSize(R.dimen.lanvotec_default_gap));

        // A single real page needs no dots.
        if (pages.size() - 2 <= 1) {
            indicator.setVisibility(View.GONE);
        }
    }

    private void bindEmojiPages() {
        showContent();
        List pageables = new ArrayList();
        ListItem item;
        ArrayList<String> page;
        int size = pages.size();
        for (int i = 0; i < size; i++) {
            page = pages.get(i);
            int s = page == null ? 0 : page.size();
            List<ListItem> emojiIcons = new ArrayList<ListItem>();
            if (s > 0) {
                for (int j = 0; j < s; j++) {
                    EmojiItem ee = new EmojiItem(page.get(j));
                    item = new EmojiCellItem(getPageContext(), ee, this);
                    emojiIcons.add(item);
                }
            }
            // Margin pages have no codes and get an empty adapter, so they show as blank pages at
            // each end.
            pageables.add(new PagedItem(new ItemAdapter(getPageContext(), null, emojiIcons), rows));
        }

        EmojiPagerAdapter adapter = new EmojiPagerAdapter(getPageContext(), pageables);
        viewPager.setAdapter(adapter);
        // One more page at the start and at the end of ViewPager, as a margin.
        // So, we should offset the index of PagerIndicator.
        viewPager.setCurrentItem(1);
        // selectedPage is the indicator index, one less than the pager position, so pager item 1
        // maps to dot 0.
        selectedPage = 0;
        viewPager.a((new ViewPager.d() {

            @Override
            public void b(int position) {

            }

            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void a(int position) {
                // Decrease one page as margin in ViewPager.
                selectedPage = position - 1;
                // Landing on either margin page sends the pager back to the neighbouring real
                // page.
                if (position == pages.size() - 1 || position == 0) {
                    if (position == 0) {
                        viewPager.setCurrentItem(position + 1);
                    } else {
                        viewPager.setCurrentItem(position - 1);
                    }
                }
                indicator.setSelection(selectedPage);
            }
        }));
    }

    private void insertEmoji(EmojiItem data) {
        KeyboardUtil.hideKeyboard(inputField);
        // The selection start is the cursor position where text is inserted or deleted.
        int position = inputField.getSelectionStart();
        String code = data.code;
        if ("delete".equals(code)) {
            String inputText = inputField.getText().toString();
            if (position > 0) {
                String content = null;
                // The two characters before the cursor are tested together; with the cursor at 1,
                // content stays null and only one character is removed.
                if (position >= 2) {
                    content = inputText.substring(position - 2, position);
                }
                // try to delete emoji character
                Pattern emoji = Pattern
                        .compile(
                                "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]|\u2b55\ufe0f",
                                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                // A match removes both characters at once; otherwise only the single character
                // before the cursor goes.
                if (content != null && emoji.matcher(content).matches()) {
                    this.inputField.getText().delete(position - 2, position);
                } else {
                    this.inputField.getText().delete(position - 1, position);
                }
            }
        } else if (!"dummy".equals(code) && !TextUtils.isEmpty(code)) {
            CharSequence c = EmojiHelper.replaceEmoji(getPageContext(), (CharSequence) code);
            inputField.getText().insert(position, c);
        }
    }

    @Override
    public void onItemEvent(ListItem item, int event, Object data) {
        // Only event 1000 is handled, and its data is expected to be the EmojiItem of the tapped
        // cell; other events are ignored.
        switch (event) {
            case 1000:
                insertEmoji((EmojiItem) data);
                break;
            default:
                break;
        }
    }
}
