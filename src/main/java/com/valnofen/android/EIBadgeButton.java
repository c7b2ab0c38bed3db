/*
 * Builds a full-width button for a list item, with an optional numeric badge pinned to its right
 * edge. The constructor sets up the button with the item as its tag and the caller's touch
 * listener. It then reads a number from the first parenthesised part of the item text and, when
 * that number is positive, overlays a badge sized by its digit count.
 */
package com.valnofen.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EIBadgeButton extends RelativeLayout {

    public EIBadgeButton(Context context, EIListItem tag, int fontSize, OnTouchListener touchListener) {
        super(context);

        String item = tag.mItem;

        Button btn = new Button(context);
        // The touch listener receives the whole list item through this tag.
        btn.setTag(tag);
        btn.setText(EIWorkflowPage.getButtonText(tag.mItem));
        btn.setTextSize(fontSize);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(Color.BLACK);
        btn.setBackgroundResource(R.drawable.default_button);
        btn.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        btn.setOnTouchListener(touchListener);
        addView(btn);

        // Setup badge number if any
        int badgeNumber = getBadgeNumber(item);
        if(badgeNumber > 0) {
            TextView tv = new TextView(getContext());
            tv.setText(Integer.toString(getBadgeNumber(item)));
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(Typeface.DEFAULT_BOLD);

            // Converts dp to pixels: 30 dp at 240 dpi is 30*240/160 = 45 px. The width grows with
            // the digit count: 30, 40 or 50 dp for one, two, or three or more digits.
            int h =  (int)(30 * EILoginPage.mDisplayMetrics.densityDpi/160f);
            int w;
            if(getBadgeNumber(item) < 10) {
               tv.setBackgroundResource(R.drawable.badge_small);
               w =  (int)(30 * EILoginPage.mDisplayMetrics.densityDpi/160f);
            } else if(getBadgeNumber(item) < 100) {
                 tv.setBackgroundResource(R.drawable.badge_medium);
                 w =  (int)(40 * EILoginPage.mDisplayMetrics.densityDpi/160f);
            } else {
                tv.setBackgroundResource(R.drawable.badge_large);
                w =  (int)(50 * EILoginPage.mDisplayMetrics.densityDpi/160f);
            }
            tv.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
            // The badge sits in a FrameLayout that is centred vertically against the right edge, 5
            // px in. Because it is added after the button, it is drawn over it.
            FrameLayout fl = new FrameLayout(getContext());
            fl.addView(tv);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            p.addRule(RelativeLayout.CENTER_VERTICAL);
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            p.setMargins(0, 0, 5, 0);
            addView(fl, p);
        }
    }
    
    /**
     * Returns 0 for text without "("; otherwise it reads the text between the first "(" and the
     * first ")".
     */
    private int getBadgeNumber(String item) {
        if(item.contains("(")) {
            // An item with "(" but no ")" after it makes substring throw. Only the first pair is
            // read, with its spaces dropped.
            String num = item.substring(item.indexOf("(")+1, item.indexOf(")")).replace(" ", "");
            int j = 0;
            // Counts digit characters. Comparing this count with the length below accepts the text
            // only when every character is a digit.
            for(int i=0; i< num.length(); i++) {
                char c = num.charAt(i);
                if(c >= '0' && c <= '9')
                        j++;
            }

            int ret = 0;
            // The badge is parsed only when every character is a digit. "(5)" and "( 5 )" give 5,
            // and "(n/a)" and "( )" give 0.
            if(j>0 && num.length()==j)
                ret = Integer.parseInt(num);
            return ret;
        } else
            return 0;
    }
}
