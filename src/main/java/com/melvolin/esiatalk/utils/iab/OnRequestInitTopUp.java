/*
 * Callback that receives either the InitTopUp result or an error message.
 */
package com.melvolin.esiatalk.utils.iab;

public interface OnRequestInitTopUp {

	void onSuccess(InitTopUp data);
	
    void onError(String message);
    
}
