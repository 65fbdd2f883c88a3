/*
 * Mutable holder of one local-deal row with every field as text, including latitude, longitude and
 * distance, which must be parsed before any numeric use.
 */
package com.renritec.foodcoupons.rest.d;

/**
 * One row of the local deals list: a store (or category) entry, with one of its deals if it has
 * any. dealType is the page the row belongs to.
 */
public final class LocalDeal
{
	public String dealType, name, title, description, expiryDate, dealId, url, picture, numLocalDeal, nameKey, logo,
			whereToGo, key, saveText, couponCode, latitude, longitude, distance, provider;
}
