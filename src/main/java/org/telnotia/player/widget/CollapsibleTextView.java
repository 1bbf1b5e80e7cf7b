package org.telnotia.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telnotia.player.R;

/**
 * A detail text that shows its first lines only, with a "More" / "Less" switch below it that
 * opens and closes the whole text.
 */
public class CollapsibleTextView extends LinearLayout implements View.OnClickListener {
    private static final int COLLAPSED_LINES = 2;

    private TextView mContent;
    private TextView mSwitch;
    private boolean isExpanded = false;

    public CollapsibleTextView(Context context) {
        super(context);
        init(context);
    }

    public CollapsibleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.collapsible_text_view, this);
        mContent = (TextView) findViewById(R.id.collapsible_content);
        mSwitch = (TextView) findViewById(R.id.collapsible_switch);
        mSwitch.setOnClickListener(this);
        initState();
    }

    /**
     * Back to the collapsed state, as a row shows a new item.
     */
    public void initState() {
        isExpanded = false;
        mContent.setMaxLines(COLLAPSED_LINES);
        mSwitch.setText(R.string.online_detail_more);
    }

    public void setDetail(CharSequence text, TextView.BufferType type) {
        mContent.setText(text, type);
    }

    @Override
    public void onClick(View v) {
        isExpanded = !isExpanded;
        mContent.setMaxLines(isExpanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
        mSwitch.setText(isExpanded ? R.string.online_detail_less : R.string.online_detail_more);
    }
}
