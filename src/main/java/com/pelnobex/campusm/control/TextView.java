/*
 * Text view that, when built from XML carrying an android:fontFamily attribute, swaps in a Roboto
 * font file from the app assets to match that family and the current bold and italic style. Both
 * XML constructors call setFont after the superclass has applied the attributes, while the
 * code-only constructor sets no font.
 */
package com.pelnobex.campusm.control;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {

	Context context;

	public TextView(Context context) {
		super(context);
		this.context = context;
	}

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setFont(attrs);
	}

	public TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setFont(attrs);
	}

	private void setFont(AttributeSet attrs) {
		if (!this.isInEditMode()) {
			String fontName = "fonts/Roboto-";
			String fontType = "";
			String fontFamilyString = attrs.getAttributeValue(
					"http://schemas.android.com/apk/res/android", "fontFamily");

			if (fontFamilyString != null) {
				boolean isBold = false;
				boolean isItalic = false;
				if (this.getTypeface() != null) {
					isBold = this.getTypeface().isBold();
					isItalic = this.getTypeface().isItalic();
				}
				// Condensed and light families are mapped only below API 16; for example,
				// sans-serif-condensed with a bold italic typeface builds
				// fonts/Roboto-CondensedBoldItalic.ttf.
				if (Build.VERSION.SDK_INT < 16) {
					if (fontFamilyString.equals("sans-serif-condensed")) {
						fontType = "Condensed";
						if (isBold) {
							fontType += "Bold";
						}
						if (isItalic) {
							fontType += "Italic";
						}
					}
					if (fontFamilyString.equals("sans-serif-light")) {
						fontType = "Light";
						if (isItalic) {
							fontType += "Italic";
						}
						// A bold light request replaces any Light or LightItalic choice with
						// Black.
						if (isBold)
						{
							fontType = "Black";
						}
					}
				}
				if (fontFamilyString.equals("sans-serif-black")) {
					fontType = "Black";
				}
				try {
					// An empty type keeps the inflated typeface, and a failed asset load is
					// printed and also keeps it.
					if (!fontType.equals("")) {
						fontName += fontType + ".ttf";
						Typeface tf = Typeface.createFromAsset(
								context.getAssets(), fontName);
						this.setTypeface(tf);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
