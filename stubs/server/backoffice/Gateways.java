/*
 * Part of the back-office stand-in (see BackOffice): the digital payments: advance/card payments, UPI and wallet gateways.
 */
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class Gateways {

    private Gateways() {
    }

    static void register() {
        BackOffice.route("Aadhar/GetDistAadharCredentials", Gateways::distributorCredentials);
        BackOffice.route("advpayex.aspx", Gateways::advancePaidOnline);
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
        JsonObject reply = new JsonObject();
        reply.addProperty("StatuCode", rows.size() > 0 ? "1" : "0");
        reply.addProperty("Status", rows.size() > 0 ? "Success" : "Failed");
        reply.addProperty("Message", rows.size() > 0 ? "Credentials found" : "No active credentials");
        reply.add("Data", rows);
        return reply.toString();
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
        boolean device = false;
        for (JsonElement row : BackOffice.table("devices")) {
            JsonObject candidate = row.getAsJsonObject();
            device |= BackOffice.text(candidate, "imei").equals(params.get("imei")) && BackOffice.text(candidate, "status").equals("A")
                    && BackOffice.text(candidate, "distributor").equalsIgnoreCase(merchant);
        }
        if (!device) {
            return "SUC#1";
        }
        JsonObject consumer = BackOffice.find("consumers", "number", params.get("consno"));
        if (consumer == null || !BackOffice.text(consumer, "distributor").equalsIgnoreCase(merchant)) {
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
}
