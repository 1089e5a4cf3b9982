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
        JsonObject consumer = BackOffice.consumer(distributor, card.isEmpty() ? params.get("ConsNo") : card, !card.isEmpty());
        if (consumer == null) {
            return BackOffice.reply(false, "No such consumer", null);
        }
        if (BackOffice.deliveryBoy(params.get("DBCode"), distributor) == null) {
            return BackOffice.reply(false, "Invalid delivery boy", null);
        }
        if (!BackOffice.text(consumer, "ucid").equals(params.get("UID"))) {
            return BackOffice.reply(false, "Invalid UID", null);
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
        return BackOffice.reply(true, "PDC details saved" + (unsafe > 0 ? ", " + unsafe + " unsafe" : ""), null);
    }
}
