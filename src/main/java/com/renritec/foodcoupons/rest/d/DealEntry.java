package com.renritec.foodcoupons.rest.d;

/**
 * Plain holder for a deal's title and url; both fields are public.
 */
public final class DealEntry
{
	public String title;
	
	public String url;
	
}
