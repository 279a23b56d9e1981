package com.dravotec.petnfans.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.dravotec.petnfans.R;
import com.dravotec.petnfans.activity.ActivityCallbacks;

public class RatingDialog extends Dialog {
    private final RatingBar ratingBar;
    private final EditText commentText;
    private final Button deleteButton;
    private final Button saveButton;
    private ActivityCallbacks.ValueListener valueListener;
    private ActivityCallbacks.DoneListener doneListener;

    public RatingDialog(Context context, float rating) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rating_dialog);
        setCanceledOnTouchOutside(true);
        ratingBar = (RatingBar) findViewById(R.id.rating_dialog_rating);
        commentText = (EditText) findViewById(R.id.rating_dialog_comment);
        deleteButton = (Button) findViewById(R.id.rating_dialog_delete);
        saveButton = (Button) findViewById(R.id.rating_dialog_save);
        ratingBar.setRating(rating);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (valueListener != null) {
                    String comment = commentText.getVisibility() == View.VISIBLE ? commentText.getText().toString() : "";
                    valueListener.onValue(comment, ratingBar.getRating());
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (doneListener != null) {
                    doneListener.onDone();
                }
            }
        });
    }

    public void setSaveButtonText(int resId) {
        saveButton.setText(resId);
    }

    public void setCommentText(String comment) {
        commentText.setText(comment);
    }

    public void setCommentVisibility(int visibility) {
        commentText.setVisibility(visibility);
        deleteButton.setVisibility(visibility);
    }

    public void setValueListener(ActivityCallbacks.ValueListener listener) {
        valueListener = listener;
    }

    public void setDoneListener(ActivityCallbacks.DoneListener listener) {
        doneListener = listener;
    }
}
