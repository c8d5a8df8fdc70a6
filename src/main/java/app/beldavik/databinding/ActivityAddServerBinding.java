/*
 * Holds typed references to the views of the add-server layout, so callers use fields instead of
 * looking views up by ID. inflate builds the view tree from R.layout.activity_add_server and hands
 * it to bind. bind finds each required child by ID and passes them all to the private constructor.
 * A caller uses inflate, or bind when the tree already exists, then getRoot for the top view. Any
 * missing child aborts binding with an exception, so an existing instance never holds a null view.
 */
package app.beldavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.beldavik.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** View binding for layout/activity_add_server.xml. */
public final class ActivityAddServerBinding implements ViewBinding {
    /**
     * Top view of the layout; bind passes v both here and as the public root field, so the two
     * always refer to the same ScrollView.
     */
    private final ScrollView rootView;

    public final MaterialButton connect;
    public final TextInputEditText host;
    public final TextInputLayout hostLayout;
    public final TextView log;
    public final TextInputEditText name;
    public final TextInputEditText password;
    public final TextInputLayout passwordLayout;
    public final TextInputEditText port;
    public final LinearProgressIndicator progress;
    /**
     * Not looked up by ID: bind fills it by casting the bound view itself.
     */
    public final ScrollView root;
    public final TextInputEditText user;

    /**
     * Private, so only bind creates instances, and only after every argument has been checked
     * non-null.
     */
    private ActivityAddServerBinding(ScrollView rootView, MaterialButton connect, TextInputEditText host,
            TextInputLayout hostLayout, TextView log, TextInputEditText name, TextInputEditText password,
            TextInputLayout passwordLayout, TextInputEditText port, LinearProgressIndicator progress,
            ScrollView root, TextInputEditText user) {
        this.rootView = rootView;
        this.connect = connect;
        this.host = host;
        this.hostLayout = hostLayout;
        this.log = log;
        this.name = name;
        this.password = password;
        this.passwordLayout = passwordLayout;
        this.port = port;
        this.progress = progress;
        this.root = root;
        this.user = user;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Uses no parent and no attaching, so the returned root has no layout params from a container
     * and the caller must attach it itself.
     */
    public static ActivityAddServerBinding inflate(LayoutInflater p) {
        return inflate(p, null, false);
    }

    public static ActivityAddServerBinding inflate(LayoutInflater p, ViewGroup parent, boolean attach) {
        // Always inflates with attachToRoot false, so the result is the layout root and not the
        // parent; the parent still supplies layout params, and addView below attaches only when
        // asked.
        View v = p.inflate(R.layout.activity_add_server, parent, false);
        if (attach) parent.addView(v);
        return bind(v);
    }

    public static ActivityAddServerBinding bind(View v) {
        // Each lookup first stores its ID in id, so when a check fails id still holds the ID that
        // was not found and the exception names exactly that view.
        int id = R.id.connect;
        MaterialButton connect = ViewBindings.findChildViewById(v, id);
        if (connect != null) {
            id = R.id.host;
            TextInputEditText host = ViewBindings.findChildViewById(v, id);
            if (host != null) {
                id = R.id.hostLayout;
                TextInputLayout hostLayout = ViewBindings.findChildViewById(v, id);
                if (hostLayout != null) {
                    id = R.id.log;
                    TextView log = ViewBindings.findChildViewById(v, id);
                    if (log != null) {
                        id = R.id.name;
                        TextInputEditText name = ViewBindings.findChildViewById(v, id);
                        if (name != null) {
                            id = R.id.password;
                            TextInputEditText password = ViewBindings.findChildViewById(v, id);
                            if (password != null) {
                                id = R.id.passwordLayout;
                                TextInputLayout passwordLayout = ViewBindings.findChildViewById(v, id);
                                if (passwordLayout != null) {
                                    id = R.id.port;
                                    TextInputEditText port = ViewBindings.findChildViewById(v, id);
                                    if (port != null) {
                                        id = R.id.progress;
                                        LinearProgressIndicator progress =
                                                ViewBindings.findChildViewById(v, id);
                                        if (progress != null) {
                                            // Cast rather than looked up because the root is v
                                            // itself; a layout whose root is not a ScrollView
                                            // fails here with ClassCastException instead of the
                                            // missing-view message.
                                            ScrollView root = (ScrollView) v;
                                            id = R.id.user;
                                            TextInputEditText user = ViewBindings.findChildViewById(v, id);
                                            if (user != null) {
                                                return new ActivityAddServerBinding((ScrollView) v, connect, host, hostLayout,
                                                        log, name, password, passwordLayout, port, progress, root,
                                                        user);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one lookup returns null; getResourceName turns the numeric ID into a
        // readable name of the form package:id/port when, for example, the port view is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(v.getResources().getResourceName(id)));
    }
}
