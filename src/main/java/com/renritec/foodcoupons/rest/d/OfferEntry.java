package com.renritec.foodcoupons.rest.d;

/**
 * Plain holder for one offer's name and code; both fields are public.
 */
public final class OfferEntry
{
	public String name;
	
	public String code;
	
}
