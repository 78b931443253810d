/*
 * Modal text prompt that shows a field prefilled with a given string and reports the result
 * through an ICallback. OK passes the edited text to setText and then cancels the dialog. The
 * cancel listener therefore also fires, so the callback receives cancel() after setText.
 * Dismissing without OK gives only cancel().
 */
package ru.prinoto.stickman.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.prinoto.stickman.R;

public class AskForTextDialog extends Dialog {

    public static interface ICallback {
        void setText(String text);
        void cancel();
    }

    private ICallback mCallback;

    protected EditText mEditor;
    protected Button mOk;

    public AskForTextDialog(final Context context, String initText, ICallback callback) {
        super(context);
        mCallback = callback;

        setContentView(R.layout.edit_speech_bubble);
        mEditor = (EditText) findViewById(R.id.speech);
        mOk = (Button) findViewById(R.id.apply);

        mEditor.setText(initText);
        // Selects the whole initial text so typing replaces it; initText must not be null.
        mEditor.setSelection(0, initText.length());
        mOk.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.setText(mEditor.getEditableText().toString());
                }
                // cancel() runs the OnCancelListener below, so callers see setText followed by
                // cancel.
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCallback != null) {
                    mCallback.cancel();
                }
            }
        });
    }

    public void setMaxLength(int len) {
        // Replaces any filters already on the field with this single length limit.
        mEditor.setFilters(new InputFilter[] {new InputFilter.LengthFilter(len)});
    }

}
