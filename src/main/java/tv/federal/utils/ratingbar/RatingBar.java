/*
 * Lays out a centred horizontal row of five checkable stars and turns taps on them into a rating.
 * The constructor builds and attaches the stars, and the bar itself handles every star's click. A
 * click checks that star and all stars before it, unchecks the rest, then passes the 1-based
 * rating to the listener if one has been set.
 */
package tv.federal.utils.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RatingBar extends LinearLayout implements View.OnClickListener {

    private IRatingBarListener ratingBarListener;
    /**
     * Index in this list is the star's position, which onClick turns into the rating; the click
     * loop assumes exactly five entries.
     */
    private List<RatingStar> starList = new ArrayList<RatingStar>(5);

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setRatingBarListener(IRatingBarListener ratingBarListener) {
        this.ratingBarListener = ratingBarListener;
    }

    private void init(Context context) {
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        // Insertion order sets both the on-screen order and the index used for the rating.
        starList.add(new RatingStar(context));
        starList.add(new RatingStar(context));
        starList.add(new RatingStar(context));
        starList.add(new RatingStar(context));
        starList.add(new RatingStar(context));

        for (RatingStar star : starList) {
            star.setOnClickListener(this);
            this.addView(star);
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof RatingStar) {
            // A view that is not one of these stars gives -1 and is ignored.
            int position = starList.indexOf(v);
            if(position < 0) return;

            // check every star up to and including the clicked one
            for (int i = 0; i < 5; i++) {
                // For example, tapping the third star (position 2) checks positions 0–2, unchecks
                // 3–4, and reports 3.
                if (i <= position) {
                    starList.get(i).setChecked(true);
                } else {
                    starList.get(i).setChecked(false);
                }

            }

            // With no listener set, the stars still update but no rating is delivered.
            if (ratingBarListener != null) {
                ratingBarListener.onRatingSelected(position + 1);
            }
        }
    }
}
