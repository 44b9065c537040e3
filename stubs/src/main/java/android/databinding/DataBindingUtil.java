/*
 * Stand-in for android.databinding.DataBindingUtil of the data-binding runtime
 * (com.android.databinding:library, not served): inflates a layout and hands its root view(s) to
 * the app's DataBinderMapper, which makes the binding for that layout (null for a layout without
 * one; the views are inflated either way). The views added to the parent are one layout root, or
 * the children of a merge layout.
 */
package android.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final DataBinderMapper MAPPER = new DataBinderMapper();

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        final boolean useChildren = parent != null && attachToParent;
        final int startChildren = useChildren ? parent.getChildCount() : 0;
        final View view = inflater.inflate(layoutId, parent, attachToParent);
        if (useChildren) {
            return (T) bindToAddedViews(parent, startChildren, layoutId);
        }
        return (T) bind(view, layoutId);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return (T) bindToAddedViews(content, 0, layoutId);
    }

    private static ViewDataBinding bind(View root, int layoutId) {
        ViewDataBinding binding = ViewDataBinding.getBinding(root);
        return binding != null ? binding : MAPPER.getDataBinder(null, root, layoutId);
    }

    /** A layout's own root carries a "layout/name_0" tag; the children of a merge do not. */
    private static boolean isLayoutRoot(View view) {
        return view.getTag() instanceof String && ((String) view.getTag()).startsWith("layout");
    }

    private static ViewDataBinding bindToAddedViews(ViewGroup parent, int startChildren, int layoutId) {
        final int added = parent.getChildCount() - startChildren;
        if (added == 1 && isLayoutRoot(parent.getChildAt(startChildren))) {
            return bind(parent.getChildAt(startChildren), layoutId);
        }
        View[] roots = new View[added];
        for (int i = 0; i < added; i++) {
            roots[i] = parent.getChildAt(startChildren + i);
        }
        return added == 0 ? null : MAPPER.getDataBinder(null, roots, layoutId);
    }
}
