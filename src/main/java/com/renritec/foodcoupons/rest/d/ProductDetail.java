/*
 * Mutable holder of one product for the detail screen; every field is text except hasLocalOffers,
 * which stays false until set.
 */
package com.renritec.foodcoupons.rest.d;

/**
 * One product as the detail screen shows it; a row of ProductDetailsTable.
 */
public final class ProductDetail
{
	public String imageUrl, displayImageUrl, title, manufacturerPartNumber, upc, description, price, sellerCount,
			latestOfferShipping, latestOfferTax, productId, localOfferId, newsId, headerTitle, spec, link, guid,
			bottomBarUrl, bottomBarText, providerName, shareText;

	public boolean hasLocalOffers;
}
