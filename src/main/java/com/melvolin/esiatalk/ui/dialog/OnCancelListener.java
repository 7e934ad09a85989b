/*
 * Called on cancellation with the dialog builder that raised it.
 */
package com.melvolin.esiatalk.ui.dialog;

public interface OnCancelListener {

    void onCancel(DialogActivityBuilder thisDialog);

}
