/*
 * Bundles cancel, decline and accept callbacks into one confirmation-dialog listener.
 */
package com.melvolin.esiatalk.ui.dialog;

public interface ConfirmDialogListener extends OnCancelListener, OnDeclineListener, OnAcceptListener {

}
