package com.obvedor.cellid.response;

/**
 * REPLACEMENT of the cell-ID lookup library's response: the cell's position and range.
 */
public interface CellIdResponse {
	double getLatitude();
	double getLongitude();
	float getAccuracy();
	String getRawResponse();

	/** Filled by the service once the cell is found. */
	void setCell(double latitude, double longitude, float accuracy, String rawResponse);
}
