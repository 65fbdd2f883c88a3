package com.renritec.foodcoupons.rest.d;

/**
 * One coupon rule. The arrays stay null until assigned, and isCombination starts out true.
 */
public final class SearchResult
{
	public int[] ids;

	public DealEntry[] categories;
	
	public OfferEntry[] ranges;
	
	public boolean isCombination = true;
}
