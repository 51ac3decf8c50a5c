/*
 * Inflates connect_method_item_view into itself and fills its icon, description and detail text
 * from a ConnectInfo according to its connection type. The constructor finds the three child views
 * and then calls setConnectInfo, which ConnectListAdapter also calls to rebind recycled rows. The
 * ConnectInfo bound last is kept for getInfo.
 */
package com.calretra.iclickr2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretra.iclickr2.R;
import com.calretra.iclickr2.data.ConnectInfo;

public class ConnectMethodItemView extends RelativeLayout {

	private TextView tvDescription;
	private TextView tvDetail;
	private ImageView connectImageView;
	private ConnectInfo mInfo;
	
	public ConnectMethodItemView(Context context, ConnectInfo info) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Attaching to this makes the layout's views children of this RelativeLayout, so the
		// findViewById calls below can locate them.
		inflater.inflate(R.layout.connect_method_item_view, this);
		
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvDetail = (TextView) findViewById(R.id.tvDetail);
        connectImageView = (ImageView) findViewById(R.id.ImageView01);
        
        // This must follow the lookups, since setConnectInfo writes to those views.
        setConnectInfo(info);
	}
	
	public void setConnectInfo(ConnectInfo info) {
		mInfo = info;
		// IP and Bluetooth rows show the host, Bonjour rows show the display name, and QR code
		// rows show fixed text. A type that matches no branch leaves whatever the previous binding
		// set.
		if (info.getType() == ConnectInfo.ConnectionType.IP) {
			connectImageView.setImageResource(R.drawable.airport);
			tvDescription.setText(info.getHost());
			tvDetail.setText("IP Connection");
		} else if (info.getType() == ConnectInfo.ConnectionType.Bluetooth) {
			connectImageView.setImageResource(R.drawable.bluetooth_logo);
			tvDescription.setText(info.getHost());
			// Paired state changes only the detail text, not the icon.
			if (info.getPaired())
				tvDetail.setText("Bluetooth Connection (Paired)");
			else
				tvDetail.setText("Bluetooth Connection (Unpaired)");
		} else if (info.getType() == ConnectInfo.ConnectionType.Bonjour) {
			connectImageView.setImageResource(R.drawable.bonjour);
			tvDescription.setText(info.getDisplayName());
			tvDetail.setText("Bonjour Wi-Fi Automatic Connection");
		} else if (info.getType() == ConnectInfo.ConnectionType.QrCode) {
			connectImageView.setImageResource(R.drawable.qrcode);
			tvDescription.setText("Scan QR Code");
			tvDetail.setText("from i-Clickr on the computer");
		}
	}
	
	public ConnectInfo getInfo() {
		return mInfo;
	}
}
