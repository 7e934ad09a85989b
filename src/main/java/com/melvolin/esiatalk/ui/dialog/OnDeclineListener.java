/*
 * Called on decline with the dialog builder that raised it.
 */
package com.melvolin.esiatalk.ui.dialog;

public interface OnDeclineListener {

    void onDecline(DialogActivityBuilder thisDialog);

}
