/*
 * View binding for the activity_settings layout (SettingsActivity), written as the generated class
 * would be: the rows, their value texts and switches, and the licence/version texts at the bottom.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selviro.ai.R;

/**
 * Holds the root LinearLayout of activity_settings and the thirty-one child views callers reach:
 * sixteen LinearLayout containers, eleven TextViews, three SwitchCompat toggles and one ImageView.
 * Only bind creates an instance, after every lookup has succeeded, so none of the public fields is
 * ever null.
 */
public final class ActivitySettingsBinding implements ViewBinding {
    /**
     * Private, and reachable only through getRoot, which returns it typed as LinearLayout rather
     * than View.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView backButton;

    @NonNull
    public final TextView logEntryView;

    @NonNull
    public final LinearLayout voiceSection;

    @NonNull
    public final LinearLayout speedItem;

    @NonNull
    public final TextView speedText;

    /**
     * The three switches are bound as SwitchCompat, so the layout must use that class or a
     * subclass at these ids. A platform Switch would fail the implicit cast in bind with
     * ClassCastException.
     */
    @NonNull
    public final SwitchCompat voiceAssistantSwitch;

    @NonNull
    public final LinearLayout wakeUpItem;

    @NonNull
    public final SwitchCompat wakeUpSwitch;

    @NonNull
    public final TextView wakeUpTipText;

    @NonNull
    public final SwitchCompat autoBroadcastSwitch;

    @NonNull
    public final LinearLayout serverSwitchItem;

    @NonNull
    public final TextView serverTypeText;

    @NonNull
    public final LinearLayout msServerNodeItem;

    @NonNull
    public final TextView msServerNodeText;

    @NonNull
    public final LinearLayout languageItem;

    @NonNull
    public final TextView languageText;

    @NonNull
    public final LinearLayout themeItem;

    @NonNull
    public final TextView themeText;

    @NonNull
    public final LinearLayout onlineActivationItem;

    @NonNull
    public final LinearLayout scanLicenseItem;

    @NonNull
    public final LinearLayout privacyPolicyItem;

    @NonNull
    public final LinearLayout userAgreementItem;

    @NonNull
    public final LinearLayout contactUsItem;

    @NonNull
    public final LinearLayout feedbackItem;

    @NonNull
    public final LinearLayout appStoreItem;

    @NonNull
    public final LinearLayout aboutItem;

    @NonNull
    public final LinearLayout licenseInfoTrigger;

    @NonNull
    public final TextView versionText;

    @NonNull
    public final TextView licenseText;

    @NonNull
    public final TextView macText;

    @NonNull
    public final TextView debugInfoText;

    /**
     * Takes the root plus all thirty-one views in field order, and bind passes them in the same
     * order as its lookups. Many parameters share a type, so swapping two of the same type would
     * still compile and would bind the wrong view to a field.
     */
    private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageView backButton, @NonNull TextView logEntryView, @NonNull LinearLayout voiceSection, @NonNull LinearLayout speedItem, @NonNull TextView speedText, @NonNull SwitchCompat voiceAssistantSwitch, @NonNull LinearLayout wakeUpItem, @NonNull SwitchCompat wakeUpSwitch, @NonNull TextView wakeUpTipText, @NonNull SwitchCompat autoBroadcastSwitch, @NonNull LinearLayout serverSwitchItem, @NonNull TextView serverTypeText, @NonNull LinearLayout msServerNodeItem, @NonNull TextView msServerNodeText, @NonNull LinearLayout languageItem, @NonNull TextView languageText, @NonNull LinearLayout themeItem, @NonNull TextView themeText, @NonNull LinearLayout onlineActivationItem, @NonNull LinearLayout scanLicenseItem, @NonNull LinearLayout privacyPolicyItem, @NonNull LinearLayout userAgreementItem, @NonNull LinearLayout contactUsItem, @NonNull LinearLayout feedbackItem, @NonNull LinearLayout appStoreItem, @NonNull LinearLayout aboutItem, @NonNull LinearLayout licenseInfoTrigger, @NonNull TextView versionText, @NonNull TextView licenseText, @NonNull TextView macText, @NonNull TextView debugInfoText) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.logEntryView = logEntryView;
        this.voiceSection = voiceSection;
        this.speedItem = speedItem;
        this.speedText = speedText;
        this.voiceAssistantSwitch = voiceAssistantSwitch;
        this.wakeUpItem = wakeUpItem;
        this.wakeUpSwitch = wakeUpSwitch;
        this.wakeUpTipText = wakeUpTipText;
        this.autoBroadcastSwitch = autoBroadcastSwitch;
        this.serverSwitchItem = serverSwitchItem;
        this.serverTypeText = serverTypeText;
        this.msServerNodeItem = msServerNodeItem;
        this.msServerNodeText = msServerNodeText;
        this.languageItem = languageItem;
        this.languageText = languageText;
        this.themeItem = themeItem;
        this.themeText = themeText;
        this.onlineActivationItem = onlineActivationItem;
        this.scanLicenseItem = scanLicenseItem;
        this.privacyPolicyItem = privacyPolicyItem;
        this.userAgreementItem = userAgreementItem;
        this.contactUsItem = contactUsItem;
        this.feedbackItem = feedbackItem;
        this.appStoreItem = appStoreItem;
        this.aboutItem = aboutItem;
        this.licenseInfoTrigger = licenseInfoTrigger;
        this.versionText = versionText;
        this.licenseText = licenseText;
        this.macText = macText;
        this.debugInfoText = debugInfoText;
    }

    /**
     * Implements ViewBinding.getRoot with a covariant LinearLayout return type, so callers need no
     * cast to use it as a LinearLayout.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the returned root is detached and is inflated without
        // layout parameters from any parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent false even when attaching was requested, so the parent only
        // supplies layout parameters and the root is added below.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        // Attaching needs a non-null parent, since addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // Freshly inflated roots and roots supplied by callers go through the same lookups and
        // checks in bind.
        return bind(root);
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so that its last value survives the break and
        // identifies the missing view.
        int id;
        // Lookups run top to bottom, and the first null breaks out of this block. When several
        // views are missing, only the earliest in this order is reported: if back_button and
        // mac_text are both absent, the message names back_button.
        missingId: {
            id = R.id.back_button;
            // findChildViewById is generic, so the declared local type decides the cast. A view of
            // another class under this id throws ClassCastException at this assignment instead of
            // returning null.
            ImageView backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }
            id = R.id.log_entry_view;
            TextView logEntryView = ViewBindings.findChildViewById(rootView, id);
            if (logEntryView == null) {
                break missingId;
            }
            // voiceSection and the other containers are bound as LinearLayout. Changing one of
            // them to another layout class in the XML also requires changing the type here, in the
            // field and in the constructor.
            id = R.id.voice_section;
            LinearLayout voiceSection = ViewBindings.findChildViewById(rootView, id);
            if (voiceSection == null) {
                break missingId;
            }
            id = R.id.speed_item;
            LinearLayout speedItem = ViewBindings.findChildViewById(rootView, id);
            if (speedItem == null) {
                break missingId;
            }
            id = R.id.speed_text;
            TextView speedText = ViewBindings.findChildViewById(rootView, id);
            if (speedText == null) {
                break missingId;
            }
            id = R.id.voice_assistant_switch;
            SwitchCompat voiceAssistantSwitch = ViewBindings.findChildViewById(rootView, id);
            if (voiceAssistantSwitch == null) {
                break missingId;
            }
            id = R.id.wake_up_item;
            LinearLayout wakeUpItem = ViewBindings.findChildViewById(rootView, id);
            if (wakeUpItem == null) {
                break missingId;
            }
            id = R.id.wake_up_switch;
            SwitchCompat wakeUpSwitch = ViewBindings.findChildViewById(rootView, id);
            if (wakeUpSwitch == null) {
                break missingId;
            }
            id = R.id.wake_up_tip_text;
            TextView wakeUpTipText = ViewBindings.findChildViewById(rootView, id);
            if (wakeUpTipText == null) {
                break missingId;
            }
            id = R.id.auto_broadcast_switch;
            SwitchCompat autoBroadcastSwitch = ViewBindings.findChildViewById(rootView, id);
            if (autoBroadcastSwitch == null) {
                break missingId;
            }
            id = R.id.server_switch_item;
            LinearLayout serverSwitchItem = ViewBindings.findChildViewById(rootView, id);
            if (serverSwitchItem == null) {
                break missingId;
            }
            id = R.id.server_type_text;
            TextView serverTypeText = ViewBindings.findChildViewById(rootView, id);
            if (serverTypeText == null) {
                break missingId;
            }
            id = R.id.ms_server_node_item;
            LinearLayout msServerNodeItem = ViewBindings.findChildViewById(rootView, id);
            if (msServerNodeItem == null) {
                break missingId;
            }
            id = R.id.ms_server_node_text;
            TextView msServerNodeText = ViewBindings.findChildViewById(rootView, id);
            if (msServerNodeText == null) {
                break missingId;
            }
            id = R.id.language_item;
            LinearLayout languageItem = ViewBindings.findChildViewById(rootView, id);
            if (languageItem == null) {
                break missingId;
            }
            id = R.id.language_text;
            TextView languageText = ViewBindings.findChildViewById(rootView, id);
            if (languageText == null) {
                break missingId;
            }
            id = R.id.theme_item;
            LinearLayout themeItem = ViewBindings.findChildViewById(rootView, id);
            if (themeItem == null) {
                break missingId;
            }
            id = R.id.theme_text;
            TextView themeText = ViewBindings.findChildViewById(rootView, id);
            if (themeText == null) {
                break missingId;
            }
            id = R.id.online_activation_item;
            LinearLayout onlineActivationItem = ViewBindings.findChildViewById(rootView, id);
            if (onlineActivationItem == null) {
                break missingId;
            }
            id = R.id.scan_license_item;
            LinearLayout scanLicenseItem = ViewBindings.findChildViewById(rootView, id);
            if (scanLicenseItem == null) {
                break missingId;
            }
            id = R.id.privacy_policy_item;
            LinearLayout privacyPolicyItem = ViewBindings.findChildViewById(rootView, id);
            if (privacyPolicyItem == null) {
                break missingId;
            }
            id = R.id.user_agreement_item;
            LinearLayout userAgreementItem = ViewBindings.findChildViewById(rootView, id);
            if (userAgreementItem == null) {
                break missingId;
            }
            id = R.id.contact_us_item;
            LinearLayout contactUsItem = ViewBindings.findChildViewById(rootView, id);
            if (contactUsItem == null) {
                break missingId;
            }
            id = R.id.feedback_item;
            LinearLayout feedbackItem = ViewBindings.findChildViewById(rootView, id);
            if (feedbackItem == null) {
                break missingId;
            }
            id = R.id.app_store_item;
            LinearLayout appStoreItem = ViewBindings.findChildViewById(rootView, id);
            if (appStoreItem == null) {
                break missingId;
            }
            id = R.id.about_item;
            LinearLayout aboutItem = ViewBindings.findChildViewById(rootView, id);
            if (aboutItem == null) {
                break missingId;
            }
            id = R.id.license_info_trigger;
            LinearLayout licenseInfoTrigger = ViewBindings.findChildViewById(rootView, id);
            if (licenseInfoTrigger == null) {
                break missingId;
            }
            id = R.id.version_text;
            TextView versionText = ViewBindings.findChildViewById(rootView, id);
            if (versionText == null) {
                break missingId;
            }
            id = R.id.license_text;
            TextView licenseText = ViewBindings.findChildViewById(rootView, id);
            if (licenseText == null) {
                break missingId;
            }
            id = R.id.mac_text;
            TextView macText = ViewBindings.findChildViewById(rootView, id);
            if (macText == null) {
                break missingId;
            }
            // debugInfoText is looked up last, so it is reported as missing only when every other
            // view was found.
            id = R.id.debug_info_text;
            TextView debugInfoText = ViewBindings.findChildViewById(rootView, id);
            if (debugInfoText == null) {
                break missingId;
            }
            // Reached only when all thirty-one lookups returned non-null. The cast of rootView to
            // LinearLayout throws ClassCastException if the layout's root is another type.
            // findChildViewById searches only below the root, so this cast is the first point
            // where the root's own type is checked.
            return new ActivitySettingsBinding((LinearLayout) rootView, backButton, logEntryView, voiceSection, speedItem, speedText, voiceAssistantSwitch, wakeUpItem, wakeUpSwitch, wakeUpTipText, autoBroadcastSwitch, serverSwitchItem, serverTypeText, msServerNodeItem, msServerNodeText, languageItem, languageText, themeItem, themeText, onlineActivationItem, scanLicenseItem, privacyPolicyItem, userAgreementItem, contactUsItem, feedbackItem, appStoreItem, aboutItem, licenseInfoTrigger, versionText, licenseText, macText, debugInfoText);
        }
        // Reached only through a break. getResourceName turns the numeric id held in id into its
        // full resource name, of the form package:id/entry, for example one ending in id/mac_text.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown as NullPointerException, so a failed bind reaches callers as an unchecked
        // exception rather than as a null binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
