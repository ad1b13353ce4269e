/*
 * Asks the user to edit an overlay name and sends the result back to a fragment. newInstance
 * stores the starting name in the fragment arguments. onCreateDialog fills the text field from
 * them and hooks up both buttons. Each button first finds a target, either the target fragment or
 * the activity's active fragment. It then asks that fragment for an IFragmentResult and calls
 * onDialogOK or onDialogCancel on it. If no target is found, or it is not an
 * IFragmentResultReceiver, the result is dropped.
 */
package com.evvania.screenoverlays.fragments.layers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.evvania.screenoverlays.R;
import com.evvania.screenoverlays.fragments.common.IFragmentManagerActivity;
import com.evvania.screenoverlays.fragments.common.IFragmentResultReceiver;

/**
 * Dialog for capture user overlay name change.
 */
public class OverlayNameEditorDialog extends DialogFragment {
    private static final String ARG_OVERLAY_NAME = "overlayName";

    public static class NewInstanceArguments {
        public String overlayName;
    }

    public static OverlayNameEditorDialog newInstance(NewInstanceArguments arguments) {
        OverlayNameEditorDialog dialog = new OverlayNameEditorDialog();

        // With null arguments no Bundle is set, and onCreateDialog then leaves the field empty.
        if (arguments != null) {
            Bundle args = new Bundle();
            args.putString(ARG_OVERLAY_NAME, arguments.overlayName);
            dialog.setArguments(args);
        }

        return dialog;
    }

    public interface IFragmentResult {
        /**
         * @param newOverlayName name changed by user
         */
        void onDialogOK(String newOverlayName);

        void onDialogCancel();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // With a null parent the inflated root gets no layout params. The dialog's setView decides
        // how it is placed.
        final View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_overlay_name_editor, null);
        final EditText nameEdit = (EditText) layout.findViewById(R.id.nameEdit);

        // The starting name is applied only on first creation. When the dialog is recreated, the
        // arguments are not applied to the field again.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                final String overlayName = args.getString(ARG_OVERLAY_NAME);
                if (overlayName != null) {
                    nameEdit.setText(overlayName);
                }
            }
        }

        builder.setView(layout)
                .setPositiveButton(R.string.dialog_overlay_name_editor_ok_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is read when the button is tapped and passed on as it is, even
                        // when empty.
                        fireOnDialogOK(nameEdit.getText().toString());
                    }
                })
                .setNegativeButton(R.string.dialog_overlay_name_editor_cancel_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is cancelled before the receiver is told of the cancel.
                        OverlayNameEditorDialog.this.getDialog().cancel();
                        fireOnDialogCancel();
                    }
                });

        return builder.create();
    }

    private Fragment retrieveTargetFragment() {
        Fragment targetFragment = getTargetFragment();

        // An explicit target fragment wins. The activity's active fragment is used only when none
        // was set.
        if (targetFragment == null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof IFragmentManagerActivity) {
                targetFragment = ((IFragmentManagerActivity) activity).getActiveFragment();
            }
        }

        return targetFragment;
    }

    private void fireOnDialogOK(String newOverlayName) {
        Fragment targetFragment = retrieveTargetFragment();

        if (targetFragment != null && targetFragment instanceof IFragmentResultReceiver) {
            // The receiver must return an IFragmentResult for this dialog, or the cast fails.
            IFragmentResult resultManager = (IFragmentResult) ((IFragmentResultReceiver) targetFragment).
                    getResultReceiverForFragment(this);

            resultManager.onDialogOK(newOverlayName);
        }
    }

    private void fireOnDialogCancel() {
        Fragment targetFragment = retrieveTargetFragment();

        if (targetFragment != null && targetFragment instanceof IFragmentResultReceiver) {
            IFragmentResult resultManager = (IFragmentResult) ((IFragmentResultReceiver) targetFragment).
                    getResultReceiverForFragment(this);

            resultManager.onDialogCancel();
        }
    }
}
