/*
 * Holds one sync record as a plain Serializable bean: nineteen text fields, each with a getter and
 * setter that store and return the value unchanged, with no validation or conversion.
 * SyncDatabaseHelper reads an instance's getters when inserting a row and fills a fresh instance
 * per row when listing, so every number, date and status travels here as a String.
 */
package com.norbelor.ezygas.data;

import java.io.Serializable;

/**
 * Implementing Serializable lets instances go through Java serialization; every field is a String,
 * which is itself serializable.
 */
public class SyncData implements Serializable {
	private String ID;
	private String distributorcode;
	private String consumerno;
	private String consumername;
	private String orderno;
	private String orderdate;
	private String cashmemono;
	private String cashmemodate;
	private String refillquantity;
	private String refillprice;
	private String mobileno;
	private String emailaddress;
	private String daccode;
	private String smartCardno;
	private String status;
	/**
	 * Exposed through getCloseType and setCloseType rather than accessors named after the field;
	 * the helper's insert stores an empty close type whatever this holds.
	 */
	private String close_type_str;
	private String remarks;
	private String deliverydate;
	/**
	 * Maps to the Update_type column; only the helper's status-filtered query fills it, so beans
	 * from the other list queries leave it null.
	 */
	private String update;

	/**
	 * All fields start null; the helper's insert fails on any field still null, because every
	 * column is NOT NULL.
	 */
	public SyncData(){}

	public String getID() {
		return ID;
	}

	public void setID(String Id){
		this.ID = Id;
	}

	public String getDistributorcode() {
		return distributorcode;
	}

	public void setDistributorcode(String distributorcode){
		this.distributorcode = distributorcode;
	}

	public String getConsumerno() {
		return consumerno;
	}

	public void setConsumerno(String consumerno){
		this.consumerno = consumerno;
	}

	public String getConsumername() {
		return consumername;
	}

	public void setConsumername(String consumername){
		this.consumername = consumername;
	}

	
	public String getOrderno() {
		return orderno;
	}

	public void setOrderno(String orderno){
		this.orderno = orderno;
	}

	public String getOrderdate() {
		return orderdate;
	}

	public void setOrderdate(String orderdate){
		this.orderdate = orderdate;
	}

	public String getCashmemono() {
		return cashmemono;
	}

	public void setCashmemono(String cashmemono){
		this.cashmemono = cashmemono;
	}

	public String getCashmemodate() {
		return cashmemodate;
	}

	public void setCashmemodate(String cashmemodate){
		this.cashmemodate = cashmemodate;
	}

	public String getRefillquantity() {
		return refillquantity;
	}

	public void setRefillquantity(String refillquantity){
		this.refillquantity = refillquantity;
	}

	public String getRefillprice() {
		return refillprice;
	}

	public void setRefillprice(String refillprice){
		this.refillprice = refillprice;
	}

	public String getMobileno() {
		return mobileno;
	}

	public void setMobileno(String mobileno){
		this.mobileno = mobileno;
	}

	public String getEmailaddress() {
		return emailaddress;
	}

	public void setEmailaddress(String emailaddress){
		this.emailaddress = emailaddress;
	}

	public String getDaccode() {
		return daccode;
	}

	public void setDaccode(String daccode){
		this.daccode = daccode;
	}

	public String getSmartCardno() {
		return smartCardno;
	}

	public void setSmartCardno(String smartCardno){
		this.smartCardno = smartCardno;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status){
		this.status = status;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks){
		this.remarks = remarks;
	}

	public String getCloseType() {
		return close_type_str;
	}

	public void setCloseType(String close_type){
		this.close_type_str = close_type;
	}

	public String getDeliverydate() {
		return deliverydate;
	}

	public void setDeliverydate(String deliverydate){
		this.deliverydate = deliverydate;
	}
	public String getUpdate() {
		return update;
	}

	public void setUpdate(String update){
		this.update = update;
	}

}
