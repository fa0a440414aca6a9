/*
 * Keeps the FragmentControlSetting passed to its constructor in a final field, and can be passed
 * wherever a CustomDialogStopOptions.OnDismissDialog is expected.
 */
package app.dialog.listeners;

import com.midarex.screenrecorder.alertdialog.CustomDialogStopOptions;
import com.midarex.screenrecorder.fragment.FragmentControlSetting;

public final class DialogDismissListener implements CustomDialogStopOptions.OnDismissDialog {

    private final FragmentControlSetting controlSetting;

    public DialogDismissListener(FragmentControlSetting controlSetting) {
        this.controlSetting = controlSetting;
    }
}
