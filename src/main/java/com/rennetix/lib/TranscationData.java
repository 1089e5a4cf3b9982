/*
 * Holds the user name, KSN and data for one transaction, with the amount and invoice number set
 * later through setters. clear() sets every field to null.
 */
package com.rennetix.lib;

public final class TranscationData {
    private String userName;
    private String data;
    private String ksn;
    private String amount;
    private String invoiceNumber;

    public TranscationData(String userName, String ksn, String data) {
        this.userName = userName;
        this.ksn = ksn;
        this.data = data;
    }

    /**
     * Every field ends up null, so later calls to getData, getKsn or getUserName throw
     * NullPointerException.
     */
    public void clear() {
        userName = "";
        userName = null;
        ksn = "";
        ksn = null;
        data = "";
        data = null;
        amount = "";
        amount = null;
        invoiceNumber = "";
        invoiceNumber = null;

    }

    /**
     * Returns null until setAmount is called.
     */
    public String getAmount() {
        return amount;
    }

    public String getData() {
        // Returns a new String copy and throws if data is null.
        return new String(this.data);
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getKsn() {
        return new String(this.ksn);
    }

    public String getUserName() {
        // Copies the name, then trims leading and trailing whitespace.
        String trimmedUserName = (new String(this.userName)).trim();
        return trimmedUserName;
    }

    public void setAmount(String amount){
        this.amount = amount;
    }
    public void setInvoiceNumber(String invoiceNumber){
        this.invoiceNumber = invoiceNumber;
    }
}
