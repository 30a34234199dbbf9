/*
 * View binding for the activity_about layout, written as the generated class would be: the root
 * LinearLayout, the back button, the app name and version texts and the five item rows.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selviro.ai.R;

public final class ActivityAboutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView backButton;

    @NonNull
    public final TextView appNameText;

    @NonNull
    public final TextView versionText;

    @NonNull
    public final TextView userAgreementItem;

    @NonNull
    public final TextView privacyItem;

    @NonNull
    public final TextView feedbackItem;

    @NonNull
    public final TextView licenseItem;

    @NonNull
    public final TextView cancelAgreeItem;

    /**
     * Takes views that bind has already found and checked; holding them in final fields means each
     * is looked up once per binding.
     */
    private ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull ImageView backButton,
            @NonNull TextView appNameText, @NonNull TextView versionText,
            @NonNull TextView userAgreementItem, @NonNull TextView privacyItem,
            @NonNull TextView feedbackItem, @NonNull TextView licenseItem,
            @NonNull TextView cancelAgreeItem) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.appNameText = appNameText;
        this.versionText = versionText;
        this.userAgreementItem = userAgreementItem;
        this.privacyItem = privacyItem;
        this.feedbackItem = feedbackItem;
        this.licenseItem = licenseItem;
        this.cancelAgreeItem = cancelAgreeItem;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Same as the three-argument inflate with no parent, so the returned root is not attached
     * anywhere.
     */
    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Builds the activity_about tree and wraps it; with attachToParent true the parent must be
     * non-null, since the root is added to it after inflating.
     */
    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false keeps the returned view the layout's own root, which bind needs,
        // while a given parent still supplies layout parameters.
        View root = inflater.inflate(R.layout.activity_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAboutBinding bind(@NonNull View rootView) {
        // Holds the id of the view being looked up, so that after a failed lookup it still names
        // the view that was missing.
        int id;
        // Each break leaves this labelled block early and falls through to the exception below;
        // only when all eight views are found does the return inside the block run. Lookups go in
        // field order, so the first absent view in that order is the one reported.
        missingId: {
            id = R.id.back_button;
            // findChildViewById searches the views below the root for the id and gives null when
            // none matches.
            ImageView backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }
            id = R.id.app_name_text;
            TextView appNameText = ViewBindings.findChildViewById(rootView, id);
            if (appNameText == null) {
                break missingId;
            }
            id = R.id.version_text;
            TextView versionText = ViewBindings.findChildViewById(rootView, id);
            if (versionText == null) {
                break missingId;
            }
            id = R.id.user_agreement_item;
            TextView userAgreementItem = ViewBindings.findChildViewById(rootView, id);
            if (userAgreementItem == null) {
                break missingId;
            }
            id = R.id.privacy_item;
            TextView privacyItem = ViewBindings.findChildViewById(rootView, id);
            if (privacyItem == null) {
                break missingId;
            }
            id = R.id.feedback_item;
            TextView feedbackItem = ViewBindings.findChildViewById(rootView, id);
            if (feedbackItem == null) {
                break missingId;
            }
            id = R.id.license_item;
            TextView licenseItem = ViewBindings.findChildViewById(rootView, id);
            if (licenseItem == null) {
                break missingId;
            }
            id = R.id.cancel_agree_item;
            TextView cancelAgreeItem = ViewBindings.findChildViewById(rootView, id);
            if (cancelAgreeItem == null) {
                break missingId;
            }
            // The root is cast to LinearLayout here, so a root of another view type fails with
            // ClassCastException even when all ids are present.
            return new ActivityAboutBinding((LinearLayout) rootView, backButton, appNameText,
                    versionText, userAgreementItem, privacyItem, feedbackItem, licenseItem,
                    cancelAgreeItem);
        }
        // Example: if privacy_item is absent, the first four lookups succeed, id is left at
        // R.id.privacy_item, and the message ends with that id's full resource name, in the form
        // package:id/privacy_item.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
