/*
 * Mutable holder of one alert; ShoppingAlertListTable.addInsertOperation stores each field, with
 * alertCreateDate going to CREATE_DATE.
 */
package com.renritec.foodcoupons.rest.d;

/**
 * One shopping alert of the user, as the alert list returns it.
 */
public final class ShoppingAlert
{
	public String alertId, keyword, category, price, emailOnStatus, pushOnStatus, alertType, alertCreateDate,
			imageURL, localDealsOnStatus, upc, manuPartNumber;
}
