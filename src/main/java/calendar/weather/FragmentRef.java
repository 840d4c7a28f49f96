/*
 * Pairs a fragment with a context in two final fields so that one object carries both; neither is
 * checked for null.
 */
package calendar.weather;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * The weather tab a result is for, and the context it is stored with.
 */
public class FragmentRef {
    public final Fragment fragment;
    public final Context context;

    public FragmentRef(Fragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }
}
