/*
 * Plain stand-in for the maker's IP-to-city service (org.quademex.core.tool.GeoService): no such
 * database can be had here, so it knows no city for any address.
 */
package org.quademex.core.tool;

public class GeoService {

	private static final GeoService instance = new GeoService();

	public static GeoService getInstance() {
		return instance;
	}

	/**
	 * @return always null: no city is known
	 */
	public String getCity(String ip) {
		return null;
	}
}
