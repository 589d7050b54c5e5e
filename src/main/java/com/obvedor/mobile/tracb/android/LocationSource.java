package com.obvedor.mobile.tracb.android;

/**
 * User for storing the source of a location fix.<br/><br/>
 * Depending on the context, this field does not always relate to location provider only, but who knows where the fix was picked up.
 *
 */
public enum LocationSource
{
	/**
	 * Ordinals are uploaded as fixType: AGCellId 0, ClientGps 1, CLientNetwork 2. Keep this order.
	 */
	AGCellId,ClientGps,CLientNetwork;
	
	
}
