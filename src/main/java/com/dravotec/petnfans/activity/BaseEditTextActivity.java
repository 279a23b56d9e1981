package com.dravotec.petnfans.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.dravotec.petnfans.R;
import com.dravotec.petnfans.util.ToastUtil;

/**
 * Edits one text field for the screen that started it, which gets the text back under {@code RESULT_TEXT}.
 */
public class BaseEditTextActivity extends BaseActivity {

    private EditText editText;
    private boolean allowNull;
    private int leastLength;

    public BaseEditTextActivity() {
        super("");
        showHomeAsUp = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_edit_text);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        allowNull = intent.getBooleanExtra("BOOLEAN_ALLOW_NULL", true);
        leastLength = intent.getIntExtra("INT_LEAST_TEXT_LENGTH", 0);

        editText = (EditText) findViewById(R.id.activity_base_edit_text_edittext);
        String keyboardType = intent.getStringExtra("KEYBOARD_TYPE");
        if ("TYPE_PHONE_NUMBER".equals(keyboardType)) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if ("TYPE_CAP_WORDS".equals(keyboardType)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        if (intent.getBooleanExtra("BOOLEAN_SINGLE_LINE", false)) {
            editText.setSingleLine(true);
        } else if (intent.getIntExtra("INT_TEXT_MAX_LINE", 0) > 0) {
            editText.setMaxLines(intent.getIntExtra("INT_TEXT_MAX_LINE", 0));
        }
        int maxLength = intent.getIntExtra("INT_TEXT_LENGTH", 0);
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        }
        String text = intent.getStringExtra("text");
        if (text != null) {
            editText.setText(text);
            editText.setSelection(editText.getText().length());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_finish_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.base_finish_menu_finish) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        String text = editText.getText().toString();
        if (text.trim().isEmpty() && !allowNull) {
            ToastUtil.showToast(context, R.string.activity_base_edit_text_warning_empty);
            return;
        }
        if (text.length() < leastLength) {
            ToastUtil.showToast(context, getString(R.string.activity_base_edit_text_warning_too_short, leastLength));
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("RESULT_TEXT", text));
        finish();
    }
}
