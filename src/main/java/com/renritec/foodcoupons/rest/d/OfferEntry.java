package com.renritec.foodcoupons.rest.d;

/**
 * Plain holder for one range's start and end; both fields are public.
 */
public final class OfferEntry
{
	public String start;
	
	public String end;
	
}
