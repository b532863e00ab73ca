/*
 * Shared key names and the OC and CN region codes used when choosing hosts.
 */
package com.heytap.nearx.cloudconfig

const val COUNTRY_CODE = "countryCode"
const val AREA_HOST = "areaHost"
const val OC = "OC"
const val GN = "CN"
