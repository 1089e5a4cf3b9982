/*
 * Part of the back-office stand-in (see BackOffice): the PDC check (SetPDCDetails).
 */
package backoffice;

import com.google.gson.JsonObject;

import java.util.Map;

final class Pdc {

    private Pdc() {
    }

    static void register() {
        BackOffice.route("SetPDCDetails", Pdc::setDetails);
    }

    /**
     * Stores a check of a distributor's consumer (by card when ScNo is sent, else by number) made by
     * one of its delivery boys under the consumer's UID; the consumer's PDC is then done ("Y").
     */
    static String setDetails(Map<String, String> params, String body) {
        String distributor = params.getOrDefault("DistCode", "");
        String card = params.getOrDefault("ScNo", "");
        JsonObject consumer = card.isEmpty() ? BackOffice.find("consumers", "number", params.get("ConsNo"))
                : BackOffice.find("consumers", "card", card);
        JsonObject deliveryBoy = BackOffice.find("deliveryBoys", "code", params.get("DBCode"));
        if (consumer == null || !BackOffice.text(consumer, "distributor").equalsIgnoreCase(distributor)) {
            return reply("0", "Failed", "No such consumer");
        }
        if (deliveryBoy == null || !BackOffice.text(deliveryBoy, "distributor").equalsIgnoreCase(distributor)) {
            return reply("0", "Failed", "Invalid delivery boy");
        }
        if (!BackOffice.text(consumer, "ucid").equals(params.get("UID"))) {
            return reply("0", "Failed", "Invalid UID");
        }
        JsonObject check = new JsonObject();
        for (String field : new String[] {"ConsNo", "ScNo", "UID", "DBCode", "CashMemoNo", "Latitude", "Longitude"}) {
            check.addProperty(field, params.getOrDefault(field, ""));
        }
        StringBuilder answers = new StringBuilder();
        int unsafe = 0;
        for (int q = 1; q <= 10; q++) {
            String answer = params.getOrDefault("Q" + q, "");
            answers.append(q > 1 ? "," : "").append(answer);
            if (!answer.equalsIgnoreCase(params.getOrDefault("CA" + q, ""))) {
                unsafe++;
            }
        }
        check.addProperty("answers", answers.toString());
        check.addProperty("unsafe", unsafe);
        BackOffice.table("pdcChecks").add(check);
        consumer.addProperty("pdc", "Y");
        return reply("1", "Success", "PDC details saved" + (unsafe > 0 ? ", " + unsafe + " unsafe" : ""));
    }

    private static String reply(String code, String status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("StatuCode", code);
        reply.addProperty("Status", status);
        reply.addProperty("Message", message);
        return reply.toString();
    }
}
