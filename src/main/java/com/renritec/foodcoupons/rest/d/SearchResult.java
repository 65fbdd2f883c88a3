package com.renritec.foodcoupons.rest.d;

/**
 * The arrays stay null until assigned, and complete starts out true.
 */
public final class SearchResult
{
	public int[] ids;

	public DealEntry[] entries;
	
	public OfferEntry[] offers;
	
	public boolean complete = true;
}
