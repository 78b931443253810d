/*
 * A button that styles itself on creation: a font from Fonts, uppercased HTML text with "PRO"
 * enlarged and bold, white 13sp text. It has only the (Context, AttributeSet) constructor, so it
 * is created from XML layouts.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lansatro.commons.utils.Fonts;

public class OfferPurchaseWidget extends Button {
		
	public OfferPurchaseWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setTypeface(Fonts.getTypeface(false), Typeface.NORMAL);
		
		// Uppercasing also changes the tags, which Html.fromHtml still parses because HTML tag
		// names ignore case.
		String s = "Upgrade to <big><b>PRO</b></big> version to get unlimited number of slots".toUpperCase();
		Spanned sp = Html.fromHtml(s);
		setText(sp);
		setTextColor(Color.parseColor("#ffffff"));
		// The float overload takes scaled pixels, so this is 13sp.
		setTextSize(13);
		
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Intent();
			}
		});
	}
}
