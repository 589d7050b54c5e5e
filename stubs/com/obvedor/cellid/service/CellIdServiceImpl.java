package com.obvedor.cellid.service;

import com.obvedor.cellid.request.CellIdRequestImpl;
import com.obvedor.cellid.response.CellIdResponse;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * REPLACEMENT of the cell-ID lookup library and its server: finds the cell in a local table of
 * "mcc,mnc,lac,cellId,latitude,longitude,rangeMetres" lines. The table is
 * stubs/com/obvedor/cellid/cells.csv, or the file that the system property cellid.table names.
 */
public class CellIdServiceImpl implements CellIdService {

	static final String TABLE = "stubs/com/obvedor/cellid/cells.csv";

	@Override
	public void lookup(CellIdRequestImpl request, CellIdResponse response) throws Exception {
		String key = request.getMcc() + "," + request.getMnc() + "," + request.getLac() + "," + request.getCellId() + ",";
		BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("cellid.table", TABLE)));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(key)) {
					String[] cols = line.split(",");
					response.setCell(Double.parseDouble(cols[4]), Double.parseDouble(cols[5]),
							Float.parseFloat(cols[6]), line);
					return;
				}
			}
		} finally {
			reader.close();
		}
		throw new IOException("Unknown cell " + key);
	}
}
