package tv.federal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import tv.federal.online.R;

/**
 * A view binding class for the layout activity_player.xml.
 */
public final class ActivityPlayerBinding {
	@NonNull
	private final ViewPager2 rootView;

	@NonNull
	public final ViewPager2 vpChannels;

	private ActivityPlayerBinding(
	@NonNull ViewPager2 rootView,
	@NonNull ViewPager2 vpChannels
	) {
		this.rootView = rootView;
		this.vpChannels = vpChannels;
	}

	@NonNull
	public ViewPager2 getRoot() {
		return rootView;
	}

	/**
	 * Inflates the layout for this {@link ActivityPlayerBinding} and returns a new instance.
	 */
	@NonNull
	public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * Inflates the layout for this {@link ActivityPlayerBinding} and returns a new instance. If
	 * <code>attachToParent</code> is true, the new instance will be attached to the parent view.
	 */
	@NonNull
	public static ActivityPlayerBinding inflate(
			@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent,
			boolean attachToParent) {
		// The layout is always inflated unattached and added afterwards, so parent must be
		// non-null whenever attachToParent is true.
		final View view = inflater.inflate(R.layout.activity_player, parent, false);
		if (attachToParent) {
			parent.addView(view);
		}
		return bind(view);
	}

	/**
	 * Binds the layout to a new instance.
	 */
	@NonNull
	public static ActivityPlayerBinding bind(@NonNull View rootView) {
		// Kept despite @NonNull because callers outside null-checked code can still pass null.
		if (rootView == null) {
			throw new NullPointerException("rootView");
		}

		// The layout root is itself the pager, so the root and vpChannels are the same view; a
		// root of any other type throws ClassCastException.
		ViewPager2 vpChannels = (ViewPager2) rootView;

		return new ActivityPlayerBinding((ViewPager2) rootView, vpChannels);
	}
}
