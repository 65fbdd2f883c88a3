/*
 * Mutable, text-only holder of one store; lat, lon and distance stay strings.
 */
package com.renritec.foodcoupons.rest.d;

/**
 * One store near the user that carries the product.
 */
public final class StoreLocation
{
	public String storeId, storeName, address, city, state, zipCode, phone, icon, lat, lon, distance;
}
