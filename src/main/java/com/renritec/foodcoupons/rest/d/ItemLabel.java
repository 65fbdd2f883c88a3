/*
 * Public label and text strings with no behavior; both start null.
 */
package com.renritec.foodcoupons.rest.d;

public final class ItemLabel
{
	public String label;
	
	public String text;
	
}
