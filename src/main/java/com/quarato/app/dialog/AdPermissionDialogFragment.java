/*
 * Shows a dialog telling the user a video ad must be watched first, then reports the user's choice
 * to the host activity. The framework calls onAttach first, which saves the context and casts the
 * activity to PermissionListener. onCreate then reads the ad type from the arguments and picks the
 * message. Last, onCreateDialog inflates the view, shows that message and wires both buttons to
 * report and dismiss.
 */
package com.quarato.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quarato.app.R;

public class AdPermissionDialogFragment extends DialogFragment {
    public static String TAG = "AdDialogFragment" ;
    /**
     * Key of the argument holding the ad type; a missing or null value leaves adType as "" and
     * message as null.
     */
    public static String ARG_AD_TYPE = "adType";

    private PermissionListener listener;
    private String adType = "";
    private String message;
    private Context context;

    /**
     * Implemented by the host activity; accepted is true for the send button and false for cancel,
     * and adType is passed back as read from the arguments.
     */
    public interface PermissionListener {
        void onPermissionResult(boolean accepted, String adType);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Matching is case-insensitive, so "MoPub" or "AOL" also set the message; any other value
        // leaves it null.
        if(getArguments() != null && getArguments().getString(ARG_AD_TYPE) != null) {
            adType = getArguments().getString(ARG_AD_TYPE);
            if(adType.equalsIgnoreCase("mopub")) {
                message = "To enable this feature, you need to watch a video ad first.";
            } else if(adType.equalsIgnoreCase("aol")) {
                message = "To enable this feature, you need to watch a video ad first.";
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent, so the root's layout params from the XML are not applied; the
        // AlertDialog built below hosts the view.
        final View view = inflater.inflate(R.layout.dialog_ad_permission, null);

        Button sendBtn = view.findViewById(R.id.dialog_ad_permission_send);
        TextView descriptionTV = view.findViewById(R.id.dialog_ad_permission_description);
        descriptionTV.setText(message);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the two buttons call the listener; closing the dialog in another way
                // reports nothing in the shown code.
                listener.onPermissionResult(true, adType);
                dismiss();
            }
        });

        Button cancelBtn = view.findViewById(R.id.dialog_ad_permission_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPermissionResult(false, adType);
                dismiss();
            }
        });

        // Uses the context saved in onAttach, which runs before onCreateDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        return builder.create();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Throws ClassCastException when the host activity does not implement PermissionListener,
        // so every host activity must implement it.
        listener = (PermissionListener) getActivity();
    }
}
