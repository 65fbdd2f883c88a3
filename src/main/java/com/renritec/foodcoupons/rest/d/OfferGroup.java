/*
 * Pairs an int code array with an OfferEntry array; both start null.
 */
package com.renritec.foodcoupons.rest.d;

public final class OfferGroup
{
	public int[] codes;

	public OfferEntry[] options;
	
}
