package com.melvolin.esiatalk.data.listener;

/**
 * Marker interface with no methods; the manager listener interfaces extend it.
 */
public interface BaseManagerInterface {
}
