package com.melvolin.esiatalk.utils.iab;

/**
 * Answer of google-purchases/init-topup: the Play product to buy and the session code sent as
 * the purchase's developer payload.
 */
public class InitTopUp {

	private String iab_product_id;
	private String iab_session_code;

	public String getIab_product_id() {
		return iab_product_id;
	}

	public String getIab_session_code() {
		return iab_session_code;
	}
}
