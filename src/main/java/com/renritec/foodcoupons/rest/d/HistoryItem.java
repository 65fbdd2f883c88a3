/*
 * Mutable holder of one history row. HistoryContract.addHistoryOperation copies each field into
 * TBL_HISTORY, sending newsId to HISTORY_ITEM_ID and whichHistory to HISTORY_TYPE.
 */
package com.renritec.foodcoupons.rest.d;

/**
 * One history entry of any kind; whichHistory names the kind (NewsHistory, ProductHistory,
 * QRCodeHistory, WishHistory).
 */
public final class HistoryItem
{
	public String whichHistory, historyId, newsId, creationDate, title, shortTitle, salePrice, picture, pubDate,
			expirationDate, shipping, content, link, brand, vendor, category, manuPartNumber, guid, numOfSellers,
			scanCode, wishType;
}
