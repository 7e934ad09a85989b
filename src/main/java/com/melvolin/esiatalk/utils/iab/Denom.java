package com.melvolin.esiatalk.utils.iab;

/**
 * One top-up denomination of google-purchases/list-denom: the Play product id and the price text
 * shown on its button.
 */
public class Denom {

	private String product_id;
	private String price_label;

	public String getProduct_id() {
		return product_id;
	}

	public String getPrice_label() {
		return price_label;
	}
}
