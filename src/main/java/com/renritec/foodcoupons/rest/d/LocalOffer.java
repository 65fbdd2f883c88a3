/*
 * Mutable holder of one product offer; LocalOffersTable.addInsertOperation writes every field into
 * TBL_PRODUCT_OFFERS.
 */
package com.renritec.foodcoupons.rest.d;

/**
 * One offer for a product: priority "a" is a deal, "b" an online seller, "z" a local store. The
 * fields carry the reply's names.
 */
public final class LocalOffer
{
	/**
	 * quality is stored as LO_QUALITY; productId is stored as LO_PRODUCT_ID and ties the offer to
	 * its product.
	 */
	public String priority, quality, productId;

	// deal ("a")
	public String title, shortTitle, buyUrl, iconUrl, shipping, expirationDate, pubDate, category, salePrice,
			description;

	// online seller ("b")
	public String sellerName, sellerLogo, price, basePrice, reviewCount, sellerUrl;

	// local store ("z")
	public String storeId, storeName, storeIcon, storeCount, storePrice;
}
