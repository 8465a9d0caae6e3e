/*
 * Shows a text label with an optional drawable in front of it. The icon resource comes from the
 * iconSrc XML attribute or from setIconResId. Each time the text changes, the code prefixes the
 * text with a marker and re-sets it with an ImageSpan over that marker. The prefix check keeps the
 * nested setText call from adding the icon a second time.
 */
package me.garsavio.G7Annotation.Widget.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import me.garsavio.G7Anno.R;

public class IconTextView extends TextView {
	
	/**
	 * The leading NUL character holds the ImageSpan, and the two spaces separate the icon from the
	 * label; onTextChanged recognises already-decorated text by this NUL.
	 */
	private static final String EMPTY_SEP = "\0  ";
	
	/**
	 * Zero means no icon, so onTextChanged leaves the text alone.
	 */
	private int mIconRes;

	public IconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.IconTextView);
		mIconRes = tArray.getResourceId(R.styleable.IconTextView_iconSrc, 0);
		tArray.recycle();
		// The superclass constructor sets the XML text before mIconRes is read, so that first
		// onTextChanged sees 0 and adds nothing; re-setting the text now applies the icon.
		setText(getText());
	}
	
	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.IconTextView);
		mIconRes = tArray.getResourceId(R.styleable.IconTextView_iconSrc, 0);
		tArray.recycle();
		setText(getText());
	}
	
	public IconTextView(Context context) {
		super(context);
	}
	
	public void setIconResId(int res) {
		// Only affects later text changes; text already shown is not redecorated.
		mIconRes = res;
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if ( text == null) {
			text = "";
		}
		if (mIconRes != 0) {
			// Without this check the setText below would recurse forever, because each call
			// re-enters onTextChanged; text starting with NUL and at least 3 chars long is treated
			// as already prefixed.
			if ( text.length() < 3 || text.charAt(0) != '\0') {
				SpannableString label = new SpannableString(EMPTY_SEP + text);
				// The span covers only index 0, the NUL, so the drawable replaces that single
				// character.
				label.setSpan(new ImageSpan(getContext(), mIconRes, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				setText(label);
			}
		}
	}
	

}
