/*
 * Styles a checkbox as a single rating star. The selector drawable replaces the default box, and
 * the tint list gives the same colour in every state.
 */
package tv.federal.utils.ratingbar;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import tv.federal.online.R;

public class RatingStar extends androidx.appcompat.widget.AppCompatCheckBox {

    public RatingStar(@NonNull Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Removes the checkbox's default background so only the star drawable shows.
        setBackground(null);

        setButtonDrawable(ContextCompat.getDrawable(context,
                R.drawable.selector_rating_star));
        // The checked state comes first because an empty state set matches any state, so it must
        // be last to act as the fallback.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };

        // Both entries use the same colour, so the checked look comes from the selector drawable,
        // not the tint.
        int[] colors = new int[]{
                ContextCompat.getColor(context, R.color.rate_dialog_star),
                ContextCompat.getColor(context, R.color.rate_dialog_star)
        };

        CompoundButtonCompat.setButtonTintList(this, new ColorStateList(states, colors));
    }

}
