/*
 * Part of the back-office stand-in (see BackOffice): the digital payments: advance/card payments, UPI and wallet gateways.
 */
package backoffice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Map;

public final class Gateways {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Gateways() {
    }

    static void register() {
        BackOffice.route("Aadhar/GetDistAadharCredentials", Gateways::distributorCredentials);
        BackOffice.route("advpayex.aspx", Gateways::advancePaidOnline);

        // Digital payments: card payments, UPI collect, FreeCharge and Mobikwik wallets.
        BackOffice.route("advpay.aspx", Gateways::cardPayment);
        BackOffice.route("upi/getupipayment", Gateways::upiPayment);
        BackOffice.route("walletpay", Gateways::freeCharge);
        BackOffice.route("otpgenerate", Gateways::mobikwikOtp);
        BackOffice.route("debitwallet", Gateways::mobikwikDebit);
    }

    /** The distributor's payment-gateway MID and aggregator id (its secure token), when it has them and asks for active ones. */
    static String distributorCredentials(Map<String, String> params, String body) {
        JsonObject distributor = BackOffice.find("distributors", "code", params.get("DistCode"));
        String mid = params.getOrDefault("MID", "");
        JsonArray rows = new JsonArray();
        if (distributor != null && !BackOffice.text(distributor, "mid").isEmpty()
                && (mid.isEmpty() || mid.equals(BackOffice.text(distributor, "mid")))
                && "y".equalsIgnoreCase(params.containsKey("IsActive") ? params.get("IsActive") : params.get("isactive"))) {
            JsonObject row = new JsonObject();
            row.addProperty("MID", BackOffice.text(distributor, "mid"));
            row.addProperty("AggregatorId", BackOffice.text(distributor, "aggregatorId"));
            row.addProperty("distname", BackOffice.text(distributor, "name"));
            rows.add(row);
        }
        return BackOffice.reply(rows.size() > 0, rows.size() > 0 ? "Credentials found" : "No active credentials", rows);
    }

    /**
     * An online payment for the consumer's cash memo is credited (once per cash memo) to the
     * consumer's advance: SUC#4 when the advance now covers the refill, SUC#6 when it does not;
     * SUC#0 no such consumer, 1 device not registered, 2 unknown merchant, 3 bad amount, 5 other cash memo.
     */
    static String advancePaidOnline(Map<String, String> params, String body) {
        JsonObject distributor = BackOffice.find("distributors", "code", params.get("merchant"));
        if (distributor == null) {
            return "SUC#2";
        }
        String merchant = BackOffice.text(distributor, "code");
        if (!BackOffice.allowedDevice(params.get("imei"), merchant)) {
            return "SUC#1";
        }
        JsonObject consumer = BackOffice.consumer(merchant, params.get("consno"), false);
        if (consumer == null) {
            return "SUC#0";
        }
        double amount;
        try {
            amount = Double.parseDouble(params.getOrDefault("amt", ""));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            return "SUC#3";
        }
        String cashMemo = BackOffice.text(consumer, "cashMemo");
        if (!cashMemo.equalsIgnoreCase(params.getOrDefault("CashMemoNo", ""))) {
            return "SUC#5";
        }
        double advance = Double.parseDouble(BackOffice.text(consumer, "advance"));
        if (BackOffice.find("advanceCredits", "cashMemo", cashMemo) == null) {
            JsonObject credit = new JsonObject();
            credit.addProperty("cashMemo", cashMemo);
            credit.addProperty("amount", amount);
            BackOffice.table("advanceCredits").add(credit);
            advance += amount;
            consumer.addProperty("advance", String.format("%.2f", advance));
        }
        double due = Double.parseDouble(BackOffice.text(consumer, "price")) - Double.parseDouble(BackOffice.text(consumer, "discount"));
        return advance >= due ? "SUC#4" : "SUC#6";
    }

    /** A payer's UPI app pays the collect reference (what a test's scan of the QR does). */
    public static void payUpi(String reference, String payerVpa, String amount) {
        synchronized (BackOffice.class) {
            JsonObject payment = new JsonObject();
            payment.addProperty("tr", reference);
            payment.addProperty("customerVpa", payerVpa);
            payment.addProperty("transactionAmount", amount);
            BackOffice.table("upiPayments").add(payment);
        }
    }

    /** Adds money to a wallet (FreeCharge or Mobikwik) of a mobile number, opening it if needed. */
    public static void topUp(String provider, String mobile, String amount) {
        synchronized (BackOffice.class) {
            JsonObject wallet = wallet(provider, mobile);
            if (wallet == null) {
                wallet = new JsonObject();
                wallet.addProperty("provider", provider);
                wallet.addProperty("mobile", mobile);
                wallet.addProperty("balance", "0");
                BackOffice.table("wallets").add(wallet);
            }
            wallet.addProperty("balance", new BigDecimal(BackOffice.text(wallet, "balance")).add(new BigDecimal(amount)).toPlainString());
        }
    }

    /** The OTP last sent to the wallet's mobile (what the payer reads from the SMS), or null. */
    public static String otpSentTo(String provider, String mobile) {
        synchronized (BackOffice.class) {
            JsonObject wallet = wallet(provider, mobile);
            return wallet != null && wallet.has("otp") ? wallet.get("otp").getAsString() : null;
        }
    }

    public static String balance(String provider, String mobile) {
        synchronized (BackOffice.class) {
            return BackOffice.text(wallet(provider, mobile), "balance");
        }
    }

    /** advpay.aspx: records a card payment (consflag = the card transaction id) of a known consumer once. */
    static String cardPayment(Map<String, String> params, String body) {
        JsonObject consumer = BackOffice.consumer(params.get("merchant"), params.get("consno"), false);
        String reference = params.getOrDefault("consflag", "").trim();
        if (consumer == null || reference.isEmpty() || BackOffice.find("cardPayments", "reference", reference) != null) {
            return "SUC#0";
        }
        JsonObject payment = new JsonObject();
        payment.addProperty("consumer", BackOffice.text(consumer, "number"));
        payment.addProperty("reference", reference);
        payment.addProperty("amount", params.get("Totalamount"));
        payment.addProperty("vendor", params.get("vendor"));
        payment.addProperty("mode", params.get("Paymentmode"));
        BackOffice.table("cardPayments").add(payment);
        return "SUC#1";
    }

    /** upi/getupipayment: StatuCode 0 until the reference is paid, then the payer and amount. */
    static String upiPayment(Map<String, String> params, String body) {
        JsonObject payment = BackOffice.find("upiPayments", "tr", params.get("tr"));
        JsonArray rows = new JsonArray();
        if (payment != null) {
            JsonObject row = new JsonObject();
            row.add("customerVpa", payment.get("customerVpa"));
            row.add("transactionAmount", payment.get("transactionAmount"));
            rows.add(row);
        }
        return BackOffice.reply(payment != null, payment != null ? "Payment received" : "Payment not received", rows);
    }

    /** walletpay: without OTP sends one to the wallet's mobile for txnAmount (paise); with it debits that same txnAmount. */
    static String freeCharge(Map<String, String> params, String body) {
        JsonObject request = new Gson().fromJson(body, JsonObject.class);
        String mobile = BackOffice.text(request, "walletID");
        JsonObject reply = new JsonObject();
        BigDecimal amount = new BigDecimal(BackOffice.text(request, "txnAmount")).movePointLeft(2);
        if (!request.has("OTP")) {
            reply.addProperty("responseDescription", sendOtp("FreeCharge", mobile, amount) ? "success" : "Wallet not found");
            return reply.toString();
        }
        String txnId = "FC" + System.currentTimeMillis() + RANDOM.nextInt(10);
        String error = debit("FreeCharge", mobile, BackOffice.text(request, "OTP"), BackOffice.text(request, "transactionRefNumber"),
                amount, txnId);
        reply.addProperty("responseDescription", error == null ? "success" : error);
        if (error == null) {
            reply.addProperty("txnId", txnId);
        }
        return reply.toString();
    }

    /** Mobikwik otpgenerate (statuscode "0" = OTP sent); the checksum is not checked. */
    static String mobikwikOtp(Map<String, String> params, String body) {
        return mobikwikReply(sendOtp("Mobikwik", params.get("cell"), new BigDecimal(params.getOrDefault("amount", "0"))) ? null : "Wallet not found", null);
    }

    /** Mobikwik debitwallet: debits amount with the OTP, once per orderid; refId on success. */
    static String mobikwikDebit(Map<String, String> params, String body) {
        String refId = "MK" + System.currentTimeMillis() + RANDOM.nextInt(10);
        return mobikwikReply(debit("Mobikwik", params.get("cell"), params.get("otp"), params.get("orderid"),
                new BigDecimal(params.getOrDefault("amount", "0")), refId), refId);
    }

    private static String mobikwikReply(String error, String refId) {
        JsonObject reply = new JsonObject();
        reply.addProperty("statuscode", error == null ? "0" : "1");
        reply.addProperty("statusdescription", error == null ? "Success" : error);
        if (error == null && refId != null) {
            reply.addProperty("refId", refId);
        }
        return reply.toString();
    }

    private static JsonObject wallet(String provider, String mobile) {
        for (JsonElement row : BackOffice.table("wallets")) {
            JsonObject wallet = row.getAsJsonObject();
            if (BackOffice.text(wallet, "provider").equals(provider) && BackOffice.text(wallet, "mobile").equals(mobile)) {
                return wallet;
            }
        }
        return null;
    }

    /** An OTP pays only the amount it was sent for. */
    private static boolean sendOtp(String provider, String mobile, BigDecimal amount) {
        JsonObject wallet = wallet(provider, mobile);
        if (wallet != null) {
            wallet.addProperty("otp", String.format("%06d", RANDOM.nextInt(1000000)));
            wallet.addProperty("otpAmount", amount.toPlainString());
        }
        return wallet != null;
    }

    /** Null when the wallet paid (OTP used up, balance lowered, payment recorded), else why not. */
    private static String debit(String provider, String mobile, String otp, String reference, BigDecimal amount, String paymentId) {
        JsonObject wallet = wallet(provider, mobile);
        if (wallet == null) {
            return "Wallet not found";
        }
        if (!wallet.has("otp") || !wallet.get("otp").getAsString().equals(otp)) {
            return "Invalid OTP";
        }
        if (new BigDecimal(wallet.get("otpAmount").getAsString()).compareTo(amount) != 0) {
            return "Amount differs from the OTP's";
        }
        for (JsonElement row : BackOffice.table("walletPayments")) {
            if (BackOffice.text(row.getAsJsonObject(), "provider").equals(provider)
                    && BackOffice.text(row.getAsJsonObject(), "reference").equals(reference)) {
                return "Duplicate transaction";
            }
        }
        BigDecimal balance = new BigDecimal(BackOffice.text(wallet, "balance"));
        if (balance.compareTo(amount) < 0) {
            return "Insufficient balance";
        }
        wallet.remove("otp");
        wallet.addProperty("balance", balance.subtract(amount).toPlainString());
        JsonObject payment = new JsonObject();
        payment.addProperty("provider", provider);
        payment.addProperty("reference", reference);
        payment.addProperty("amount", amount.toPlainString());
        payment.addProperty("id", paymentId);
        BackOffice.table("walletPayments").add(payment);
        return null;
    }
}
