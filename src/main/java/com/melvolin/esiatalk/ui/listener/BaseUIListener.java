/*
 * Empty marker interface that the UI listener interfaces extend as their shared type.
 */
package com.melvolin.esiatalk.ui.listener;

public interface BaseUIListener {
}
