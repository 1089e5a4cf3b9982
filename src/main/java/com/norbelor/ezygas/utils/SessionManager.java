/*
 * Keeps app settings and session values in the private SharedPreferences file named myPrefs. Every
 * setter and store method writes through the editor and commits at once, so values are stored
 * before it returns. Getters read straight from preferences, with a fixed default when the key is
 * absent. The five-argument storeSettingsData is the only place that sets isUserReg to true. Keys
 * are plain string literals, so each getter must use exactly the key its setter writes.
 */
package com.norbelor.ezygas.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    SharedPreferences.Editor editor;
    Context context;
    /**
     * Static, so every new SessionManager replaces it; because all instances ask for the same file
     * name, they all read the same stored values.
     */
    static SharedPreferences preferences;

    public SessionManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // Each instance keeps its own editor; the commit that follows has no pending changes to
        // write.
        editor = preferences.edit();
        editor.commit();
    }

    /**
     * Stays false until the five-argument storeSettingsData has been called.
     */
    public boolean isUserReg() {

        return preferences.getBoolean("isUserReg", false);

    }

    /**
     * The five values and the registration flag are committed together in one write; the boolean
     * that commit returns is ignored.
     */
    public void storeSettingsData(String URL,String DeliveryBoyCode,String DistributorCode,String MID,String AgreegatorId) {
        editor.putString("url", URL);
        editor.putString("deliveryBoyCode", DeliveryBoyCode);
        editor.putString("distributorCode", DistributorCode);
        editor.putString("mid", MID);
        editor.putString("agreegatorid", AgreegatorId);
        editor.putBoolean("isUserReg", true);
        editor.commit();
    }

    /**
     * Overload for card-reader settings; it leaves isUserReg untouched.
     */
    public void storeSettingsData(String MPOS,String CardReaderSetting,boolean isCardReaderSelected) {

        editor.putString("mPOS", MPOS);
        editor.putString("cardReader", CardReaderSetting);
        editor.putBoolean("isCardReaderSelected", isCardReaderSelected);
        editor.commit();
    }

    public void storeSettingsSBIData(String apiKey,String deliveryBoyMNo) {
        editor.putString("apiKey", apiKey);
        editor.putString("deliveryBoyMNo", deliveryBoyMNo);
        editor.commit();
    }

    /**
     * These keys are read back by getICICIHID, getICICIAPPID and getICICISaltKey.
     */
    public void storeSettingsICICIData(String HID, String APP_ID, String saltKey) {
        editor.putString("hid", HID);
        editor.putString("appId", APP_ID);
        editor.putString("saltkey", saltKey);
        editor.commit();
    }


    public String getURL() {

        return preferences.getString("url", null);
    }

    public String getDeliveryBoyCode() {
        return preferences.getString("deliveryBoyCode", null);
    }

    public String getDistributorCode() {
        return preferences.getString("distributorCode", null);
    }

    public String getMID() {
        return preferences.getString("mid", null);
    }

    public String getAgreegatorID() {
        return preferences.getString("agreegatorid", null);
    }

    public String getMPOS() {
        return preferences.getString("mPOS", null);
    }

    public String getCardReader() {
        // Falls back to GK15 when no card reader has been stored.
        return preferences.getString("cardReader", "GK15");
    }

    public String getImei() {
        return preferences.getString("imei", "");
    }

    public void setImei(String Imei) {
        editor.putString("imei", Imei);
        editor.commit();
    }
    public String getMobile() {
        return preferences.getString("mobile", "");
    }

    public void setMobile(String mobile) {
        editor.putString("mobile", mobile);
        editor.commit();
    }

    public String getCashMemoNumber() {

        return preferences.getString("cashmemonumber", "");
    }

    public void setCashMemoNumber(String cashmemonumber) {
        editor.putString("cashmemonumber", cashmemonumber);
        editor.commit();
    }

    public String getConsumerNumber() {

        return preferences.getString("consumernumber", "");
    }

    public void setConsumerNumber(String consumernumber) {
        editor.putString("consumernumber", consumernumber);
        editor.commit();
    }

    public String getPinNo() {

        // Defaults to 0000 until setPinNo has stored a value.
        return preferences.getString("pinNo", "0000");
    }

    public void setPinNo(String PinNo) {
        editor.putString("pinNo", PinNo);
        editor.commit();
    }

    public Boolean getOfflineLogin() {

        return preferences.getBoolean("offlinelogin", false);
    }

    /**
     * putBoolean takes a primitive, so passing a null Boolean here throws NullPointerException
     * when it is unboxed.
     */
    public void setOfflineLogin(Boolean offlinelogin) {
        editor.putBoolean("offlinelogin", offlinelogin);
        editor.commit();
    }

    public Boolean getDisplayQuestions() {

        return preferences.getBoolean("display", false);
    }

    public void setDisplayQuestions(Boolean display) {
        editor.putBoolean("display", display);
        editor.commit();
    }

    public void setDBVersion(String version) {
        editor.putString("version", version);
        editor.commit();
    }

    public String getDBVersion() {

        return preferences.getString("version", "");
    }


    /**
     * These keys are separate from cashmemonumber and consumernumber, so storing payment details
     * does not change getCashMemoNumber or getConsumerNumber.
     */
    public void storePaymentDetailsData(String cashMemoNo,String transationRef,String consumer_NumberOrUserName) {
        editor.putString("cashMemoOrinvoiceNo", cashMemoNo);
        editor.putString("transationRef", transationRef);
        editor.putString("Consumer_NumberOrUserName", consumer_NumberOrUserName);
        editor.commit();
    }

    public String getCashMemoOrinvoiceNo() {

        return preferences.getString("cashMemoOrinvoiceNo", "");
    }


    public String getTransationRef() {

        return preferences.getString("transationRef", "");
    }

    public String getConsumer_NumberOrUserName() {
        return preferences.getString("Consumer_NumberOrUserName", "");
    }

    public boolean isCardReaderSelected() {
        return preferences.getBoolean("isCardReaderSelected", false);
    }

    /**
     * The key is spelled latitute in both the getter and the setter; changing one without the
     * other would lose stored values.
     */
    public String getLatitute() {
        return preferences.getString("latitute", "");
    }

    public void setLatitute(String latitute) {
        editor.putString("latitute", latitute);
        editor.commit();
    }

    public String getLongitude() {
        return preferences.getString("longitude", "");
    }

    public void setLongitude(String longitude) {
        editor.putString("longitude", longitude);
        editor.commit();
    }

    public void storeRandomNumber(String randomno) {
        editor.putString("randomno", randomno);
        editor.commit();
    }

    /**
     * Returns null, not an empty string, when storeRandomNumber has never been called.
     */
    public String getRandomnumber() {

        return preferences.getString("randomno", null);
    }

    /**
     * Reads the appId key written by storeSettingsICICIData.
     */
    public String getICICIAPPID() {
        return preferences.getString("appId", null);
    }

    /**
     * apiKey and deliveryBoyMNo come from storeSettingsSBIData and are null until it runs.
     */
    public String getApiKey() {
        return preferences.getString("apiKey", null);
    }

    public String getDeliveryBoyMNo() {
        return preferences.getString("deliveryBoyMNo", null);
    }

    public String getICICIHID() {
        return preferences.getString("hid", null);
    }

    public String getICICISaltKey() {
        return preferences.getString("saltkey", null);
    }

}
