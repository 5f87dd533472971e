package views;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stands in for androidx.viewbinding.ViewBindings.findChildViewById (androidx.viewbinding is not
 * served): the first view with the given id among the descendants of rootView, rootView itself
 * excluded; null when there is none.
 */
public class ViewLookup {

    /**
     * Returns plain View, unlike the generic ViewBindings.findChildViewById, so callers must cast
     * the result.
     */
    public static View findChildById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup))
            return null;
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null)
                return view;
        }
        return null;
    }
}
