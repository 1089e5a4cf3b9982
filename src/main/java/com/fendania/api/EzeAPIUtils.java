/*
 * Static helpers that read fields out of a payment request JSON and regroup a flat response JSON
 * into nested objects. The request readers mostly step into "options", which is re-parsed from its
 * own text, and from there into "customer", "references" or "cheque". Most of these readers catch
 * every failure and return null, 0.0, "" or an empty map, while the top-level readers for amount,
 * emiId, txnId, mode, image and agentName declare JSONException. The return*Object builders parse
 * a response string and copy chosen keys, sometimes renamed, into card, merchant, customer,
 * references, cheque, wallet, receipt and transaction objects, turning most values into strings
 * through getValueForKey. returnTransactionObject hands whatever keys remain to getTxnAddlData,
 * which strips the keys the other builders claim. Other helpers map text to EzeConstants enums,
 * check amounts and email format, and read the device serial and user name from ObronexUserConfig.
 */
package com.fendania.api;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.obronex.sdk.EzeConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * This class contains utility methods for conveniently
 * accessing data from the fetched JSONObject
 *
 * </p>
 *
 *
 */
public class EzeAPIUtils {

    /**
     *
     * @param request
     * @return String array of labels to be applied to the transaction
     */
    public static String[] getLabels(JSONObject request) {
        // labels starts as null, so a missing options or labels key gives null rather than an
        // empty array, while an empty labels array gives a zero-length array. Each element is
        // stringified, so [5, "vip"] becomes {"5", "vip"}.
        String[] labels = null;
        try {
            if (request.has("options")) {
                // The options value is re-parsed from its text, so options may also arrive as a
                // string holding a JSON object. A value that is not an object makes the
                // constructor throw, and the catch below handles it.
                JSONObject jsonObject = new JSONObject(request.get("options").toString());
                if(jsonObject.has("labels")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("labels");
                    labels = new String[jsonArray.length()];
                    for (int i=0; i<jsonArray.length(); i++) {
                        labels[i] = jsonArray.get(i).toString();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including labels not being an array, drops the partly filled array and
            // returns null.
            labels = null;
        }
        return labels;
    }

    /**
     * Reads options.references.additionalReferences, the key returnReferencesObject fills from
     * externalRefNumbers. The result is null when any level is missing or malformed, and a
     * zero-length array when the list is empty.
     */
    public static String[] getAdditionalReferences(JSONObject request) {
        String[] additionalReferences = null;
        try {
            if (request.has("options")) {
                JSONObject jsonObject = new JSONObject(request.get("options").toString());
                if(jsonObject.has("references")) {
                    // jsonObject is reused to step one level down, so later lookups run against
                    // the references object, not against options.
                    jsonObject = new JSONObject(jsonObject.get("references").toString());
                    if (jsonObject.has("additionalReferences")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("additionalReferences");
                        additionalReferences = new String[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); i++) {
                            additionalReferences[i] = jsonArray.get(i).toString();
                        }
                    }
                }
            }
        } catch (Exception e) {
            additionalReferences = null;
        }
        return additionalReferences;
    }

    /**
     *
     * @param request
     * @return double tip amount
     */
    public static double getTip(JSONObject request) {
        // 0.0 is both the default and the failure value, so a missing tip and an unreadable tip
        // look the same to the caller. For example, "12.50" gives 12.5, while 0 or -3 gives 0.0.
        double tip = 0.0;
        try {
            if (request.has("options")) {
                JSONObject jsonObject = new JSONObject(request.get("options").toString());
                if(jsonObject.has("amountTip")) {
                    // The value is stringified before parsing, so both the number 12.5 and the
                    // string "12.5" are accepted. Text such as "abc" makes parseDouble throw, and
                    // the catch returns 0.0.
                    Double amt = Double.parseDouble(jsonObject.get("amountTip").toString());
                    if (!(amt <= 0)) {
                        tip = amt;
                    }
                }
            }
        } catch (Exception e) {
            tip = 0.0;
        }
        return tip;
    }

    /**
     *
     * @param request
     * @return double amount cash back
     */
    public static Double getAmountCashBack(JSONObject request) {
        // Unlike getTip, this returns null rather than 0 when cashback is missing, zero or
        // negative, or unreadable. isAmountInvalid treats null as meaning no cashback amount.
        Double amountCashback = null;
        try {
            if (request.has("options")) {
                JSONObject jsonObject = new JSONObject(request.get("options").toString());
                if(jsonObject.has("amountCashback")) {
                    Double amt = Double.parseDouble(jsonObject.get("amountCashback").toString());
                    if (!(amt <= 0)) {
                        amountCashback = amt;
                    }
                }
            }
        } catch (Exception e) {
            amountCashback = null;
        }
        return amountCashback;
    }

    /**
     *
     * @param request
     * @return String customer Email ID
     */
    public static String getEmailID(JSONObject request) {
        // Reads options.customer.email, and an empty string counts as missing and gives null. No
        // format check is made here; isEmailValid holds that check.
        String emailID = null;
        try {
            if (request.has("options")) {
                JSONObject jsonObject = new JSONObject(request.get("options").toString());
                if(jsonObject.has("customer")) {
                    jsonObject = new JSONObject(jsonObject.get("customer").toString());
                    if(jsonObject.has("email")) {
                        String email = jsonObject.get("email").toString();
                        if (!"".equalsIgnoreCase(email)) {
                            emailID = email;
                        }
                    }
                }
            }
        } catch (Exception e) {
            emailID = null;
        }
        return emailID;
    }

    /**
     *
     * @param request
     * @return String customer name
     */
    public static String getCustomerName(JSONObject request) {
        // Same lookup as getEmailID, but for options.customer.name. An empty name or any parse
        // failure gives null.
        String customerName = null;
        try {
            if (request.has("options")) {
                JSONObject jsonObject = new JSONObject(request.get("options").toString());
                if(jsonObject.has("customer")) {
                    jsonObject = new JSONObject(jsonObject.get("customer").toString());
                    if(jsonObject.has("name")) {
                        String name = jsonObject.get("name").toString();
                        if (!"".equalsIgnoreCase(name)) {
                            customerName = name;
                        }
                    }
                }
            }
        } catch (Exception e) {
            customerName = null;
        }
        return customerName;
    }

    /**
     *
     * @param request
     * @return String mobile number of customer
     */
    public static String getMobileNumber(JSONObject request) {
        // Reads options.customer.mobileNo as text, so a number such as 12345 comes back as
        // "12345". An empty value gives null.
        String mobileNumber = null;
        try {
            if (request.has("options")) {
                JSONObject jsonObject = new JSONObject(request.get("options").toString());
                if(jsonObject.has("customer")) {
                    jsonObject = new JSONObject(jsonObject.get("customer").toString());
                    if(jsonObject.has("mobileNo")) {
                        String mobileNo = jsonObject.get("mobileNo").toString();
                        if (!"".equalsIgnoreCase(mobileNo)) {
                            mobileNumber = mobileNo;
                        }
                    }
                }
            }
        } catch (Exception e) {
            mobileNumber = null;
        }
        return mobileNumber;
    }

    /**
     *
     * @param request
     * @return String order number/invoice number
     */
    public static String getOrderNumber(JSONObject request) {
        // Reads references.reference1, the key returnReferencesObject fills from
        // externalRefNumber.
        String orderNumber = null;
        try {
            if (request.has("options")) {
                JSONObject jsonObject = new JSONObject(request.get("options").toString());
                if(jsonObject.has("references")) {
                    jsonObject = new JSONObject(jsonObject.get("references").toString());
                    if(jsonObject.has("reference1")) {
                        String reference1 = jsonObject.get("reference1").toString();
                        if (!"".equalsIgnoreCase(reference1)) {
                            orderNumber = reference1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            orderNumber = null;
        }
        return orderNumber;
    }

    /**
     *
     * @param request
     * @return String externalReference 1
     */
    public static String getExternalReference1(JSONObject request) {
        // externalReference1 comes from references.reference2, which returnReferencesObject fills
        // from externalRefNumber2.
        String externalReference1 = null;
        try {
            if (request.has("options")) {
                JSONObject jsonObject = new JSONObject(request.get("options").toString());
                if(jsonObject.has("references")) {
                    jsonObject = new JSONObject(jsonObject.get("references").toString());
                    if(jsonObject.has("reference2")) {
                        String reference2 = jsonObject.get("reference2").toString();
                        if (!"".equalsIgnoreCase(reference2)) {
                            externalReference1 = reference2;
                        }
                    }
                }
            }
        } catch (Exception e) {
            externalReference1 = null;
        }
        return externalReference1;
    }

    /**
     *
     * @param request
     * @return String externalReference 2
     */
    public static String getExternalReference2(JSONObject request) {
        // externalReference2 comes from references.reference3, which returnReferencesObject fills
        // from externalRefNumber3.
        String externalReference2 = null;
        try {
            if (request.has("options")) {
                JSONObject jsonObject = new JSONObject(request.get("options").toString());
                if(jsonObject.has("references")) {
                    jsonObject = new JSONObject(jsonObject.get("references").toString());
                    if(jsonObject.has("reference3")) {
                        String reference3 = jsonObject.get("reference3").toString();
                        if (!"".equalsIgnoreCase(reference3)) {
                            externalReference2 = reference3;
                        }
                    }
                }
            }
        } catch (Exception e) {
            externalReference2 = null;
        }
        return externalReference2;
    }

    /**
     *
     * @param request
     * @return Hashtable for appData
     */
    public static Hashtable<String, Object> getAppData(JSONObject request) {
        // The map is never null. If an exception occurs partway through, the entries added before
        // it are kept and returned.
        Hashtable<String, Object> appData = new Hashtable<>();
        try {
            if (request.has("options")) {
                JSONObject jsonObject = new JSONObject(request.get("options").toString());
                if(jsonObject.has("payToAccount")) {
                    // payToAccount is stored under the key preSelectedTerminalLabel, and is
                    // skipped when it is an empty string.
                    String key = jsonObject.get("payToAccount").toString();
                    if (!"".equals(key) && key != null)
                        appData.put("preSelectedTerminalLabel", key);
                }
                // appData entries are copied after payToAccount, so an appData key named
                // preSelectedTerminalLabel overwrites it. Values keep their JSON types, such as
                // Integer or nested JSONObject, and are not stringified.
                if(jsonObject.has("appData")) {
                    jsonObject = new JSONObject(jsonObject.get("appData").toString());
                    for(Iterator iterator = jsonObject.keys(); iterator.hasNext();) {
                        String key = (String) iterator.next();
                        appData.put(key, jsonObject.get(key));
                    }
                }
            }
        } catch (Exception e) {
            //do nothing
        }
        return appData;
    }

    /**
     *
     * @param request
     * @return EzeConstants.CommunicationChannel
     */
    public static EzeConstants.CommunicationChannel getCommunicationChannel(String request) {
        // Matching is case-insensitive against each enum constant's toString, so "mock" gives
        // MOCK. Only MOCK, NONE and USBA are recognised; empty or unknown text gives null. A null
        // request would throw on the first call.
        EzeConstants.CommunicationChannel channel = null;
        if(!request.equalsIgnoreCase("")) {
            if(request.equalsIgnoreCase(EzeConstants.CommunicationChannel.MOCK.toString())) {
                channel = EzeConstants.CommunicationChannel.MOCK;
            } else if(request.equalsIgnoreCase(EzeConstants.CommunicationChannel.NONE.toString())) {
                channel = EzeConstants.CommunicationChannel.NONE;
            } else if(request.equalsIgnoreCase(EzeConstants.CommunicationChannel.USBA.toString())) {
                channel = EzeConstants.CommunicationChannel.USBA;
            }
        }
        return channel;
    }

    /**
     *
     * @param request
     * @return EzeConstants.LoginAuthMode
     */
    public static EzeConstants.LoginAuthMode getLoginAuthCode(String request) {
        // Only "USERID", in any case, selects the custom login. "APPKEY", null and every other
        // value give the bypass mode. Calling equalsIgnoreCase on the literal keeps a null request
        // from throwing.
        EzeConstants.LoginAuthMode authMode = null;
        if("USERID".equalsIgnoreCase(request)) {
            authMode = EzeConstants.LoginAuthMode.OBRONEX_LOGIN_CUSTOM;
        } else if("APPKEY".equalsIgnoreCase(request)) {
            authMode = EzeConstants.LoginAuthMode.OBRONEX_LOGIN_BYPASS;
        } else {
            authMode = EzeConstants.LoginAuthMode.OBRONEX_LOGIN_BYPASS;
        }
        return authMode;
    }

    /**
     *
     * @param request
     * @return EzeConstants.AppMode
     */
    public static EzeConstants.AppMode getAppMode(String request) {
        // DEMO, QA, PROD, UAT and DEBUG, in any case, map to the matching mode. Empty or unknown
        // text gives null, so callers must handle a missing mode.
        EzeConstants.AppMode appMode = null;
        if(!request.equalsIgnoreCase("")) {
            if(request.equalsIgnoreCase("DEMO")) {
                appMode = EzeConstants.AppMode.OBRONEX_DEMO;
            } else if(request.equalsIgnoreCase("QA")) {
                appMode = EzeConstants.AppMode.OBRONEX_QA;
            } else if(request.equalsIgnoreCase("PROD")) {
                appMode = EzeConstants.AppMode.OBRONEX_PROD;
            } else if(request.equalsIgnoreCase("UAT")) {
                appMode = EzeConstants.AppMode.OBRONEX_UAT;
            } else if(request.equalsIgnoreCase("DEBUG")) {
                appMode = EzeConstants.AppMode.OBRONEX_DEBUG;
            }
        }
        return appMode;
    }

    /**
     *
     * @param request
     * @return Bitmap
     * @throws JSONException
     */
    public static Bitmap getImageBitmap(JSONObject request) throws JSONException {
        // An "image" key is required, because get throws JSONException when it is missing, unlike
        // the options readers that swallow errors. imageData is Base64 text. Malformed Base64
        // makes Base64.decode throw IllegalArgumentException, and BitmapFactory returns null when
        // the bytes are not a supported image.
        Bitmap image = null;
        JSONObject jsonObject = new JSONObject(request.get("image").toString());
        if(jsonObject.has("imageData")) {
            byte[] imageData = Base64.decode(jsonObject.get("imageData").toString(), Base64.DEFAULT);
            image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        }
        return image;
    }

    /**
     *
     * @param request
     * @return Bitmap.CompressFormat
     * @throws JSONException
     */
    public static Bitmap.CompressFormat getImageFormat(JSONObject request) throws JSONException {
        // Needs the same "image" key as getImageBitmap. imageType is matched case-insensitively to
        // jpeg, png or webp, so "PNG" gives PNG, while "jpg" or an empty value gives null.
        Bitmap.CompressFormat imageFormat = null;
        JSONObject jsonObject = new JSONObject(request.get("image").toString());
        if(jsonObject.has("imageType")) {
            if (!jsonObject.get("imageType").toString().equalsIgnoreCase("")) {
                if (jsonObject.get("imageType").toString().equalsIgnoreCase("jpeg")) {
                    imageFormat = Bitmap.CompressFormat.JPEG;
                } else if (jsonObject.get("imageType").toString().equalsIgnoreCase("png")) {
                    imageFormat = Bitmap.CompressFormat.PNG;
                } else if (jsonObject.get("imageType").toString().equalsIgnoreCase("webp")) {
                    imageFormat = Bitmap.CompressFormat.WEBP;
                }
            }
        }
        return imageFormat;
    }

    /**
     *
     * @param request
     * @return Double amount
     * @throws JSONException
     */
    public static Double getAmount(JSONObject request) throws JSONException {
        // Reads the top-level amount, outside any try block. For example, "250" gives 250.0, while
        // "0" or "-5" gives null. Non-numeric text lets NumberFormatException pass to the caller.
        Double amount = null;
        if(request.has("amount")) {
            Double amt = Double.parseDouble(request.get("amount").toString());
            if (!(amt <= 0)) {
                amount = amt;
            }
        }
        return amount;
    }

    /**
     *
     * @param request
     * @return String emi id
     * @throws JSONException
     */
    public static String getEmiID(JSONObject request) throws JSONException {
        String emiID = null;
        // emiId is read twice, once for the empty check and once for the value. An empty string is
        // treated the same as a missing key.
        if((request.has("emiId")) &&  !(request.get("emiId").toString().equalsIgnoreCase(""))) {
            emiID = request.get("emiId").toString();
        }
        return emiID;
    }

    /**
     *
     * @param request
     * @return String transaction id
     * @throws JSONException
     */
    public static String getTransactionID(JSONObject request) throws JSONException {
        // Reads the top-level txnId, and an empty value gives null. Only a failure inside get can
        // raise JSONException, since has is checked first.
        String transactionID = null;
        if(request.has("txnId")) {
            String tID = request.get("txnId").toString();
            if (!"".equalsIgnoreCase(tID)) {
                transactionID = tID;
            }
        }
        return transactionID;
    }

    /**
     *
     * @param request
     * @return String payment mode
     * @throws JSONException
     */
    public static String getPaymentMode(JSONObject request) throws JSONException {
        // The top-level mode is returned as given, with no check against a known set of payment
        // modes. An empty value gives null.
        String paymentMode = null;
        if(request.has("mode")) {
            String mode = request.get("mode").toString();
            if (!"".equalsIgnoreCase(mode)) {
                paymentMode = mode;
            }
        }
        return paymentMode;
    }

    /**
     *
     * @param request
     * @return String wallet provider name
     */
    public static String getProvider(JSONObject request) {
        // Reads options.provider, and returns null when it is missing or empty or when options
        // cannot be parsed.
        String provider = null;
        try {
            if (request.has("options")) {
                JSONObject jsonObject = new JSONObject(request.get("options").toString());
                if (jsonObject.has("provider")) {
                    String prov = jsonObject.get("provider").toString();
                    if (!"".equalsIgnoreCase(prov)) {
                        provider = prov;
                    }
                }
            }
        } catch (Exception e) {
            provider = null;
        }
        return provider;
    }

    /**
     *
     * @param request
     * @return String array of wallet payment labels
     */
    public static String[] getLabelsForWalletPay(JSONObject request) {
        // Starts with an empty array, so the user label below is still added when options or
        // labels are missing or unreadable.
        JSONArray jsonArray = new JSONArray();
        try {
            if (request.has("options")) {
                JSONObject jsonObject = new JSONObject(request.get("options").toString());
                if (jsonObject.has("labels")) {
                    // This array belongs to the options object re-parsed from text, so appending
                    // to it leaves the caller's request unchanged.
                    jsonArray = jsonObject.getJSONArray("labels");
                }
            }
        } catch (Exception e) {
            //do nothing
        }
        // The user label always goes last. For labels ["a"] and user name u1, the result is {"a",
        // "WALLET_USER_u1"}.
        jsonArray.put("WALLET_USER_" + ObronexUserConfig.getUserName());
        String[] labels = new String[jsonArray.length()];
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                labels[i] = jsonArray.get(i).toString();
            }
        } catch (JSONException e) {
            // If reading any element fails, all earlier labels are dropped and only the user label
            // is returned.
            labels = new String[1];
            labels[0] = "WALLET_USER_" + ObronexUserConfig.getUserName();
        }
        return labels;
    }

    /**
     *
     * @param request
     * @return JSONObject
     * @throws JSONException
     */
    public static JSONObject returnCardObject(String request) throws JSONException {
        // The response builders share one pattern: parse the flat response text, then copy each
        // present key into a new object. Missing keys are left out rather than set to empty
        // strings. Malformed text throws JSONException from the constructor. formattedPan is
        // renamed maskedCardNo, and each value is stored as a string.
        JSONObject object = new JSONObject(request);
        JSONObject cardObj = new JSONObject();
        if(object.has("formattedPan")) {
            cardObj.put("maskedCardNo", getValueForKey(object, "formattedPan"));
        }
        if(object.has("paymentCardBrand")) {
            cardObj.put("cardBrand",getValueForKey(object, "paymentCardBrand"));
        }
        if(object.has("paymentCardType")) {
            cardObj.put("cardType",getValueForKey(object, "paymentCardType"));
        }
        return cardObj;
    }

    /**
     *
     * @param request
     * @return JSONObject
     * @throws JSONException
     */
    public static JSONObject returnMerchantObject(String request) throws JSONException {
        // Both merchant keys keep their names, and their values are stored as strings.
        JSONObject object = new JSONObject(request);
        JSONObject merchantObj = new JSONObject();
        if(object.has("merchantName")) {
            merchantObj.put("merchantName", getValueForKey(object, "merchantName"));
        }
        if(object.has("merchantCode")) {
            merchantObj.put("merchantCode",getValueForKey(object, "merchantCode"));
        }
        return merchantObj;
    }

    /**
     *
     * @param request
     * @return JSONObject
     * @throws JSONException
     */
    public static JSONObject returnCustomerObject(String request) throws JSONException {
        // Renames customerEmail, customerMobile and customerName to email, mobileNo and name.
        // These are the same names getEmailID, getMobileNumber and getCustomerName read from
        // options.customer.
        JSONObject object = new JSONObject(request);
        JSONObject customerObj = new JSONObject();
        if(object.has("customerEmail")) {
            customerObj.put("email", getValueForKey(object, "customerEmail"));
        }
        if(object.has("customerMobile")) {
            customerObj.put("mobileNo",getValueForKey(object, "customerMobile"));
        }
        if(object.has("customerName")) {
            customerObj.put("name",getValueForKey(object, "customerName"));
        }
        return customerObj;
    }

    /**
     *
     * @param request
     * @return JSONObject
     * @throws JSONException
     */
    public static JSONObject returnReferencesObject(String request) throws JSONException {
        // Maps externalRefNumber, externalRefNumber2 and externalRefNumber3 to reference1,
        // reference2 and reference3. These are the keys that getOrderNumber, getExternalReference1
        // and getExternalReference2 read.
        JSONObject object = new JSONObject(request);
        JSONObject referencesObj = new JSONObject();
        if(object.has("externalRefNumber")) {
            referencesObj.put("reference1", getValueForKey(object, "externalRefNumber"));
        }
        if(object.has("externalRefNumber2")) {
            referencesObj.put("reference2",getValueForKey(object, "externalRefNumber2"));
        }
        if(object.has("externalRefNumber3")) {
            referencesObj.put("reference3",getValueForKey(object, "externalRefNumber3"));
        }
        if(object.has("externalRefNumbers")) {
            // The additional references stay a JSONArray rather than being stringified.
            // getJSONArrayFromObject throws JSONException if externalRefNumbers is not an array.
            referencesObj.put("additionalReferences", EzeAPIUtils.getJSONArrayFromObject(object, "externalRefNumbers"));
        }
        return referencesObj;
    }

    /**
     *
     * @param request
     * @return JSONObject
     * @throws JSONException
     */
    public static JSONObject returnChequeObject(String request) throws JSONException {
        // Cheque fields keep their names, matching the keys that getChequeNumber and the other
        // cheque readers take from a request's cheque object.
        JSONObject object = new JSONObject(request);
        JSONObject chequeObj = new JSONObject();
        if(object.has("bankCode")) {
            chequeObj.put("bankCode", getValueForKey(object, "bankCode"));
        }
        if(object.has("chequeNumber")) {
            chequeObj.put("chequeNumber",getValueForKey(object, "chequeNumber"));
        }
        if(object.has("chequeDate")) {
            chequeObj.put("chequeDate",getValueForKey(object, "chequeDate"));
        }
        if(object.has("bankName")) {
            chequeObj.put("bankName",getValueForKey(object, "bankName"));
        }
        if(object.has("bankAccountNo")) {
            chequeObj.put("bankAccountNo",getValueForKey(object, "bankAccountNo"));
        }
        return chequeObj;
    }

    /**
     *
     * @param request
     * @return JSONObject
     * @throws JSONException
     */
    public static JSONObject returnWalletObject(String request) throws JSONException {
        // All six wallet keys are copied under their own names, with values stored as strings.
        JSONObject object = new JSONObject(request);
        JSONObject walletObj = new JSONObject();
        if(object.has("walletProvider")) {
            walletObj.put("walletProvider", getValueForKey(object, "walletProvider"));
        }
        if(object.has("walletCustomerAuthId")) {
            walletObj.put("walletCustomerAuthId",getValueForKey(object, "walletCustomerAuthId"));
        }
        if(object.has("walletChannelId")) {
            walletObj.put("walletChannelId",getValueForKey(object, "walletChannelId"));
        }
        if(object.has("walletMid")) {
            walletObj.put("walletMid",getValueForKey(object, "walletMid"));
        }
        if(object.has("walletAcquirer")) {
            walletObj.put("walletAcquirer",getValueForKey(object, "walletAcquirer"));
        }
        if(object.has("walletRefTxnId")) {
            walletObj.put("walletRefTxnId",getValueForKey(object, "walletRefTxnId"));
        }
        return walletObj;
    }

    /**
     *
     * @param request
     * @return JSONObject
     * @throws JSONException
     */
    public static JSONObject returnReceiptObject(String request) throws JSONException {
        // chargeSlipDate becomes receiptDate and customerReceiptUrl becomes receiptUrl. The
        // response's success key is handled separately in returnTransactionObject and
        // getTxnAddlData.
        JSONObject object = new JSONObject(request);
        JSONObject receiptObj = new JSONObject();
        if(object.has("chargeSlipDate")) {
            receiptObj.put("receiptDate", getValueForKey(object, "chargeSlipDate"));
        }
        if(object.has("customerReceiptUrl")) {
            receiptObj.put("receiptUrl",getValueForKey(object, "customerReceiptUrl"));
        }
        return receiptObj;
    }

    /**
     *
     * @param request
     * @return JSONObject
     * @throws JSONException
     */
    public static JSONObject returnTransactionObject(String request) throws JSONException {
        // Each recognised key is copied, with postingDate renamed txnDate, and then removed from
        // the parsed object, so only keys not used here remain for addlData. The removals affect
        // only this local parse, not the caller's string.
        JSONObject object = new JSONObject(request);
        JSONObject transactionObj = new JSONObject();
        if(object.has("txnId")) {
            transactionObj.put("txnId", getValueForKey(object, "txnId"));
            object.remove("txnId");
        }
        if(object.has("postingDate")) {
            transactionObj.put("txnDate", getValueForKey(object, "postingDate"));
            object.remove("postingDate");
        }
        if(object.has("amount")) {
            // Values pass through getValueForKey, so a numeric amount 100.5 is stored as the
            // string "100.5".
            transactionObj.put("amount", getValueForKey(object, "amount"));
            object.remove("amount");
        }
        if(object.has("amountOriginal")) {
            transactionObj.put("amountOriginal", getValueForKey(object, "amountOriginal"));
            object.remove("amountOriginal");
        }
        if(object.has("currencyCode")) {
            transactionObj.put("currencyCode", getValueForKey(object, "currencyCode"));
            object.remove("currencyCode");
        }
        if(object.has("paymentMode")) {
            transactionObj.put("paymentMode", getValueForKey(object, "paymentMode"));
            object.remove("paymentMode");
        }
        if(object.has("authCode")) {
            transactionObj.put("authCode", getValueForKey(object, "authCode"));
            object.remove("authCode");
        }
        if(object.has("deviceSerial")) {
            transactionObj.put("deviceSerial", getValueForKey(object, "deviceSerial"));
            object.remove("deviceSerial");
        }
        if(object.has("mid")) {
            transactionObj.put("mid", getValueForKey(object, "mid"));
            object.remove("mid");
        }
        if(object.has("tid")) {
            transactionObj.put("tid", getValueForKey(object, "tid"));
            object.remove("tid");
        }
        if(object.has("emiId")) {
            transactionObj.put("emiId", getValueForKey(object, "emiId"));
            object.remove("emiId");
        }
        if(object.has("signReqd")) {
            transactionObj.put("signReqd", getValueForKey(object, "signReqd"));
            object.remove("signReqd");
        }
        if(object.has("status")) {
            transactionObj.put("status", getValueForKey(object, "status"));
            object.remove("status");
        }
        if(object.has("rrNumber")) {
            transactionObj.put("rrNumber", getValueForKey(object, "rrNumber"));
            object.remove("rrNumber");
        }
        // success is dropped rather than copied into the transaction object or addlData.
        if(object.has("success")) {
            object.remove("success");
        }
        // This must run after all the removals above, or the mapped transaction keys would also
        // appear in addlData. For example, {"txnId":"T1","amount":10,"bankName":"B","foo":1} gives
        // txnId "T1", amount "10" and addlData {"foo":1}, because bankName belongs to the cheque
        // object.
        transactionObj.put("addlData", getTxnAddlData(object));
        return transactionObj;
    }

    /**
     * Removes the keys already mapped into the other response objects.
     *
     * @param request
     * @return JSONObject with the remaining keys
     */
    private static JSONObject getTxnAddlData(JSONObject request) {
        // The object passed in is changed in place and returned, not copied, so the caller's
        // object loses the stripped keys.
        JSONObject addlData = new JSONObject();
        try {
            ArrayList<String[]> addlDataList = new ArrayList<>();
            // Each key group matches the keys read by one return*Object builder. When a builder
            // gains a key, that key must be added here too, or it will also appear in addlData.
            String[] keysReferences = new String[]{"externalRefNumber", "externalRefNumber2", "externalRefNumber3",
                    "externalRefNumbers"};
            String[] keysWallet = new String[]{"walletProvider","walletCustomerAuthId","walletChannelId","walletMid",
                    "walletAcquirer","walletRefTxnId"};
            String[] keysCheque = new String[]{"bankCode","chequeNumber","chequeDate","bankName","bankAccountNo"};
            String[] keysCard = new String[]{"formattedPan","paymentCardBrand","paymentCardType"};
            String[] keysMerchant = new String[]{"merchantName","merchantCode"};
            String[] keysCustomer = new String[]{"customerEmail","customerMobile","customerName"};
            String[] keysReceipt = new String[]{"chargeSlipDate","customerReceiptUrl","success"};
            addlDataList.add(keysReferences);addlDataList.add(keysWallet);addlDataList.add(keysCheque);addlDataList.add(keysCard);
            addlDataList.add(keysMerchant);addlDataList.add(keysCustomer);addlDataList.add(keysReceipt);
            for(String[] list : addlDataList) {
                for (String key : list) {
                    if (request.has(key)) {
                        request.remove(key);
                    }
                }
            }
            // Assigned only after every removal succeeds. On an exception, an empty object is
            // returned instead of a partly stripped one.
            addlData = request;
        } catch (Exception e) {
            addlData = new JSONObject();
        }
        return addlData;
    }

    /**
     *
     * @param object
     * @param key
     * @return String
     */
    public static String getValueForKey(JSONObject object, String key) {
        // Returns "" for a missing key or any failure, so builder fields are never null. Nested
        // objects come back as their JSON text, and a JSON null comes back as the text "null".
        String value = "";
        try {
            if(object.has(key)) {
                value = object.get(key).toString();
            }
        } catch (Exception e) {
            value = "";
        }
        return value;
    }

    /**
     *
     * @param jsObj
     * @param key
     * @return JSONArray
     * @throws JSONException
     */
    public static JSONArray getJSONArrayFromObject(JSONObject jsObj, String key) throws JSONException {
        // A missing key gives a new empty array. A key that is present but not an array makes
        // getJSONArray throw JSONException.
        JSONArray jsArray = new JSONArray();
        if (jsObj.has(key)) {
            jsArray = jsObj.getJSONArray(key);
        }
        return jsArray;
    }

    /**
     *
     * @param amt
     * @param amtCashBack
     * @param txnType
     * @return boolean
     */
    public static boolean isAmountInvalid(Double amt, Double amtCashBack, String txnType) {
        // Returns false, meaning valid, in three cases: SALE with amt set, CASHBACK with either
        // amount set, or CASH@POS with amtCashBack set. Every other case, including a null or
        // unknown txnType, returns true. For example, ("SALE", 100.0, null) gives false,
        // ("CASH@POS", 100.0, null) gives true, and ("REFUND", 50.0, null) gives true.
        if ("SALE".equalsIgnoreCase(txnType)) {
            if (amt != null) {
                return false;
            }
        } else if ("CASHBACK".equalsIgnoreCase(txnType)) {
            if (amt != null || amtCashBack != null) {
                return false;
            }
        } else if ("CASH@POS".equalsIgnoreCase(txnType)) {
            if (amtCashBack == null) {
                return true;
            } else
                return false;
        }
        return true;
    }

    /**
     *
     * @param email
     * @return boolean
     */
    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        // email must not be null, since length() is called on it. The length is checked before
        // trimming, so "  " passes this test but then fails the match.
        if (email.length() > 0) {
            String expression = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
            if (email.trim().matches(expression)) {
                isValid = true;
            }
        } return isValid;
    }

    /**
     *
     * @param addlData
     * @return Hashtable<String, Object>
     */
    public static Hashtable<String, Object> getAddlData(JSONObject addlData) {
        // Copies options.addlData entries into the map, keeping their JSON types. Like getAppData,
        // it returns the entries added before any failure.
        Hashtable<String, Object> addlDataMap = new Hashtable<>();
        try {
            if(addlData.has("options")) {
                JSONObject jsonObject = new JSONObject(addlData.get("options").toString());
                if(jsonObject.has("addlData")) {
                    jsonObject = new JSONObject(jsonObject.get("addlData").toString());
                    for(Iterator iterator = jsonObject.keys(); iterator.hasNext();) {
                        String key = (String) iterator.next();
                        addlDataMap.put(key, jsonObject.get(key));
                    }
                }
            }
            // These two entries are added after the copied ones, so they overwrite same-named keys
            // from options.addlData. Whenever a serial is stored, preferredCommunication is set to
            // BT.
            if (ObronexUserConfig.getDeviceSerial() != null) {
                addlDataMap.put("communicationDeviceId", ObronexUserConfig.getDeviceSerial());
                addlDataMap.put("preferredCommunication", EzeConstants.CommunicationChannel.BT);
            }
        } catch (Exception e) {
            //do nothing
        }
        return addlDataMap;
    }

    /**
     *
     * @return Hashtable<String, Object>
     */
    public static Hashtable<String, Object> getDeviceSerial() {
        // Same two entries as in getAddlData, but without reading any request. When no serial is
        // stored, the map is empty.
        Hashtable<String, Object> addlDataMap = new Hashtable<>();
        if (ObronexUserConfig.getDeviceSerial() != null) {
            addlDataMap.put("communicationDeviceId", ObronexUserConfig.getDeviceSerial());
            addlDataMap.put("preferredCommunication", EzeConstants.CommunicationChannel.BT);
        }
        return addlDataMap;
    }

    /**
     * Gives null for a missing key, an empty string or a failed lookup. This differs from
     * getValueForKey, which gives "".
     */
    public static String getData(JSONObject request, String key) {
        String data = null;
        if (request.has(key)) {
            try {
                data = request.getString(key);
                if ("".equalsIgnoreCase(data) || data == null) {
                    data = null;
                }
            } catch (Exception e) {
                data = null;
            }
        }
        return data;
    }

    /**
     *
     * @param channel
     * @return int
     */
    public static int getAttachSignFlow(JSONObject channel) {
        // 12 is the default, returned when image is present but has no imageData or cannot be
        // parsed. 9 means no image key at all. When imageData is present, the result is 11 if the
        // request also has emiId and 10 otherwise.
        int attachSignFlow = 12;
        if (channel.has("image")) {
            try {
                JSONObject img = new JSONObject(channel.get("image").toString());
                if (img.has("imageData")) {
                    if (channel.has("emiId")) {
                        attachSignFlow = 11;
                    } else {
                        attachSignFlow = 10;
                    }
                }
            } catch (Exception e) {
                // do nothing;
            }
        } else {
            // Only a missing image key reaches this branch. emiId is not checked on this path.
            attachSignFlow = 9;
        }
        return attachSignFlow;
    }

    /**
     *
     * @param request
     * @return String chequeNumber
     */
    public static String getChequeNumber(JSONObject request){
        // The cheque readers return "" rather than null when a value is missing, empty or
        // unreadable.
        String chequeNumber="";
        try {
            if(request.has("cheque")){
                // Reads from the request's cheque object, whose keys returnChequeObject uses in
                // the response.
                JSONObject jsonObject = new JSONObject(request.get("cheque").toString());
                if(jsonObject.has("chequeNumber")){
                    String number = jsonObject.get("chequeNumber").toString();
                    if(!"".equalsIgnoreCase(number)){
                        chequeNumber= number;
                    }
                }
            }
        }catch (Exception e){}
        return chequeNumber;
    }
    /**
     *
     * @param request
     * @return String chequeDate
     */
    public static String getChequeDate(JSONObject request){
        // Same pattern for cheque.chequeDate, returned as the given text with no date parsing.
        String chequeDate="";
        try {
            if(request.has("cheque")){
                JSONObject jsonObject = new JSONObject(request.get("cheque").toString());
                if(jsonObject.has("chequeDate")){
                    String date = jsonObject.get("chequeDate").toString();
                    if(!"".equalsIgnoreCase(date)){
                        chequeDate= date;
                    }
                }
            }
        }catch (Exception e){}
        return chequeDate;
    }
    /**
     *
     * @param request
     * @return String bankName
     */
    public static String getBankName(JSONObject request){
        // Same pattern for cheque.bankName; any failure leaves "".
        String bankName="";
        try {
            if(request.has("cheque")){
                JSONObject jsonObject = new JSONObject(request.get("cheque").toString());
                if(jsonObject.has("bankName")){
                    String name = jsonObject.get("bankName").toString();
                    if(!"".equalsIgnoreCase(name)){
                        bankName= name;
                    }
                }
            }
        }catch (Exception e){
        }
        return bankName;
    }
    /**
     *
     * @param request
     * @return String bankAccNumber
     */
    public static String getBankAccNumber(JSONObject request){
        // Same pattern for cheque.bankAccountNo, returned as text.
        String bankAccNumber="";
        try {
            if(request.has("cheque")){
                JSONObject jsonObject = new JSONObject(request.get("cheque").toString());
                if(jsonObject.has("bankAccountNo")){
                    String accNum = jsonObject.get("bankAccountNo").toString();
                    if(!"".equalsIgnoreCase(accNum)){
                        bankAccNumber= accNum;
                    }
                }
            }
        }catch (Exception e){}
        return bankAccNumber;
    }
    /**
     *
     * @param request
     * @return String bankCode
     */
    public static String getBankCode(JSONObject request){
        // Same pattern for cheque.bankCode; missing or empty gives "".
        String bankCode="";
        try {
            if(request.has("cheque")){
                JSONObject jsonObject = new JSONObject(request.get("cheque").toString());
                if(jsonObject.has("bankCode")){
                    String code = jsonObject.get("bankCode").toString();
                    if(!"".equalsIgnoreCase(code)){
                        bankCode= code;
                    }
                }
            }
        }catch (Exception e){}
        return bankCode;
    }


    /**
     *
     * @param request
     * @return String userNameForTransHistory
     */
    public static String getUserNameForTransHistory(JSONObject request) throws JSONException {
        // Reads the top-level agentName, and an empty name gives null. It does not look inside
        // options.
        String userName = null;
        if (request.has("agentName")) {
            String name = request.get("agentName").toString();
            if (!"".equalsIgnoreCase(name)) {
                userName = name;
            }
        }
        return userName;
    }

    public static boolean isTransactionAuthorized(Intent intent) {
        // Returns true only when responseData parses, holds a non-empty txnId, and has a status
        // equal to AUTHORIZED in any case. For example, {"txnId":"T1","status":"authorized"} gives
        // true, while status "DECLINED" or a missing txnId gives false.
        boolean isAuthorized = false;
        if (intent != null) {
            try {
                String txnId = "";
                String isAuthorizedStr = "";
                // A null intent skips this block. A missing or malformed responseData extra throws
                // here, and the catch leaves the result false.
                JSONObject jsObj = new JSONObject(intent.getStringExtra("responseData"));
                if (jsObj.has("txnId")) {
                    txnId = jsObj.get("txnId").toString();
                }
                if (jsObj.has("status")) {
                    isAuthorizedStr = jsObj.get("status").toString();
                }
                if (!"".equals(txnId) && txnId != null && "AUTHORIZED".equalsIgnoreCase(isAuthorizedStr)) {
                    isAuthorized = true;
                }
            } catch (Exception ignored) {
            }
        }
        return isAuthorized;
    }
}
