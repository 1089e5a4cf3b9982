/*
 * Receives a payment request's response text together with a success or failure status.
 */
package com.norbelor.ezygas.utils;

public interface PaymentWebserviceCallback {
    
    public void postResult(String result, String status);

}
