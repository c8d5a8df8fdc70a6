/*
 * Binds R.layout.activity_main to typed fields: four children found by ID (add, empty, hint, list)
 * plus the root LinearLayout. inflate builds the tree and delegates to bind, which checks the
 * views in that order and throws a NullPointerException naming the first one it cannot find.
 */
package app.beldavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.beldavik.R;

import com.google.android.material.button.MaterialButton;

/** View binding for layout/activity_main.xml. */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind sets it and root to the same LinearLayout, v.
     */
    private final LinearLayout rootView;

    public final MaterialButton add;
    public final TextView empty;
    public final TextView hint;
    public final ListView list;
    public final LinearLayout root;

    private ActivityMainBinding(LinearLayout rootView, MaterialButton add, TextView empty, TextView hint,
            ListView list, LinearLayout root) {
        this.rootView = rootView;
        this.add = add;
        this.empty = empty;
        this.hint = hint;
        this.list = list;
        this.root = root;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater p) {
        return inflate(p, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater p, ViewGroup parent, boolean attach) {
        // The parent, when given, only supplies layout params; attaching happens through addView
        // when attach is true.
        View v = p.inflate(R.layout.activity_main, parent, false);
        if (attach) parent.addView(v);
        return bind(v);
    }

    /**
     * With id updated before each lookup, a missing list after add, empty and hint were found
     * makes the exception name list.
     */
    public static ActivityMainBinding bind(View v) {
        int id = R.id.add;
        MaterialButton add = ViewBindings.findChildViewById(v, id);
        if (add != null) {
            id = R.id.empty;
            TextView empty = ViewBindings.findChildViewById(v, id);
            if (empty != null) {
                id = R.id.hint;
                TextView hint = ViewBindings.findChildViewById(v, id);
                if (hint != null) {
                    id = R.id.list;
                    ListView list = ViewBindings.findChildViewById(v, id);
                    if (list != null) {
                        // root is v itself, so it needs no lookup; a root that is not a
                        // LinearLayout throws ClassCastException here.
                        LinearLayout root = (LinearLayout) v;
                        return new ActivityMainBinding((LinearLayout) v, add, empty, hint, list, root);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: "
                + v.getResources().getResourceName(id));
    }
}
