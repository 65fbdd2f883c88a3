/*
 * Plain mutable holder of one deal's text fields, copied one to one into TBL_DEAL by
 * DealTable.addInsertOperation.
 */
package com.renritec.foodcoupons.rest.d;

/**
 * One deal of a category feed. listIndex is the category's position, stored as DEAL_CATEGORY_ID.
 */
public final class CouponItem
{
	public String listIndex, link, content, title, shortTitle, picture, shipping, pubDate, brand, category,
			salePrice, vendor, newsId, rebateAmount, rebateURL, rebateExpiration, expirationDate, manuPartNumber,
			couponCode, categoryID, originalPrice, vendorID, guid, pictureLarge;

	/**
	 * This is the only numeric field; DealTable writes it as text, so an unset value is stored as
	 * "0".
	 */
	public int subCategoryID;
}
