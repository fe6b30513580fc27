package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.altatix.client.util.Patterns;

/**
 * Keeps the documents whose field, a "lat,lon" text, lies within distanceKm of the point.
 */
public class GeoParam extends Param {
  private final String field;
  private final double lat;
  private final double lon;
  private final double distanceKm;

  public GeoParam(String field, double lat, double lon, double distanceKm) {
    this.field = field;
    this.lat = lat;
    this.lon = lon;
    this.distanceKm = distanceKm;
  }

  /**
   * Writes "&geo=field=<field>/pt=<lat>,<lon>/d=<km>", with its own leading '&' like GroupParam.
   */
  StringBuilder appendQueryStr(StringBuilder strB) throws InvalidRequestException {
    if (!Patterns.FIELD_P.matcher(field).matches()) {
      throw new InvalidRequestException("Invalid field-name found: " + field);
    }
    strB.append("&geo=field=");
    strB.append(field);
    strB.append("/pt=");
    strB.append(lat);
    strB.append(',');
    strB.append(lon);
    strB.append("/d=");
    strB.append(distanceKm);
    return strB;
  }
}
