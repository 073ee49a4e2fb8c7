/*
 * Builds an alert from the arguments that instance() packs into a Bundle, so the message, title,
 * button set and status come back from the fragment's arguments when the system recreates it.
 * onCreateDialog adds OK every time and adds Call only when the button set is BUTTON_OKCALL. Both
 * buttons go through done, which reports the source id and the button set along with the status.
 * The listener is a plain field set by setClickListener, so a recreated fragment starts with none,
 * and until one is set again a press only closes the alert.
 */
package com.seldalio.seldalioShared;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * An alert with a message, an optional title and an OK button, or OK and Call. A press closes it
 * and tells the listener, where one is set, which buttons it had and the status: ALERT_CALL for
 * Call, the status it was given for OK.
 */
public class SeldalioSharedAlertDialogFragment extends DialogFragment {

    public static final int BUTTON_OK = 1;
    /**
     * Any button value other than BUTTON_OKCALL gives OK alone.
     */
    public static final int BUTTON_OKCALL = 2;
    /**
     * Reported in place of the given status when Call is pressed, so a caller's own status of -1
     * would read the same as Call.
     */
    public static final int ALERT_CALL = -1;

    private static final String SOURCE_ID = "sourceId";
    private static final String MESSAGE = "message";
    private static final String TITLE = "title";
    private static final String BUTTONS = "buttons";
    private static final String STATUS = "status";

    public interface AlertDialogListener {
        void onAlertDialogDone(int sourceId, int button, int myStatus);
    }

    private AlertDialogListener listener;

    /**
     * Title may be null, which leaves the alert without one. sourceId comes back unchanged so one
     * listener can tell its alerts apart.
     */
    public static SeldalioSharedAlertDialogFragment instance(int sourceId, String message, String title,
                                                             int buttons, int status) {
        Bundle args = new Bundle();
        args.putInt(SOURCE_ID, sourceId);
        args.putString(MESSAGE, message);
        args.putString(TITLE, title);
        args.putInt(BUTTONS, buttons);
        args.putInt(STATUS, status);
        SeldalioSharedAlertDialogFragment fragment = new SeldalioSharedAlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setClickListener(AlertDialogListener listener) {
        this.listener = listener;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if the fragment was made without instance().
        final Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(TITLE))
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        done(args, args.getInt(STATUS));
                    }
                });
        if (args.getInt(BUTTONS) == BUTTON_OKCALL) {
            builder.setNeutralButton(R.string.call, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    done(args, ALERT_CALL);
                }
            });
        }
        return builder.create();
    }

    /**
     * args is the Bundle that the button handlers captured; with no listener set, a press only
     * dismisses.
     */
    private void done(Bundle args, int status) {
        if (listener != null)
            listener.onAlertDialogDone(args.getInt(SOURCE_ID), args.getInt(BUTTONS), status);
    }
}
