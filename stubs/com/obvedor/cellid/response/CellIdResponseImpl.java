package com.obvedor.cellid.response;

/**
 * REPLACEMENT of the cell-ID lookup library's response.
 */
public class CellIdResponseImpl implements CellIdResponse {
	private double latitude;
	private double longitude;
	private float accuracy;
	private String rawResponse;

	@Override
	public void setCell(double latitude, double longitude, float accuracy, String rawResponse) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.rawResponse = rawResponse;
	}

	@Override public double getLatitude() { return latitude; }
	@Override public double getLongitude() { return longitude; }
	@Override public float getAccuracy() { return accuracy; }
	@Override public String getRawResponse() { return rawResponse; }
}
