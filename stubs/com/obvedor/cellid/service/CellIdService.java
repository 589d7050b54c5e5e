package com.obvedor.cellid.service;

import com.obvedor.cellid.request.CellIdRequestImpl;
import com.obvedor.cellid.response.CellIdResponse;

/**
 * REPLACEMENT of the cell-ID lookup library's service.
 */
public interface CellIdService {
	/** Fills response with the cell's position; throws when the cell is unknown. */
	void lookup(CellIdRequestImpl request, CellIdResponse response) throws Exception;
}
