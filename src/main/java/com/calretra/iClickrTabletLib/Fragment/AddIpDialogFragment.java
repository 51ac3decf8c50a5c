/*
 * Shows a text-entry dialog prefilled with the last saved host IP and lets the user connect with a
 * new IP, delete the entry, or cancel. A valid IP is first committed to the activity's settings
 * and only then handed to the parent connection dialog. An invalid one raises an alarm through the
 * activity.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;
import com.calretra.iclickr2.util.CommonUtils;
import com.calretra.iclickr2.util.Constants;

/**
 * Dialog for entering the host IP; the result goes back to mParentFragment, the target fragment
 * set through the one-argument constructor.
 */
public class AddIpDialogFragment extends DialogFragment
{
    /**
     * Read back from the target fragment when the dialog is built, so it is set again after the
     * system recreates the fragment through the no-argument constructor.
     */
    public ConnectionDialogFragment mParentFragment; // Used to return the result to the ConnectionDialog
    
    private View mContentView = null;
    private MainActivity mParentActivity = null;
    
    /**
     * Needed so the system can recreate the fragment; mParentFragment is then recovered from the
     * target fragment in onCreateDialog.
     */
    public AddIpDialogFragment() {}
    /**
     * Registers the parent as the target fragment as well, because the target is what survives
     * recreation.
     */
    public AddIpDialogFragment(ConnectionDialogFragment parentFragment) { mParentFragment = parentFragment; setTargetFragment(parentFragment, 0); }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_DialogWhenLarge);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mContentView = inflater.inflate(R.layout.alert_dialog_text_entry, null);
        // The cast requires the target to be a ConnectionDialogFragment, and the next line
        // requires the host activity to be a MainActivity.
        mParentFragment = (ConnectionDialogFragment) getTargetFragment();
        mParentActivity = (MainActivity) getActivity();
        
        EditText et = (EditText) mContentView.findViewById(R.id.EditTextHostIp);
        // Prefills the field with the stored CURRENT_HOST_IP, or with an empty string when none
        // was saved.
        et.setText(mParentActivity.mSettings.getString(Constants.CURRENT_HOST_IP, ""));
        
        return new AlertDialog.Builder(mParentActivity)
                .setView(mContentView)
                .setIcon(R.drawable.airport)
                .setTitle(R.string.connect_view_edit_ip)
                .setPositiveButton(R.string.alert_dialog_connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlertDialog ad = (AlertDialog) dialog;
                        // The field is found again through the dialog passed in, which holds the
                        // same inflated content view.
                        EditText et = (EditText) ad.findViewById(R.id.EditTextHostIp);
                        final String ip = et.getText().toString();
                        
                        try
                        {
                            // CommonUtils.checkIp decides validity; a NumberFormatException from
                            // it is handled below like an invalid address.
                            if (!CommonUtils.checkIp(ip))
                                mParentActivity.showAlarm(mParentActivity, getResources().getString(R.string.alarm_edit_host_ip_error));
                            else
                            {
                                // commit writes the setting synchronously, so the new IP is stored
                                // before the parent is told about it.
                                mParentActivity.mSettings.edit().putString(Constants.CURRENT_HOST_IP, ip).commit();
                                mParentFragment.AddIpResult_Added(ip);
                                dismiss();
                            }
                        }
                        catch (NumberFormatException exception)
                        {
                            // Unlike the plain invalid case above, this path also calls dismiss
                            // explicitly after the alarm.
                            mParentActivity.showAlarm(mParentActivity, getResources().getString(R.string.alarm_edit_host_ip_error));
                            dismiss();
                        }
                    }
                })
                .setNeutralButton(R.string.alert_dialog_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only notifies the parent; this dialog itself leaves the saved host IP
                        // untouched.
                        mParentFragment.AddIpResult_Deleted();
                        dismiss();
                    }
                })
            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dismiss();
                }
            })
            .create();
    }
}
