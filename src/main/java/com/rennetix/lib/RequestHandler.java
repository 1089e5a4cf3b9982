/*
 * Turns a request type into a body of key=value fields, each followed by '|' and read from the
 * Controller, and also gives the endpoint path to post it to. buildRequest, called directly or
 * through getRequest, picks the fields for the type and takes card and EMV values out of the
 * transaction map. It hands the text to buildPostParams, which encrypts it through the controller
 * for every type but HAND_SHAKE and adds deviceId and, for signature types, the image. Values read
 * by getValueFor are removed from the map, so getStringRequestFor later appends only the entries
 * not yet written. Each buildRequest call first generates a fresh DES key and stores it on the
 * controller.
 */
package com.rennetix.lib;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Keeps state between calls (the last type and a map that builds consume), so each buildRequest
 * changes what the next one sees.
 */
public class RequestHandler {
    /**
     * Type of the latest buildRequest call, set before the body is built; when UPDATE_TC falls
     * back to CAPTURE_SIGNATURE only the parameter is reassigned, so this field still holds
     * UPDATE_TC.
     */
    ConnectionManager.PostType postType;
    /**
     * Delimiter written after every key=value pair; addEMVData writes the same character as a
     * literal.
     */
    private final String SEPARATOR = "|";
    /**
     * Tag-to-value entries of the current transaction; getValueFor deletes what it reads, so a
     * later dump of the map skips those keys.
     */
    private Map<String, String> emvDataMap = null;
    private SecretKey signatureKey = null;
    private ConnectionManager connectionManager;

    private Controller controller;

    /**
     * The connection manager must already have its controller, since the controller and its
     * transaction map are fetched once here and kept for the object's life.
     */
    public RequestHandler(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        this.controller = connectionManager.getController();
        // getValueFor removals act on whatever map object the controller returns here.
        this.emvDataMap = controller.getTranscationMap();
    }

    private StringBuilder addEMVData(StringBuilder stringBuilder) {
        // The PIN flag is decided before getValueFor below removes DFAE04; done the other way
        // round, the check would always find the tag gone and set false.
        if (emvDataMap.get("DFAE04") != null) {
            controller.setPinVerified(true);
        } else {
            controller.setPinVerified(false);
        }
        // Each getValueFor removes its tag, so these values are not repeated by the dump at the
        // end; an absent tag gives an empty value, e.g. no DFAE05 yields 'ksnPin=|'.
        stringBuilder.append("cardHolderName=" + controller.hexToAscii(getValueFor("5F20"))).append("|");
        stringBuilder.append("ksnSread=" + getValueFor("DFAE03")).append("|");
        stringBuilder.append("trackData=" + getValueFor("DFAE02")).append("|");
        stringBuilder.append("ksnPin=" + getValueFor("DFAE05")).append("|");
        stringBuilder.append("PINBlock=" + getValueFor("DFAE04")).append("|");
        // Appends every map entry still left after the removals above and returns the same builder
        // that was passed in.
        return getStringRequestFor(stringBuilder);
    }

    /**
     * Encryption is done by the controller; this only forwards the raw body and returns its
     * result.
     */
    private String encryptRequest(String raw) {
        String encryptedRequest = controller.encryptRequest(raw);
        return encryptedRequest;
    }

    /**
     * Consuming read: getValueFor("5F20") returns the stored value and deletes the entry, so a
     * second call for the same key returns an empty string. Null is never returned.
     */
    private String getValueFor(String key) {
        String value = emvDataMap.remove(key);
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * The path starts with what DES3ede.DD returns for the controller's key and environment, and a
     * suffix chosen per type is added. Several types share one suffix: SALE, PRE_AUTH, REFUND,
     * PWCB and CBWP all go to /paymentMerged, and RECEIPT and CHECK_INVOICE both go to
     * /invoiceCheck. A type with no case keeps the base alone, and a null type throws
     * NullPointerException at the switch.
     */
    protected String getEndpointPath(ConnectionManager.PostType postType) {
        StringBuilder builder = new StringBuilder(DES3ede.DD(controller.getKey(), controller.getEnvironment()));
        switch (postType) {
            case HAND_SHAKE:
                builder.append("/handshake");
                break;
            case SIGN_IN:
                builder.append("/login");
                break;
            case LOGON:
            case TMK_DOWNLOAD:
                builder.append("/logon");
                break;
            case SIGN_UP:
                builder.append("/changepassword");
                break;
            case RESET_PIN:
                builder.append("/resetpin");
                break;
            case SALE:
            case PRE_AUTH:
            case REFUND:
            case PWCB:
            case CBWP:
                builder.append("/paymentMerged");
                break;
            case VOID:
                builder.append("/void");
                break;
            case UPDATE_TC:
                builder.append("/updateTCMerged");
                break;
            case CAPTURE_SIGNATURE:
                builder.append("/addsignature");
                break;
            case TRANSACTION_RECEIPT:
                builder.append("/detailreceipt");
                break;
            case RECEIPT:
                builder.append("/invoiceCheck");
                break;
            case SALE_COMPLETE_LIST:
            case VOID_LIST:
            case HISTORY:
                builder.append("/history");
                break;
            case SALE_COMPLETE:
                builder.append("/salecomplete");
                break;
            case TIP:
                builder.append("/tip");
                break;
            case CHECK_INVOICE:
                builder.append("/invoiceCheck");
                break;
            case SETTLEMENT:
                builder.append("/settletransaction");
                break;
            case CASH:
            case CHEQUE:
                builder.append("/cashcheque");
                break;
            case EMAIL:
                builder.append("/email");
                break;
            case SMS:
                builder.append("/sms");
                break;
            case INITIALIZATION:
                builder.append("/parameterDownload");
                break;

        }
        return builder.toString();
    }

    /**
     * The type passed here decides the shape. HAND_SHAKE sends the body as plain text with no
     * deviceId. CAPTURE_SIGNATURE and UPDATE_TC add the controller's signature image. Every other
     * type sends deviceId and the body encrypted by the controller. buildRequest passes the type
     * it ends with, which for UPDATE_TC may be CAPTURE_SIGNATURE.
     */
    protected HashMap<String, String> buildPostParams(ConnectionManager.PostType type, String requestBody) {
        HashMap<String, String> nameValuePairs = new HashMap<>();
        if (type == ConnectionManager.PostType.HAND_SHAKE) {
            nameValuePairs.put("requestMessage", requestBody);
        } else if (type == ConnectionManager.PostType.CAPTURE_SIGNATURE) {
            nameValuePairs.put("image", controller.getSignatureString());
            nameValuePairs.put("deviceId", controller.getDeviceId());
            nameValuePairs.put("requestMessage", encryptRequest(requestBody));
        } else if (type == ConnectionManager.PostType.UPDATE_TC) {
            nameValuePairs.put("image", controller.getSignatureString());
            nameValuePairs.put("deviceId", controller.getDeviceId());
            nameValuePairs.put("requestMessage", encryptRequest(requestBody));
        } else {
            nameValuePairs.put("deviceId", controller.getDeviceId());
            nameValuePairs.put("requestMessage", encryptRequest(requestBody));
        }
        TRACE.i("namevalue pairs :" + nameValuePairs);
        return nameValuePairs;
    }

    /**
     * Fields are written in a fixed order per type, e.g. VOID gives
     * 'userId=..|sessionId=..|latitude=..|longitude=..|transactionId=..|versionCode=..|'. Types
     * with no case below, such as RESET_PIN, INITIALIZATION, VOID_LIST or SALE_COMPLETE_LIST,
     * produce an empty body that still goes through buildPostParams.
     */
    public HashMap<String, String> buildRequest(ConnectionManager.PostType postType, final TranscationData transcationData) {
        this.postType = postType;
        StringBuilder stringBuilder = new StringBuilder();
        // Replaces the controller's signature key on every call, whatever the type.
        generateSignatureKey();
        switch (postType) {
            case HAND_SHAKE:
                stringBuilder.append("imeiNumber=" + controller.getTelephonyDeviceId()).append(SEPARATOR);
                stringBuilder.append("osId=" + controller.getAndroidId()).append(SEPARATOR);
                stringBuilder.append("applicationId=" + controller.getApiVersion()).append(SEPARATOR);
                stringBuilder.append("imsiNumber=" + controller.getSimSerialNumber()).append(SEPARATOR);
                stringBuilder.append("exponent=" + controller.getEncryptedPublicKey()).append(SEPARATOR);
                stringBuilder.append("modulus=" + controller.getEncryptedExponent()).append(SEPARATOR);
                stringBuilder.append("make=" + controller.getManufacturer()).append(SEPARATOR);
                stringBuilder.append("model=" + controller.getModel()).append(SEPARATOR);
                stringBuilder.append("appVersion=" + controller.getAppVersion()).append(SEPARATOR);
                stringBuilder.append("androidVersion=" + controller.getOsVersion()).append(SEPARATOR);
                // The handshake sends the literal versionCode 17 rather than
                // controller.getVersionCode().
                stringBuilder.append("versionCode=17").append(SEPARATOR);
                break;
            case SIGN_IN:
                stringBuilder.append("userName=" + controller.getUserName()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                stringBuilder.append("password=" + controller.getPin()).append(SEPARATOR);
                stringBuilder.append("appVersion=" + controller.getAppVersion()).append(SEPARATOR);
                stringBuilder.append("versionCode=17").append(SEPARATOR);
                stringBuilder.append("versionCode=" + controller.getVersionCode()).append(SEPARATOR);
                break;
            case SIGN_UP:
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                stringBuilder.append("password=" + controller.getPin()).append(SEPARATOR);
                break;
            case SALE:
            case PRE_AUTH:
            case REFUND:
            case CBWP:
            case PWCB:
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                // debitTxnFlag is written only for debit-only sales; otherwise the field is left
                // out rather than sent as 0.
                if (controller.getDebitOnlySale()) {
                    stringBuilder.append("debitTxnFlag=1").append(SEPARATOR);
                }
                stringBuilder.append("serialNumber=" + controller.getSerialNumber()).append(SEPARATOR);
                // Amounts drop the decimal point, e.g. "12.50" becomes "1250"; cashbackAmount is
                // treated the same way.
                stringBuilder.append("amount=" + controller.getAmount().replace(".", "")).append(SEPARATOR);
                stringBuilder.append("billNumber=" + controller.getDesc()).append(SEPARATOR);
                stringBuilder.append("cashbackAmount=" + controller.getCashAmount().replace(".", "")).append(SEPARATOR);
                // transactionType is the id carried by the enum constant, and it is the only body
                // field that differs among SALE, PRE_AUTH, REFUND, CBWP and PWCB.
                stringBuilder.append("transactionType=" + postType.getId()).append(SEPARATOR);
                // terminalTxnResult is removed from the map here, before addEMVData dumps the
                // rest, so it is written only once.
                stringBuilder.append("terminalTxnResult=" + getValueFor("terminalTxnResult")).append(SEPARATOR);
                // A communication mode of "usb", in any letter case, is reported as QPOS; any
                // other mode, or a null one, uses the reader type.
                if (controller.getCommunicationMode() != null && controller.getCommunicationMode().toLowerCase().equals("usb")) {
                    stringBuilder.append("terminalType=QPOS").append(SEPARATOR);
                } else {
                    stringBuilder.append("terminalType=" + controller.getReaderType()).append(SEPARATOR);
                }
                // Appends the card tags and the remaining map entries, and sets the PIN flag that
                // isPinVerified reports on the next line.
                stringBuilder = addEMVData(stringBuilder);
                stringBuilder.append("isPinVerified=" + controller.isPinVerified()).append(SEPARATOR);
                stringBuilder.append("tgName=" + controller.getTgName()).append(SEPARATOR);
                stringBuilder.append("custMobileNumber=" + controller.getCustomerMobile()).append(SEPARATOR);
                stringBuilder.append("versionCode=" + controller.getVersionCode()).append(SEPARATOR);
                break;
            case CAPTURE_SIGNATURE:
                // Keys are generated three times in this case: at the top of the method, here, and
                // in the signatureKey field below. Only the last one stays on the controller, and
                // that is the one written into the body.
                generateSignatureKey();
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                stringBuilder.append("tipAmount=" + controller.getTipAmount().replace(".", "")).append(SEPARATOR);
                stringBuilder.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                stringBuilder.append("signatureKey=" + generateSignatureKey()).append(SEPARATOR);
                break;
            case UPDATE_TC:
                // Without EMV data only the signature is posted
                ConnectionManager.PostType type = ConnectionManager.PostType.CAPTURE_SIGNATURE;
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                stringBuilder.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                // This is the last key generated in this call, so the key written here is the one
                // left on the controller.
                stringBuilder.append("signatureKey=" + generateSignatureKey()).append(SEPARATOR);
                stringBuilder.append("TerminalTxnResult=" + controller.getTerminalTxnResult()).append(SEPARATOR);
                // With entries still in the map, the type stays UPDATE_TC and the two fields are
                // added. get leaves those entries in place, so the dump also writes
                // transactionTypeId and tcResult under their own keys.
                if (emvDataMap != null && emvDataMap.size() > 0) {
                    type = ConnectionManager.PostType.UPDATE_TC;
                    stringBuilder.append("transactionType=" + emvDataMap.get("transactionTypeId")).append(SEPARATOR);
                    stringBuilder.append("tcResult=" + emvDataMap.get("tcResult")).append(SEPARATOR);
                    stringBuilder = getStringRequestFor(stringBuilder);
                }
                // The connection manager is told the type actually used, and the reassigned local
                // type makes buildPostParams build the matching parameters.
                this.connectionManager.setCurrentPostType(type);
                postType = type;
                break;
            case TRANSACTION_RECEIPT:
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                break;
            case RECEIPT:
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("invoiceNo=" + controller.getDesc()).append(SEPARATOR);
                break;
            case SALE_COMPLETE:
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                stringBuilder.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                // This body ends with the amount field and has no trailing separator.
                stringBuilder.append("amount=" + controller.getAmount().replace(".", ""));
                break;
            case VOID:
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                stringBuilder.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                stringBuilder.append("versionCode=" + controller.getVersionCode()).append(SEPARATOR);
                break;
            case TIP:
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("tipAmount=" + controller.getTipAmount().replace(".", "")).append(SEPARATOR);
                stringBuilder.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                break;
            case CHECK_INVOICE:
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("invoiceNo=" + controller.getDesc()).append(SEPARATOR);
                break;
            case SETTLEMENT:
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                stringBuilder.append("bactchNo=123457").append(SEPARATOR);
                break;
            case HISTORY:
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                // History is requested with the controller's transaction count as id and listType
                // fixed at 0.
                stringBuilder.append("id=" + controller.getTransactionCount()).append(SEPARATOR);
                stringBuilder.append("listType=0").append(SEPARATOR);
                break;
            case CASH:
            case CHEQUE:
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                stringBuilder.append("chequeNumber=" + controller.getNameCheque()).append(SEPARATOR);
                stringBuilder.append("customerName=" + controller.getNameCash()).append(SEPARATOR);
                // A null amount is sent as "00"; otherwise the decimal point is stripped as for
                // sales.
                stringBuilder.append(controller.getAmount() != null ? "amount=" + controller.getAmount().replace(".", "") : "amount=00").append(SEPARATOR);
                stringBuilder.append("billNumber=" + controller.getDesc()).append(SEPARATOR);
                stringBuilder.append("MobileNumber=").append(SEPARATOR);
                // this.postType equals the parameter here, since both were set at the start of the
                // call; CASH and CHEQUE differ only in this transactionType literal.
                if (this.postType == ConnectionManager.PostType.CASH) {
                    stringBuilder.append("transactionType=10").append(SEPARATOR);
                } else {
                    stringBuilder.append("transactionType=11").append(SEPARATOR);
                }
                stringBuilder.append("transactionMode=4").append(SEPARATOR);
                stringBuilder.append("versionCode=" + controller.getVersionCode()).append(SEPARATOR);
                break;
            case EMAIL:
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("emailTo=" + controller.getEmail()).append(SEPARATOR);
                stringBuilder.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                break;
            case SMS:
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("mobileNumber=" + controller.getPhoneNumber()).append(SEPARATOR);
                stringBuilder.append("transactionId=" + controller.getTransactionId()).append(SEPARATOR);
                break;
            case LOGON:
            case TMK_DOWNLOAD:
                stringBuilder.append("userId=" + controller.getUserId()).append(SEPARATOR);
                stringBuilder.append("sessionId=" + controller.getSessionId()).append(SEPARATOR);
                stringBuilder.append("latitude=" + controller.getLatitude()).append(SEPARATOR);
                stringBuilder.append("longitude=" + controller.getLongitude()).append(SEPARATOR);
                // TMK_DOWNLOAD and LOGON share this body and the /logon endpoint and differ only
                // in type, 1 versus 2.
                if (postType == ConnectionManager.PostType.TMK_DOWNLOAD) {
                    stringBuilder.append("type=1").append(SEPARATOR);
                } else {
                    stringBuilder.append("type=2").append(SEPARATOR);
                }
                break;
        }
        TRACE.i(postType + " @@@@@request------ ");
        // The type as it stands after the switch, not this.postType, picks the parameter shape.
        return buildPostParams(postType, stringBuilder.toString());
    }

    /**
     * Creates a new DES key with the JCA KeyGenerator, stores it on the controller and returns its
     * encoded bytes in Base64 for the request body. Each call makes a different key, so only the
     * value from the most recent call matches the one held by the controller.
     */
    public String generateSignatureKey() {
        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance("DES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        SecretKey myDesKey = keyGenerator.generateKey();
        controller.setSignatureKey(myDesKey);
        String signatureKEy = Base64.encodeToString(myDesKey.getEncoded(), false);
        return signatureKEy;
    }

    /**
     * Builds the request through buildRequest with no transaction data. For the two signature
     * types it sets "image" again from the controller, and that put replaces the value
     * buildPostParams already stored under the key. The log calls run before the build, while the
     * map is still empty.
     */
    public HashMap<String, String> getRequest(ConnectionManager.PostType postType) {
        HashMap<String, String> nvPairs = new HashMap<>();
        if (postType == ConnectionManager.PostType.CAPTURE_SIGNATURE) {
            TRACE.i("$$$$$$" + nvPairs.toString());
            nvPairs = buildRequest(postType, null);
            nvPairs.put("image", controller.getSignatureString());

        } else if (postType == ConnectionManager.PostType.UPDATE_TC) {
            TRACE.i("$$$$$$" + nvPairs.toString());
            nvPairs = buildRequest(postType, null);
            nvPairs.put("image", controller.getSignatureString());

        } else {
            nvPairs = buildRequest(postType, null);
        }
        return nvPairs;
    }

    /**
     * Appends every remaining map entry as key=value| in the map's iteration order and returns the
     * builder it was given. A null value is written as the text "null" by string concatenation,
     * and an empty map leaves the builder unchanged.
     */
    public StringBuilder getStringRequestFor(StringBuilder stringBuilder) {
        Iterator iterator = emvDataMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            stringBuilder.append(key + "=" + emvDataMap.get(key)).append(SEPARATOR);
        }
        return stringBuilder;
    }
}
