/*
 * Interface constant holding the base address of the web API.
 */
package com.norbelor.ezygas;

public interface BaseUrldata {
    String BaseUrl = "http://gasbooking.example/webapi/api/";
}
