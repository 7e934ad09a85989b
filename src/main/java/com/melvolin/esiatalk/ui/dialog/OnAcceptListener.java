/*
 * Called on acceptance with the dialog builder that raised it.
 */
package com.melvolin.esiatalk.ui.dialog;

public interface OnAcceptListener {

    void onAccept(DialogActivityBuilder thisDialog);

}
