/*
 * Holds one set of delivery and payment counts as strings, with a getter and a setter for each of
 * its 17 fields and no parsing or checks. Fields are null until set, and because they are
 * package-private, code in this package can also read them directly.
 */
package com.norbelor.ezygas;

public class GetDataAdapter {
    /**
     * Values are stored as given, so any number keeps the text form its source supplied, and
     * callers must parse it themselves.
     */
    String dorders,undorders,cashcollected,pinbaseddel,smartcrddel,totdel;
    String cashmemoall,cashmemoself,pcbycard,mosambeecount,upiaxis,apcount,payupi,adharpaycount,advancepaycount,distributorCode,dbcount;


    /**
     * Getters return the stored reference directly; null means the value was never set.
     */
    public String getAdharpaycount() {
        return  adharpaycount;
    }

    public String getAdvancepaycount() {
        return advancepaycount;
    }

    public String getApcount() {
        return apcount;
    }

    public String getCashcollected() {
        return cashcollected;
    }

    public String getCashmemoall() {
        return cashmemoall;
    }

    public String getCashmemoself() {
        return cashmemoself;
    }
    public String getDbcount(){
        return dbcount;
    }
    /**
     * getDcode and setDcode read and write the distributorCode field despite the shorter name.
     */
    public String getDcode() {
        return distributorCode;
    }

    public String getDorders() {
        return dorders;
    }

    public String getMosambeecount() {
        return mosambeecount;
    }

    public String getPayupi() {
        return payupi;
    }

    public String getPcbycard() {
        return pcbycard;
    }

    public String getPinbaseddel() {
        return pinbaseddel;
    }

    public String getSmartcrddel() {
        return smartcrddel;
    }

    public String getTotdel() {
        return totdel;
    }

    public String getUndorders() {
        return undorders;
    }

    public String getUpiaxis() {
        return upiaxis;
    }

    public void setAdharpaycount(String adharpaycount) {
        this.adharpaycount = adharpaycount;
    }

    public void setAdvancepaycount(String advancepaycount) {
        this.advancepaycount = advancepaycount;
    }

    public void setApcount(String apcount) {
        this.apcount = apcount;
    }

    public void setCashcollected(String cashcollected) {
        this.cashcollected = cashcollected;
    }

    public void setCashmemoall(String cashmemoall) {
        this.cashmemoall = cashmemoall;
    }

    public void setCashmemoself(String cashmemoself) {
        this.cashmemoself = cashmemoself;
    }
    public void setDbcount(String dbcount) {
        this.dbcount = dbcount;
    }


    public void setDcode(String dcode) {
        this.distributorCode = dcode;
    }

    public void setDorders(String dorders) {
        this.dorders = dorders;
    }

    public void setMosambeecount(String mosambeecount) {
        this.mosambeecount = mosambeecount;
    }

    public void setPayupi(String payupi) {
        this.payupi = payupi;
    }

    public void setPcbycard(String pcbycard) {
        this.pcbycard = pcbycard;
    }

    public void setPinbaseddel(String pinbaseddel) {
        this.pinbaseddel = pinbaseddel;
    }

    public void setSmartcrddel(String smartcrddel) {
        this.smartcrddel = smartcrddel;
    }

    public void setTotdel(String totdel) {
        this.totdel = totdel;
    }

    public void setUndorders(String undorders) {
        this.undorders = undorders;
    }

    public void setUpiaxis(String upiaxis) {
        this.upiaxis = upiaxis;
    }
}
