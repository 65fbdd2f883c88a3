package com.renritec.foodcoupons.rest.d;

/**
 * Plain holder for a rule category's name and id; both fields are public.
 */
public final class DealEntry
{
	public String name;
	
	public String cid;
	
}
