/*
 * Holds the details of one consumer or one area summary as fourteen text fields, each with a
 * getter and a setter. Every value is a String stored exactly as given. Nothing sets defaults, so
 * unset fields are null. Nothing checks, converts or links the fields, so a caller decides which
 * of them to fill and must parse any number it reads back.
 */
package com.norbelor.ezygas.Rennetix;

public class DueConsumerPojo {

    /**
     * Fields are package-private, so any class in this package can read and write them directly
     * without going through the accessors.
     */
    String consName;
    String consAdd;
    String consNo;
    String mobileNo;
    String distCode;
    String area;
    String areaName;
    String areaCode;
    /**
     * The consumer count, total amount and percentage score are kept as text; this class never
     * parses them, so a caller must convert them and handle text that does not parse.
     */
    String numberOfConsumers;
    String totalAmount;
    /**
     * inspectionDate and inspDate are independent fields with separate accessors; setting one
     * leaves the other unchanged.
     */
    String inspectionDate;
    String inspDate;
    String percentageScore;
    String delBoyName;

    public String getArea() {
        return area;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getConsAdd() {
        return consAdd;
    }

    public String getConsName() {
        return consName;
    }

    public String getConsNo() {
        return consNo;
    }

    public String getDelBoyName() {
        return delBoyName;
    }

    public String getDistCode() {
        return distCode;
    }


    public String getInspDate() {
        return inspDate;
    }

    public String getInspectionDate() {
        return inspectionDate;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getNumberOfConsumers() {
        return numberOfConsumers;
    }

    public String getPercentageScore() {
        return percentageScore;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public void setConsAdd(String consAdd) {
        this.consAdd = consAdd;
    }

    public void setConsName(String consName) {
        this.consName = consName;
    }

    public void setConsNo(String consNo) {
        this.consNo = consNo;
    }

    public void setDelBoyName(String delBoyName) {
        this.delBoyName = delBoyName;
    }

    public void setDistCode(String distCode) {
        this.distCode = distCode;
    }

    public void setInspDate(String inspDate) {
        this.inspDate = inspDate;
    }

    public void setInspectionDate(String inspectionDate) {
        this.inspectionDate = inspectionDate;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setNumberOfConsumers(String numberOfConsumers) {
        this.numberOfConsumers = numberOfConsumers;
    }

    public void setPercentageScore(String percentageScore) {
        this.percentageScore = percentageScore;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }
}
