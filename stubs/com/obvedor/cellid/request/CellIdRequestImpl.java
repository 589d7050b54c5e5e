package com.obvedor.cellid.request;

/**
 * REPLACEMENT of the cell-ID lookup library's request: the serving cell to look up.
 */
public class CellIdRequestImpl {
	private String cellId;
	private String mcc;
	private String mnc;
	private String lac;
	private String apiKey;
	private String clientName;

	public void setCellId(String cellId) { this.cellId = cellId; }
	public void setMcc(String mcc) { this.mcc = mcc; }
	public void setMnc(String mnc) { this.mnc = mnc; }
	public void setLac(String lac) { this.lac = lac; }
	public void setApiKey(String apiKey) { this.apiKey = apiKey; }
	public void setClientName(String clientName) { this.clientName = clientName; }

	public String getCellId() { return cellId; }
	public String getMcc() { return mcc; }
	public String getMnc() { return mnc; }
	public String getLac() { return lac; }
}
