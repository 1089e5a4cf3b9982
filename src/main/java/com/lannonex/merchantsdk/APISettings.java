/*
 * Holds one shared set of gateway addresses. getApiSettings returns a single instance whose base
 * starts at production and is switched by setEnv, and each getter appends its pg/api path to
 * whatever base is current, so a switch affects every later call.
 */
package com.lannonex.merchantsdk;

/**
 * Gateway URLs for the environment chosen through LannoNexSdk.setEnv. Every service lies under the
 * sale base, in the same pg/api path as the command (status/refund) service.
 */
public class APISettings {
    private static final String PROD_BASE = "https://secure-ptg.lannonex.com/";
    private static final String QA_BASE = "https://qa.paygateway.example/";
    private static final APISettings apiSettings = new APISettings();
    private String saleBaseUrl = PROD_BASE;

    public static APISettings getApiSettings() {
        return apiSettings;
    }

    /**
     * Package-private, so only package code can switch the environment; any value not equal to
     * LannoNexSdk.QA, null included, selects production.
     */
    void setEnv(String env) {
        saleBaseUrl = LannoNexSdk.QA.equals(env) ? QA_BASE : PROD_BASE;
    }

    public String getSaleBaseUrl() {
        return saleBaseUrl;
    }

    /**
     * Both bases end in a slash, so the result reads base + "pg/api/appInfo" with no doubled or
     * missing separator.
     */
    public String getAppInfo() {
        return saleBaseUrl + "pg/api/appInfo";
    }

    public String getGenerateQr() {
        return saleBaseUrl + "pg/api/generateQR";
    }

    public String getCardpresent() {
        return saleBaseUrl + "pg/api/cardPresent";
    }

    public String getPgAdvice() {
        return saleBaseUrl + "pg/api/pgAdvice";
    }

    public String getBankDetailsIP() {
        return saleBaseUrl + "pg/api/bankDetails";
    }

    public String getGetSerCharges() {
        return saleBaseUrl + "pg/api/serviceCharges";
    }

    public String getFormActionUrl() {
        return saleBaseUrl + "pg/api/sale";
    }

    public String getCheckPaymentStatus() {
        return saleBaseUrl + "pg/api/command";
    }

    public String getSendInvoice() {
        return saleBaseUrl + "pg/api/sendInvoice";
    }
}
