/*
 * Callback that receives the view whose progress changed and its new integer progress.
 */
package com.calretra.iclickr2.ui;

import android.view.View;

public interface OnProgressChangeListener {

	public void onProgressChanged(View view, int progress);

}
