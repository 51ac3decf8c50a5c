/*
 * Shows a fixed prompt saying the chosen Bluetooth device is unpaired. It relays the user's choice
 * of pairing or viewing instructions back to the connection dialog that opened it, while cancel
 * just closes it.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;

public class BluetoothDialogFragment extends DialogFragment
{
    /**
     * Read back from the target fragment when the dialog is built, so it is set again after the
     * system recreates the fragment through the no-argument constructor.
     */
    public ConnectionDialogFragment mParentFragment; // Used to return the result to the ConnectionDialog
    
    private View mContentView = null;
    private MainActivity mParentActivity = null;
       
    /**
     * Required for system recreation; the parent is then recovered from the target fragment in
     * onCreateDialog.
     */
    public BluetoothDialogFragment() {}
    /**
     * Registers the parent as the target fragment too, since only the target survives recreation.
     */
    public BluetoothDialogFragment(ConnectionDialogFragment parentFragment) { mParentFragment = parentFragment; setTargetFragment(parentFragment, 0); }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_DialogWhenLarge);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The base dialog built by this call is discarded; the AlertDialog returned below is the
        // one shown.
        super.onCreateDialog(savedInstanceState);

        mParentActivity = (MainActivity) getActivity();
        // Re-read each time the dialog is built so the button callbacks work after recreation; the
        // cast requires the target to be a ConnectionDialogFragment.
        mParentFragment = (ConnectionDialogFragment) getTargetFragment();
        
        return new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.bluetooth_logo)
            .setTitle("Connecting to an unpaired Bluetooth device")
            .setMessage("Please pair with this device first.  Click How-To for instructions.")
            .setPositiveButton(R.string.bluetooth_connect, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Each button requests dismissal of this dialog before calling the parent, so
                    // the parent's handler runs with this dialog already closing.
                    dismiss();
                    mParentFragment.BluetoothDialogResult_Pair();
                }
            })
            .setNeutralButton(R.string.bluetooth_howto, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dismiss();
                    mParentFragment.BluetoothDialogResult_Help();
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
