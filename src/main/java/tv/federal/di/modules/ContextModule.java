/*
 * Holds the Context given at construction and returns that same object whenever asked.
 */
package tv.federal.di.modules;

import android.content.Context;

public class ContextModule {

    private Context mContext;

    public ContextModule(Context context) {
        mContext = context;
    }

    public Context provideContext() {
        return mContext;
    }
}
