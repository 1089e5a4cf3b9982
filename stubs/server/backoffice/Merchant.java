/*
 * Part of the back-office stand-in (see BackOffice): the merchant SDK's payment gateway (pg/api/...):
 * sign-in, bank list, service charge, QR codes and their status, the Aadhaar sale, the POS card
 * payment and its advice, SMS invoices.
 */
package backoffice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Merchant {

    /** Codes after which the outcome of an Aadhaar sale is unknown (the SDK waits before a retry). */
    private static final String UNCERTAIN_CODES = "0091,0008,0030,039";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** What the gateway tells of a payment, in its status answer and its push. */
    private static final String[] PAYMENT_FIELDS = {"merchantTxnNo", "merchantId", "amount", "txnID", "txnStatus", "paymentID", "paymentDateTime"};

    private Merchant() {
    }

    static void register() {
        BackOffice.route("appInfo", Merchant::appInfo);
        BackOffice.route("bankDetails", Merchant::bankDetails);
        BackOffice.route("serviceCharges", Merchant::serviceCharges);
        BackOffice.route("generateQR", Merchant::generateQr);
        BackOffice.route("command", Merchant::command);
        BackOffice.route("sale", Merchant::sale);
        BackOffice.route("cardPresent", Merchant::cardPresent);
        BackOffice.route("pgAdvice", Merchant::pgAdvice);
        BackOffice.route("sendInvoice", Merchant::sendInvoice);
    }

    /** A test's own call: an Aadhaar-linked account at the bank, with its balance. */
    public static void openAadhaarAccount(String aadhaar, String bankIin, double balance) {
        synchronized (BackOffice.class) {
            JsonObject account = new JsonObject();
            account.addProperty("aadhaar", aadhaar);
            account.addProperty("bankIIN", bankIin);
            account.addProperty("balance", balance);
            BackOffice.table("aadhaarAccounts").add(account);
        }
    }

    /**
     * A test's own call: the payer pays the QR code or SMS invoice with this reference (merchantTxnNo or
     * invoice number). Answers the data of the push the gateway then sends.
     */
    public static Map<String, String> markPaid(String reference) {
        synchronized (BackOffice.class) {
            JsonObject payment = BackOffice.find("gatewayPayments", "merchantTxnNo", reference);
            if (payment == null || "CARD".equals(BackOffice.text(payment, "type")) || "AADHAAR".equals(BackOffice.text(payment, "type"))) {
                throw new IllegalArgumentException("no QR or invoice payment " + reference);
            }
            settle(payment, "SUC");
            // Nothing is delivered to the merchant here: the caller gets back the fields of the
            // push and must hand them on itself.
            Map<String, String> push = new LinkedHashMap<>();
            for (String field : PAYMENT_FIELDS) {
                push.put(field, BackOffice.text(payment, field));
            }
            if (payment.has("invoiceNo")) {
                push.put("invoiceNo", BackOffice.text(payment, "invoiceNo"));
            }
            push.put("responseCode", "0000");
            push.put("respDescription", "Transaction successful");
            return push;
        }
    }

    /** The merchant whose MID this is: a distributor with gateway credentials. */
    private static JsonObject merchant(String mid) {
        return mid == null || mid.isEmpty() ? null : BackOffice.find("distributors", "mid", mid);
    }

    /** secureHash is the HMAC-SHA256 (hex), keyed by the merchant's secure token, of the non-empty values in key order. */
    private static boolean signed(Map<String, String> params, JsonObject merchant) throws Exception {
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(params).entrySet()) {
            if (!field.getKey().equals("secureHash") && !field.getKey().equals("callType")) {
                values.append(field.getValue());
            }
        }
        return hmac(values.toString(), merchant).equals(params.get("secureHash"));
    }

    private static String hmac(String text, JsonObject merchant) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(BackOffice.text(merchant, "aggregatorId").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String header(String codeName, int code, String message, JsonObject body) {
        JsonObject header = new JsonObject();
        header.addProperty(codeName, code);
        header.addProperty("responseMessage", message);
        JsonObject reply = new JsonObject();
        reply.add("respHeader", header);
        reply.add("respBody", body == null ? new JsonObject() : body);
        return reply.toString();
    }

    private static String latestBankUpdate() {
        String latest = "0";
        for (JsonElement bank : BackOffice.table("banks")) {
            String updated = BackOffice.text(bank.getAsJsonObject(), "updatedAt");
            latest = updated.compareTo(latest) > 0 ? updated : latest;
        }
        return latest;
    }

    static String appInfo(Map<String, String> params, String body) throws Exception {
        JsonObject merchant = merchant(params.get("merchantID"));
        if (merchant == null) {
            return header("responseCode", 201, "Merchant not registered", null);
        }
        if (!signed(params, merchant)) {
            return header("responseCode", 205, "Secure hash mismatch", null);
        }
        String userId = "U" + BackOffice.text(merchant, "mid");
        String token = String.format("%032x", new BigInteger(128, RANDOM));
        JsonObject session = new JsonObject();
        session.addProperty("userID", userId);
        session.addProperty("jwtToken", token);
        BackOffice.table("gatewaySessions").add(session);
        JsonObject reply = new JsonObject();
        reply.addProperty("userID", userId);
        reply.addProperty("jwtToken", token);
        reply.addProperty("paymentOptions", BackOffice.text(merchant, "paymentOptions"));
        reply.addProperty("bankupdatedDate", latestBankUpdate());
        reply.addProperty("errorCodes", UNCERTAIN_CODES);
        return header("responseCode", 200, "Success", reply);
    }

    /** The banks changed since the caller's last list, for a signed-in user. */
    static String bankDetails(Map<String, String> params, String body) {
        JsonObject request = new Gson().fromJson(body, JsonObject.class).getAsJsonObject("requestData");
        JsonObject auth = request.getAsJsonObject("authHeader");
        JsonObject session = BackOffice.find("gatewaySessions", "jwtToken", auth.has("jwtToken") ? auth.get("jwtToken").getAsString() : "");
        if (session == null || !BackOffice.text(session, "userID").equals(auth.get("userID").getAsString())) {
            return header("responseCode", 401, "Not signed in", null);
        }
        String since = request.getAsJsonObject("payload").get("bankIIN_lastUpdatedAt").getAsString();
        JsonArray banks = new JsonArray();
        for (JsonElement bank : BackOffice.table("banks")) {
            if (BackOffice.text(bank.getAsJsonObject(), "updatedAt").compareTo(since) > 0) {
                banks.add(bank);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("banks", banks);
        reply.addProperty("bankIIN_lastUpdatedAt", latestBankUpdate());
        return header("responseCode", 200, "Success", reply);
    }

    static String serviceCharges(Map<String, String> params, String body) throws Exception {
        JsonObject merchant = merchant(params.get("merchantID"));
        if (merchant == null || !signed(params, merchant)) {
            return header("responseCode", 403, "Invalid merchant or secure hash", null);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("serviceCharge", BackOffice.text(merchant, "aadhaarCharge"));
        return header("responseCode", 200, "Success", reply);
    }

    private static JsonObject payment(JsonObject merchant, String type, String merchantTxnNo, String amount) {
        JsonObject payment = new JsonObject();
        payment.addProperty("type", type);
        payment.addProperty("merchantId", BackOffice.text(merchant, "mid"));
        payment.addProperty("merchantTxnNo", merchantTxnNo);
        payment.addProperty("amount", amount);
        payment.addProperty("txnStatus", "REQ");
        payment.addProperty("txnID", String.valueOf(700000 + BackOffice.table("gatewayPayments").size()));
        BackOffice.table("gatewayPayments").add(payment);
        return payment;
    }

    private static void settle(JsonObject payment, String status) {
        payment.addProperty("txnStatus", status);
        payment.addProperty("paymentID", "P" + BackOffice.text(payment, "txnID"));
        payment.addProperty("paymentDateTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
    }

    /** A UPI intent link or a BharatQR (EMV merchant-presented) payload for the reference and amount. */
    static String generateQr(Map<String, String> params, String body) throws Exception {
        JsonObject merchant = merchant(params.get("merchantID"));
        if (merchant == null || !signed(params, merchant)) {
            return header("returnCode", 201, "Invalid merchant or secure hash", null);
        }
        String reference = params.get("merchantRefNo");
        String amount = params.get("amount");
        String vpa = BackOffice.text(merchant, "mid").toLowerCase() + "@pgbank";
        String name = BackOffice.text(merchant, "name");
        boolean upi = "UPIQR".equals(params.get("requestType"));
        if (BackOffice.find("gatewayPayments", "merchantTxnNo", reference) == null) {
            payment(merchant, upi ? "UPI" : "BHARATQR", reference, amount);
        }
        JsonObject reply = new JsonObject();
        if (upi) {
            reply.addProperty("upiQR", "upi://pay?pa=" + vpa + "&pn=" + name.replace(" ", "%20") + "&tr=" + reference + "&am=" + amount + "&cu=INR");
            reply.addProperty("serviceChargeUPI", "0");
        } else {
            String account = tlv("00", "A000000524") + tlv("01", vpa);
            String bharatQr = tlv("00", "01") + tlv("01", "12") + tlv("26", account) + tlv("52", "5983") + tlv("53", "356")
                    + tlv("54", amount) + tlv("58", "IN") + tlv("59", name) + tlv("60", BackOffice.text(merchant, "city")) + tlv("62", tlv("05", reference)) + "6304";
            reply.addProperty("bharatQR", bharatQr + crc16(bharatQr));
            reply.addProperty("serviceChargeBharatQR", "0");
        }
        return header("returnCode", 200, "Success", reply);
    }

    private static String tlv(String tag, String value) {
        return tag + String.format("%02d", value.length()) + value;
    }

    /** CRC-16/CCITT-FALSE, as EMV QR codes end. */
    private static String crc16(String text) {
        int crc = 0xFFFF;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format("%04X", crc & 0xFFFF);
    }

    /** transactionType STATUS: the payment's state (REQ until paid, SUC, REJ). */
    static String command(Map<String, String> params, String body) throws Exception {
        JsonObject merchant = merchant(params.get("merchantID"));
        JsonObject reply = new JsonObject();
        JsonObject payment = BackOffice.find("gatewayPayments", "merchantTxnNo", params.get("originalTxnNo"));
        if (merchant == null || !signed(params, merchant)) {
            reply.addProperty("responseCode", "001");
            reply.addProperty("respDescription", "Invalid merchant or secure hash");
        } else if (!"STATUS".equals(params.get("transactionType"))) {
            reply.addProperty("responseCode", "003");
            reply.addProperty("respDescription", "Transaction type not allowed");
        } else if (payment == null || !BackOffice.text(payment, "merchantId").equals(BackOffice.text(merchant, "mid"))) {
            reply.addProperty("responseCode", "002");
            reply.addProperty("respDescription", "Transaction not found");
        } else {
            for (String field : PAYMENT_FIELDS) {
                reply.addProperty(field, BackOffice.text(payment, field));
            }
            reply.addProperty("responseCode", "000");
            reply.addProperty("respDescription", "SUC".equals(BackOffice.text(payment, "txnStatus")) ? "Transaction successful" : "Transaction pending");
        }
        return reply.toString();
    }

    private static String saleReply(JsonObject payment, String merchantTxnNo, String code, String description) {
        JsonObject reply = new JsonObject();
        reply.addProperty("merchantTxnNo", merchantTxnNo);
        reply.addProperty("txnID", BackOffice.text(payment, "txnID"));
        reply.addProperty("responseCode", code);
        reply.addProperty("respDescription", description);
        reply.addProperty("paymentID", BackOffice.text(payment, "paymentID"));
        reply.addProperty("paymentDateTime", BackOffice.text(payment, "paymentDateTime"));
        return reply.toString();
    }

    /** The Aadhaar (fingerprint) sale: debits amount plus service charge from the Aadhaar-linked account at the chosen bank. */
    static String sale(Map<String, String> params, String body) throws Exception {
        JsonObject merchant = merchant(params.get("merchantID"));
        String merchantTxnNo = params.get("merchantTxnNo");
        if (merchant == null || !signed(params, merchant)) {
            return saleReply(null, merchantTxnNo, "0063", "Security violation");
        }
        JsonObject earlier = BackOffice.find("gatewayPayments", "merchantTxnNo", merchantTxnNo);
        if (earlier != null && "SUC".equals(BackOffice.text(earlier, "txnStatus"))) {
            return saleReply(earlier, merchantTxnNo, "0094", "Duplicate transaction");
        }
        double total = Double.parseDouble(params.get("amount")) + Double.parseDouble(params.getOrDefault("serviceCharge", "0"));
        JsonObject payment = payment(merchant, "AADHAAR", merchantTxnNo, String.format("%.2f", total));
        JsonObject account = null;
        for (JsonElement row : BackOffice.table("aadhaarAccounts")) {
            JsonObject candidate = row.getAsJsonObject();
            if (BackOffice.text(candidate, "aadhaar").equals(params.get("paymentInstID"))
                    && BackOffice.text(candidate, "bankIIN").equals(params.get("bankiin"))) {
                account = candidate;
            }
        }
        String[] outcome;
        // This stub only checks that pidData, sessionKey and hmac are non-empty and never verifies
        // the fingerprint, so any non-empty values pass; a real Aadhaar-enabled payment has the
        // PID block authenticated with UIDAI before the account is debited.
        if (params.getOrDefault("pidData", "").isEmpty() || params.getOrDefault("sessionKey", "").isEmpty()
                || params.getOrDefault("hmac", "").isEmpty()) {
            outcome = new String[] {"REJ", "0300", "Biometric data missing"};
        } else if (account == null) {
            outcome = new String[] {"REJ", "0014", "Invalid Aadhaar number or bank"};
        } else if (account.get("balance").getAsDouble() < total) {
            outcome = new String[] {"REJ", "0051", "Insufficient funds"};
        } else {
            account.addProperty("balance", account.get("balance").getAsDouble() - total);
            outcome = new String[] {"SUC", "0000", "Transaction successful"};
        }
        settle(payment, outcome[0]);
        return saleReply(payment, merchantTxnNo, outcome[1], outcome[2]);
    }

    /** Registers a card payment on the merchant's POS app and answers the parameters that app is started with. */
    static String cardPresent(Map<String, String> params, String body) throws Exception {
        JsonObject merchant = merchant(params.get("merchantID"));
        JsonObject reply = new JsonObject();
        if (merchant == null || !signed(params, merchant)) {
            reply.addProperty("responseCode", "0063");
            reply.addProperty("respDescription", "Security violation");
            return reply.toString();
        }
        JsonObject payment = payment(merchant, "CARD", params.get("merchantTxnNo"), params.get("amount"));
        payment.addProperty("requestID", "R" + BackOffice.text(payment, "txnID"));
        String appId = "POS" + BackOffice.text(merchant, "mid");
        String hid = BackOffice.text(merchant, "posHid");
        JsonObject form = new JsonObject();
        form.addProperty("requestID", BackOffice.text(payment, "requestID"));
        form.addProperty("app_ID", appId);
        form.addProperty("h_ID", hid);
        form.addProperty("userName", BackOffice.text(merchant, "posUser"));
        form.addProperty("amount", params.get("amount"));
        form.addProperty("checksum", hmac(appId + hid + params.get("amount") + params.get("merchantTxnNo"), merchant));
        form.addProperty("checksumInquiry", hmac(appId + hid + params.get("merchantTxnNo"), merchant));
        reply.addProperty("responseCode", "0000");
        reply.addProperty("respDescription", "Request registered");
        reply.add("pgFormParams", form);
        return reply.toString();
    }

    /** The POS app's answer for a registered card payment: "00" settles it, any other code declines it. */
    static String pgAdvice(Map<String, String> params, String body) {
        String merchantTxnNo = params.get("merchantTxnNo");
        JsonObject payment = BackOffice.find("gatewayPayments", "requestID", params.get("requestID"));
        if (payment == null || !BackOffice.text(payment, "merchantTxnNo").equals(merchantTxnNo)
                || !BackOffice.text(payment, "merchantId").equals(params.get("merchantID"))) {
            return saleReply(null, merchantTxnNo, "0012", "Invalid transaction");
        }
        if (!"REQ".equals(BackOffice.text(payment, "txnStatus"))) {
            return saleReply(payment, merchantTxnNo, "0094", "Duplicate transaction");
        }
        boolean approved = "00".equals(params.get("responseCode"));
        payment.addProperty("txnID", params.getOrDefault("txnID", ""));
        settle(payment, approved ? "SUC" : "REJ");
        return saleReply(payment, merchantTxnNo, approved ? "0000" : "00" + params.get("responseCode"),
                approved ? "Transaction successful" : params.get("responseDescription"));
    }

    /** Sends the payer an SMS with a link to pay the invoice; the payment stays unpaid until markPaid. */
    static String sendInvoice(Map<String, String> params, String body) {
        JsonObject merchant = merchant(params.get("merchantId"));
        String mobile = params.getOrDefault("mobileNo", "");
        JsonObject reply = new JsonObject();
        if (merchant == null) {
            reply.addProperty("responseCode", "0012");
            reply.addProperty("respDescription", "Invalid merchant");
        } else if (!mobile.matches("[6-9][0-9]{9}")) {
            reply.addProperty("responseCode", "0016");
            reply.addProperty("respDescription", "Invalid mobile number");
        } else {
            String invoiceNo = params.get("invoiceNo");
            // No SMS is sent here, though the reply names the mobile number; the stub only stores
            // an unpaid SMS payment row keyed by the invoice number, which stays in REQ until a
            // test calls markPaid.
            payment(merchant, "SMS", invoiceNo, params.get("chargeAmount")).addProperty("invoiceNo", invoiceNo);
            reply.addProperty("responseCode", "0000");
            reply.addProperty("respDescription", "Invoice " + invoiceNo + " sent to " + mobile);
        }
        return reply.toString();
    }
}
