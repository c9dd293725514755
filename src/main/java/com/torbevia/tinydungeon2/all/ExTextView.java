/*
 * Shows HTML text whose img sources name drawable resources of the app package. setExText runs the
 * text through ExUtils.convertTag and then Html.fromHtml, with exGetter supplying each image.
 */
package com.torbevia.tinydungeon2.all;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExTextView extends TextView
{

    private Context context;

    public ExTextView(Context context)
    {
        super(context);
        this.context = context;
    }

    public ExTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public ExTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private Html.ImageGetter exGetter = new Html.ImageGetter()
    {

        public Drawable getDrawable(String source)
        {
            // A name with no matching drawable yields id 0, and getDrawable then throws.
            int resId = getResources().getIdentifier(source, "drawable", context.getPackageName());
            Drawable d = getResources().getDrawable(resId);
            // Bounds are 1.25 times the intrinsic size, cut to int: a 32x20 drawable is drawn at
            // 40x25.
            d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * 1.25), (int) (d.getIntrinsicHeight() * 1.25));
            return d;
        }
    };

    public void setExText(String html)
    {
        Spanned spn = Html.fromHtml(ExUtils.convertTag(html), exGetter, null);
        this.setText(spn);

    }

}
