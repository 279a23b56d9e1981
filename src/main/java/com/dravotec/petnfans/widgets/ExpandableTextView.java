package com.dravotec.petnfans.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dravotec.petnfans.activity.ActivityCallbacks;

public class ExpandableTextView extends TextView {
    private static final int COLLAPSED_LINES = 3;

    private boolean expanded;
    private ActivityCallbacks.IntCountListener commentListener;
    private int position;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!expanded && isTruncated()) {
                    expanded = true;
                    setMaxLines(Integer.MAX_VALUE);
                } else if (commentListener != null) {
                    commentListener.onCountChanged(position);
                }
            }
        });
    }

    public void setCommentListener(ActivityCallbacks.IntCountListener listener, int position) {
        this.commentListener = listener;
        this.position = position;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (expanded) {
            expanded = false;
            setMaxLines(COLLAPSED_LINES);
        }
        super.setText(text, type);
    }

    private boolean isTruncated() {
        Layout layout = getLayout();
        if (layout == null || layout.getLineCount() == 0) {
            return false;
        }
        return layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
    }
}
