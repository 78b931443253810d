/*
 * Property panel that edits a speech bubble's text live: every change in the field is written into
 * the bubble and the StickmanView is redrawn. setUnit switches the panel to another bubble and
 * loads that bubble's text into the field.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.prinoto.stickman.R;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitsFactory;

public class SpeechBubblePropsEditor extends UnitPropsEditor {

    protected EditText mEditor;
    protected SpeechBubble mBubble;

    public SpeechBubblePropsEditor(Context ctx, Unit unit, LinearLayout host, final StickmanView view) {
        super(ctx, unit, host, view);

        // mLay comes from the superclass.
        mEditor = (EditText) mLay.findViewById(R.id.speech);
        mEditor.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Writes to whichever bubble setUnit stored last.
                mBubble.setText(s.toString());
                view.invalidate();
            }
        });

        mType = UnitsFactory.TYPE.SPEECH_BUBBLE;

        // Fills the field; setText also fires the watcher, which writes the same text back and
        // redraws.
        setUnit(unit);
    }

    @Override
    protected int getLayout() {
        return R.layout.speech_bubble_props;
    }

    @Override
    public void setUnit(Unit unit) {
        super.setUnit(unit);
        // The cast requires a SpeechBubble unit.
        mBubble = (SpeechBubble) unit;
        // mEditor is null until the constructor assigns it, so an earlier call only stores the
        // bubble.
        if (mEditor != null) {
            mEditor.setText(mBubble.getText());
        }
    }

}
