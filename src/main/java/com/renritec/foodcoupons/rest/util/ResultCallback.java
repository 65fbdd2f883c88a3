package com.renritec.foodcoupons.rest.util;

/**
 * A type with no methods. DetachableResultReceiver only checks whether one is set.
 */
public interface ResultCallback {

}
