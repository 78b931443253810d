/*
 * Shows a colour-wheel dialog with saturation/value, value and saturation bars tied to the wheel,
 * plus white, dark grey and black presets. When the user confirms a colour, the dialog sends it as
 * either a background colour or a new brush colour, depending on mBgMode, then closes itself.
 * mBgMode survives recreation through the saved state. The starting colour is given through
 * setColor before the view is built.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;

public class PickerFragment extends DialogFragment {

    private View mRoot;
    private SVBar mSvBar;
    private ValueBar mValueBar;
    private SaturationBar mSatBar;
    private ColorPicker mPicker;

    /**
     * Not kept in the saved state, so a recreated dialog starts on black.
     */
    private int mInitColor = Color.BLACK;

    /**
     * Chooses both the dialog title and which broadcast a chosen colour goes to; set it before
     * showing.
     */
    public boolean mBgMode = false;

    public PickerFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mBgMode = savedInstanceState.getBoolean("bg_mode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("bg_mode", mBgMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRoot = inflater.inflate(R.layout.color_picker_lay, null);

        mPicker = (ColorPicker) mRoot.findViewById(R.id.picker);
        mValueBar = (ValueBar) mRoot.findViewById(R.id.valbar);
        mSvBar = (SVBar) mRoot.findViewById(R.id.svbar);
        mSatBar = (SaturationBar) mRoot.findViewById(R.id.satbar);

        // Linking the bars makes changes on the wheel and on the bars update each other.
        mPicker.addSVBar(mSvBar);
        mPicker.addValueBar(mValueBar);
        mPicker.addSaturationBar(mSatBar);

        mPicker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
              if (mBgMode) {
                FingerPaint.broadcastBgColor(mPicker.getColor());
              } else {
                FingerPaint.broadcastColorCreated(mPicker.getColor());
              }
                // Closes right after sending, so each opening yields at most one colour.
                dismiss();
            }
        });
        // Applied only here, so calling setColor after the view exists has no effect until the
        // view is rebuilt.
        mPicker.setColor(mInitColor);

        mRoot.findViewById(R.id.white).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presets only move the wheel; nothing is sent until the user confirms.
                mPicker.setColor(Color.WHITE);
            }
        });
        mRoot.findViewById(R.id.gray).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPicker.setColor(getResources().getColor(R.color.dark_grey));
            }
        });
        mRoot.findViewById(R.id.black).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPicker.setColor(Color.BLACK);
            }
        });

        return mRoot;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setTitle(mBgMode ? R.string.pick_bg_color : R.string.pick_brush_color);

        // On phones the dialog is stretched to the full screen width in landscape and to the full
        // height in portrait; other devices keep the default size.
        if (EnvUtils.isLandPhone()) {
            dialog.findViewById(android.R.id.content).setMinimumWidth(ScrProps.screenWidth);
        } else if (EnvUtils.isPortPhone()) {
            dialog.findViewById(android.R.id.content).setMinimumHeight(ScrProps.screenHeight);
        }

        return dialog;
    }

    public void setColor(int initColor) {
        mInitColor = initColor;
    }
}
