/*
 * Holds a bank's display name and its bankIINId as a mutable value, with a shared comparator that
 * sorts banks alphabetically by name without regard to letter case.
 */
package com.lannonex.merchantsdk;

import java.util.Comparator;

/**
 * Bank Model contains the bankid and bank name fields
 */
public class BankModel {

    /**
     * Upper-cases both names before comparing, so "axis" and "AXIS" tie and names sort in
     * ascending order; a null bank name on either side throws NullPointerException.
     */
    public static Comparator<BankModel> bankNameComparator = new Comparator<BankModel>() {

        public int compare(BankModel s1, BankModel s2) {
            String bankName1 = s1.getBankName().toUpperCase();
            String bankName2 = s2.getBankName().toUpperCase();

            // ascending order
            return bankName1.compareTo(bankName2);
        }

    };
    private String bankName;

    private String bankIINId;

    public BankModel(String bankIINNumber,String bankName){
        this.bankIINId = bankIINNumber;
        this.bankName = bankName;
    }

    /**
     * Leaves bankIINId null, so toString prints it as null.
     */
    public BankModel(String bankName) {
        this.bankName = bankName;
    }

    public String getBankIINId() {
        return bankIINId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankIINId(String bankIINId) {
        this.bankIINId = bankIINId;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    @Override public String toString() {
        return "BankModel{"
               + "bankIINId='"
               + bankIINId
               + '\''
               + ", bankName='"
               + bankName
               + '\''
               + '}';
    }
}
