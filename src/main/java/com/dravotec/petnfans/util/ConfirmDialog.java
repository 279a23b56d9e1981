package com.dravotec.petnfans.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dravotec.petnfans.R;

public class ConfirmDialog extends Dialog {
    public enum DialogType {
        TYPE_TEXT_ONE_BUTTON,
        TYPE_TEXT_TWO_BUTTON
    }

    private final TextView titleView;
    private final ViewGroup body;
    private final TextView messageView;
    private final Button negativeButton;
    private final Button positiveButton;
    private View.OnClickListener negativeListener;
    private View.OnClickListener positiveListener;

    public ConfirmDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.confirm_dialog);
        titleView = (TextView) findViewById(R.id.confirm_dialog_title);
        body = (ViewGroup) findViewById(R.id.confirm_dialog_body);
        messageView = (TextView) findViewById(R.id.confirm_dialog_message);
        negativeButton = (Button) findViewById(R.id.confirm_dialog_negative);
        positiveButton = (Button) findViewById(R.id.confirm_dialog_positive);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    negativeListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener != null) {
                    positiveListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setType(DialogType type) {
        negativeButton.setVisibility(type == DialogType.TYPE_TEXT_TWO_BUTTON ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setPositiveText(CharSequence text) {
        positiveButton.setText(text);
    }

    public void setPositiveText(int resId) {
        positiveButton.setText(resId);
    }

    public void setPositiveListener(View.OnClickListener listener) {
        positiveListener = listener;
    }

    public void setNegativeListener(View.OnClickListener listener) {
        negativeListener = listener;
    }

    @Override
    public void setContentView(View view) {
        messageView.setVisibility(messageView.length() > 0 ? View.VISIBLE : View.GONE);
        body.addView(view);
    }
}
