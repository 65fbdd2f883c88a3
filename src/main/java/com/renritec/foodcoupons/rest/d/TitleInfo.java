/*
 * Public heading and subtitle strings with no behavior; both start null.
 */
package com.renritec.foodcoupons.rest.d;

public final class TitleInfo
{
	public String heading;
	
	public String subtitle;
	
}
