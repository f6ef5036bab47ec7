package com.raltetec.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.raltetec.R;

/**
 * A TextView that draws an image in place of the first "%s" in its text.
 */
public class InnerDrawableTextView extends TextView {
    private Drawable drawable;

    public InnerDrawableTextView(Context context){
        super(context);
    }

    public InnerDrawableTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(attrs);
    }

    public InnerDrawableTextView (Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs){
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.InnerDrawableTextView);
        // Index 0 is the first attribute in the styleable. The value -1 means it is unset, and
        // then no drawable is stored.
        int resourceId = a.getResourceId(0, -1);
        if(resourceId > 0){
            this.drawable = getContext().getResources().getDrawable(resourceId);
        }
        a.recycle();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        String textString = text == null ? "" : text.toString();
        int drawableReplacementIndex = textString.indexOf("%s");
        // Without a drawable (none given, or text set while the superclass is constructed) the
        // text is shown as it is.
        if(drawableReplacementIndex >= 0 && drawable != null){
            // the first "%s" is replaced by the drawable
            String textWithSpacesForDrawable = textString.replaceFirst("%s", " ");
            SpannableString ss = new SpannableString(textWithSpacesForDrawable);
            Drawable d = drawable;
            // ImageSpan needs bounds. Using the intrinsic size draws the image unscaled.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
            ss.setSpan(imageSpan, drawableReplacementIndex, drawableReplacementIndex + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // The two-argument call keeps this span: the one-argument one would come back here
            // and rebuild the text from the next "%s".
            super.setText(ss, type);
        } else {
            super.setText(text, type);
        }
    }
}
