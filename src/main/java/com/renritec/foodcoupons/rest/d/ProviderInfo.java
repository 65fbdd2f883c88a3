/*
 * Public key and value strings with no behavior; both start null.
 */
package com.renritec.foodcoupons.rest.d;

public final class ProviderInfo
{
	public String key;
	
	public String value;
	
}
