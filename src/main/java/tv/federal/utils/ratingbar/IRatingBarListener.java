/*
 * Callback through which the star bar reports the chosen rating.
 */
package tv.federal.utils.ratingbar;

public interface IRatingBarListener {
    void onRatingSelected(int rating);
}
