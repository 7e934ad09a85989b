/*
 * The contract for adapters that reload their data when onChange is called.
 */
package com.melvolin.esiatalk.adapter;

public interface UpdatableAdapter {
		void onChange();
}
