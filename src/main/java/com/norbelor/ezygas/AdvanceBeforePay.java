/*
 * Callback that receives a request's reply text along with a status string.
 */
package com.norbelor.ezygas;

public interface AdvanceBeforePay {
    void AdvanceBeforepostResult(String result, String errorResult);
}
