/*
 * Gives the install screen typed fields for the views in R.layout.activity_install: twenty-one
 * found by ID plus the root LinearLayout. inflate creates the tree and passes it to bind. bind
 * looks the views up one after another in alphabetical field order, going one nesting level deeper
 * per successful lookup, and only the innermost level calls the private constructor. The first
 * absent view ends the search with a NullPointerException that names it, so no instance exists
 * with a null field. getRoot returns the LinearLayout at the top of the tree.
 */
package app.beldavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.beldavik.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/** View binding for the Install window (layout/activity_install.xml). */
public final class ActivityInstallBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind passes the same v here and as the public root field.
     */
    private final LinearLayout rootView;

    /**
     * action, logToggle and secondary are three separate buttons under their own IDs; the binding
     * only exposes them and sets no labels or listeners.
     */
    public final MaterialButton action;
    public final TextView address;
    /**
     * bar and busy are distinct progress indicators found under different IDs, so changing one
     * leaves the other untouched.
     */
    public final LinearProgressIndicator bar;
    public final LinearProgressIndicator busy;
    /**
     * checkSection and checks are separate LinearLayouts, as are stepSection and steps below; each
     * is kept under its own ID, and nothing here states whether one contains the other.
     */
    public final LinearLayout checkSection;
    public final LinearLayout checks;
    public final TextView keepNote;
    public final TextView log;
    public final MaterialButton logToggle;
    public final TextView planList;
    public final TextView planNote;
    /**
     * The result views are a card plus four text views, each reached directly so callers need not
     * search inside the card.
     */
    public final MaterialCardView resultCard;
    public final TextView resultList;
    public final TextView resultNote;
    public final TextView resultText;
    public final TextView resultTitle;
    /**
     * Not found by ID: bind fills it by casting v, so it is the same object as rootView.
     */
    public final LinearLayout root;
    /**
     * A ScrollView found by ID inside the layout, distinct from the root, which is a LinearLayout.
     */
    public final ScrollView scroll;
    public final MaterialButton secondary;
    public final TextView status;
    public final LinearLayout stepSection;
    public final LinearLayout steps;

    /**
     * Parameters follow alphabetical field order with rootView first; adding a view means changing
     * the field, this list, the assignments, bind and its constructor call together.
     */
    private ActivityInstallBinding(LinearLayout rootView, MaterialButton action, TextView address,
            LinearProgressIndicator bar, LinearProgressIndicator busy, LinearLayout checkSection,
            LinearLayout checks, TextView keepNote, TextView log, MaterialButton logToggle,
            TextView planList, TextView planNote, MaterialCardView resultCard, TextView resultList,
            TextView resultNote, TextView resultText, TextView resultTitle, LinearLayout root,
            ScrollView scroll, MaterialButton secondary, TextView status, LinearLayout stepSection,
            LinearLayout steps) {
        this.rootView = rootView;
        this.action = action;
        this.address = address;
        this.bar = bar;
        this.busy = busy;
        this.checkSection = checkSection;
        this.checks = checks;
        this.keepNote = keepNote;
        this.log = log;
        this.logToggle = logToggle;
        this.planList = planList;
        this.planNote = planNote;
        this.resultCard = resultCard;
        this.resultList = resultList;
        this.resultNote = resultNote;
        this.resultText = resultText;
        this.resultTitle = resultTitle;
        this.root = root;
        this.scroll = scroll;
        this.secondary = secondary;
        this.status = status;
        this.stepSection = stepSection;
        this.steps = steps;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and does not attach, leaving placement to the caller.
     */
    public static ActivityInstallBinding inflate(LayoutInflater p) {
        return inflate(p, null, false);
    }

    public static ActivityInstallBinding inflate(LayoutInflater p, ViewGroup parent, boolean attach) {
        // attachToRoot is always false so the returned View is the layout root; when attach is
        // true the parent gets it through the explicit addView instead.
        View v = p.inflate(R.layout.activity_install, parent, false);
        if (attach) parent.addView(v);
        return bind(v);
    }

    public static ActivityInstallBinding bind(View v) {
        // id is overwritten before every lookup, so after a failed check it still holds the ID
        // that was not found, which the exception then names.
        int id = R.id.action;
        MaterialButton action = ViewBindings.findChildViewById(v, id);
        // Each lookup sits inside the previous one's non-null check, so checks run strictly in
        // order and stop at the first null: if both log and status are missing, only log is
        // reported.
        if (action != null) {
            id = R.id.address;
            TextView address = ViewBindings.findChildViewById(v, id);
            if (address != null) {
                id = R.id.bar;
                LinearProgressIndicator bar = ViewBindings.findChildViewById(v, id);
                if (bar != null) {
                    id = R.id.busy;
                    LinearProgressIndicator busy = ViewBindings.findChildViewById(v, id);
                    if (busy != null) {
                        id = R.id.checkSection;
                        LinearLayout checkSection = ViewBindings.findChildViewById(v, id);
                        if (checkSection != null) {
                            id = R.id.checks;
                            LinearLayout checks = ViewBindings.findChildViewById(v, id);
                            if (checks != null) {
                                id = R.id.keepNote;
                                TextView keepNote = ViewBindings.findChildViewById(v, id);
                                if (keepNote != null) {
                                    id = R.id.log;
                                    TextView log = ViewBindings.findChildViewById(v, id);
                                    if (log != null) {
                                        id = R.id.logToggle;
                                        MaterialButton logToggle = ViewBindings.findChildViewById(v, id);
                                        if (logToggle != null) {
                                            id = R.id.planList;
                                            TextView planList = ViewBindings.findChildViewById(v, id);
                                            if (planList != null) {
                                                id = R.id.planNote;
                                                TextView planNote = ViewBindings.findChildViewById(v, id);
                                                if (planNote != null) {
                                                    id = R.id.resultCard;
                                                    MaterialCardView resultCard = ViewBindings.findChildViewById(v, id);
                                                    if (resultCard != null) {
                                                        id = R.id.resultList;
                                                        TextView resultList = ViewBindings.findChildViewById(v, id);
                                                        if (resultList != null) {
                                                            id = R.id.resultNote;
                                                            TextView resultNote = ViewBindings.findChildViewById(v, id);
                                                            if (resultNote != null) {
                                                                id = R.id.resultText;
                                                                TextView resultText = ViewBindings.findChildViewById(v, id);
                                                                if (resultText != null) {
                                                                    id = R.id.resultTitle;
                                                                    TextView resultTitle = ViewBindings.findChildViewById(v, id);
                                                                    if (resultTitle != null) {
                                                                        // Placed at root's alphabetical position but needs
                                                                        // no lookup or null check, since v itself was
                                                                        // supplied; a root that is not a LinearLayout throws
                                                                        // ClassCastException here.
                                                                        LinearLayout root = (LinearLayout) v;
                                                                        id = R.id.scroll;
                                                                        ScrollView scroll = ViewBindings.findChildViewById(v, id);
                                                                        if (scroll != null) {
                                                                            id = R.id.secondary;
                                                                            MaterialButton secondary =
                                                                                    ViewBindings.findChildViewById(v, id);
                                                                            if (secondary != null) {
                                                                                id = R.id.status;
                                                                                TextView status = ViewBindings.findChildViewById(v, id);
                                                                                if (status != null) {
                                                                                    id = R.id.stepSection;
                                                                                    LinearLayout stepSection =
                                                                                            ViewBindings.findChildViewById(v, id);
                                                                                    if (stepSection != null) {
                                                                                        id = R.id.steps;
                                                                                        LinearLayout steps =
                                                                                                ViewBindings.findChildViewById(v, id);
                                                                                        if (steps != null) {
                                                                                            // The only return, reached after all twenty-one
                                                                                            // lookups succeed; v is passed twice, as rootView
                                                                                            // and as root.
                                                                                            return new ActivityInstallBinding(
                                                                                                    (LinearLayout) v, action, address,
                                                                                                    bar, busy, checkSection, checks,
                                                                                                    keepNote, log, logToggle, planList,
                                                                                                    planNote, resultCard, resultList,
                                                                                                    resultNote, resultText, resultTitle,
                                                                                                    root, scroll, secondary, status,
                                                                                                    stepSection, steps);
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
        }
        // Reached when any lookup returns null; getResourceName turns the stored numeric id into
        // its readable resource name for the message.
        throw new NullPointerException("Missing required view with ID: "
                + v.getResources().getResourceName(id));
    }
}
