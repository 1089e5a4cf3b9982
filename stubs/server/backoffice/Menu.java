/*
 * Part of the back-office stand-in (see BackOffice): the menu jobs: transaction summary, smart card
 * issue and its SMS gateway, DBC requests, commission and pending cash memos.
 */
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Reads the deliveries and non-deliveries that the delivery routes record (see Delivery): table
 * "deliveries" rows {consumer, distributor, deliveryBoy, date (yyyy-MM-dd), paymode, amount, byCard},
 * table "undeliveries" rows {consumer, distributor, deliveryBoy, date}; a delivered consumer has
 * status "D".
 */
final class Menu {

    private Menu() {
    }

    static void register() {
        BackOffice.route("transactionsummarydelboywise", Menu::summary);
        BackOffice.route("scverify.aspx", Menu::verifyConsumer);
        BackOffice.route("scsubmit.aspx", Menu::issueCard);
        BackOffice.route("sms.php", Menu::sms);
        BackOffice.route("Requset/GenerateCylreq", Menu::cylinderRequest);
        BackOffice.route("Coupons/GetCommissionDetails", Menu::commission);
        BackOffice.route("PendingCashMemo", Menu::pendingCashMemos);
    }

    /** A delivery boy's day (date dd/MM/yyyy): counts, and amounts by pay mode (null where none, as SQL SUM gives). */
    static String summary(Map<String, String> params, String body) {
        String distributor = params.getOrDefault("distcode", "");
        String deliveryBoy = params.getOrDefault("delboycode", "");
        String date = LocalDate.parse(params.getOrDefault("date", ""), DateTimeFormatter.ofPattern("dd/MM/yyyy")).toString();
        List<JsonObject> delivered = rows("deliveries", distributor, deliveryBoy, date);
        Set<String> boys = new HashSet<>();
        for (JsonObject row : delivered) {
            boys.add(BackOffice.text(row, "deliveryBoy"));
        }
        JsonObject day = new JsonObject();
        day.addProperty("DistributorCode", distributor);
        day.addProperty("Delivery Boy Name", BackOffice.text(BackOffice.find("deliveryBoys", "code", deliveryBoy), "name"));
        day.addProperty("Delivery Boy Count", boys.size());
        day.addProperty("Count of Delivered Orders", delivered.size());
        day.addProperty("Count of Undelivered Orders", rows("undeliveries", distributor, deliveryBoy, date).size());
        day.addProperty("Total cash collected", sum(delivered, "CA"));
        day.addProperty("Total payment collected by card", sum(delivered, "CL"));
        day.addProperty("Total amount through advance payment", sum(delivered, "AD"));
        day.addProperty("Total payment collected Aadhar", sum(delivered, "AA"));
        day.addProperty("Total payment collected Aadhar UPI", sum(delivered, "UA"));
        day.addProperty("Total payment collected UPI Axix", sum(delivered, "UX"));
        day.addProperty("Total amount through Mosambi", sum(delivered, "MS"));
        day.addProperty("Total amount through Bharat QR", sum(delivered, "BQ"));
        day.addProperty("Pending Cashmemo All", pending(distributor, "").size());
        day.addProperty("Pending Cashmemo Self", pending(distributor, deliveryBoy).size());
        int byCard = count(delivered, row -> "true".equals(BackOffice.text(row, "byCard")));
        day.addProperty("Pin Based Delivery", delivered.size() - byCard);
        day.addProperty("Delivery via SmartCard", byCard);
        day.addProperty("Delivery via Default Pin", delivered.size()); // the screen shows it as the total
        JsonArray data = new JsonArray();
        data.add(day);
        return BackOffice.reply(true, "Transaction summary", data);
    }

    /**
     * One reply for the three screens that ask: SUC#code#text#ucid#connection#mobile. Code 1: the
     * consumer may get a card (text = name); 0: a card is already issued (text ends with its number);
     * 2: no such consumer. Connection S/D is single or double bottle.
     */
    static String verifyConsumer(Map<String, String> params, String body) {
        JsonObject distributor = BackOffice.find("distributors", "code", params.get("merchant"));
        if (distributor == null) {
            return "ERR#8#Invalid merchant###";
        }
        JsonObject consumer = BackOffice.consumer(params.get("merchant"), params.get("consno"), false);
        boolean byCard = consumer == null; // the PDC check by EZYGAS card
        if (byCard) {
            consumer = BackOffice.consumer(params.get("merchant"), params.get("consno"), true);
        }
        if (consumer == null) {
            return "SUC#2#No such consumer##N#";
        }
        String card = byCard ? "" : BackOffice.text(consumer, "card");
        String text = card.isEmpty() ? BackOffice.text(consumer, "name") : "EZYGAS card already issued: " + card;
        return "SUC#" + (card.isEmpty() ? "1" : "0") + "#" + text + "#" + BackOffice.text(consumer, "ucid") + "#"
                + (doubleBottle(consumer) ? "D" : "S") + "#" + BackOffice.text(consumer, "mobile");
    }

    /** Links a 16-digit card, not in use, to a consumer without one; records the mobile and e-mail given. */
    static String issueCard(Map<String, String> params, String body) {
        if (BackOffice.find("distributors", "code", params.get("merchant")) == null) {
            return "ERR#8#Invalid merchant";
        }
        JsonObject consumer = BackOffice.consumer(params.get("merchant"), params.get("consno"), false);
        String card = params.getOrDefault("scno", "");
        if (consumer == null) {
            return "SUC#0#No such consumer";
        } else if (!BackOffice.text(consumer, "card").isEmpty()) {
            return "SUC#0#EZYGAS card already issued to this consumer";
        } else if (!card.matches("[0-9]{16}")) {
            return "SUC#0#Invalid EZYGAS card number";
        } else if (BackOffice.find("consumers", "card", card) != null) {
            return "SUC#0#EZYGAS card already in use";
        }
        consumer.addProperty("card", card);
        consumer.addProperty("mobile", params.getOrDefault("mobile", ""));
        if (!params.getOrDefault("email", "").isEmpty()) {
            consumer.addProperty("email", params.get("email"));
        }
        return "SUC#1#EZYGAS card " + card + " issued to " + BackOffice.text(consumer, "name");
    }

    /** The SMS gateway: records the message for the mobile number (nothing is sent). */
    static String sms(Map<String, String> params, String body) {
        JsonObject sms = new JsonObject();
        sms.addProperty("mobile", params.getOrDefault("mobile", ""));
        sms.addProperty("message", params.getOrDefault("message", ""));
        BackOffice.table("sms").add(sms);
        return "Message queued#" + BackOffice.table("sms").size();
    }

    /** A second-cylinder (double bottle) request for a single-bottle consumer, once. */
    static String cylinderRequest(Map<String, String> params, String body) {
        JsonObject consumer = BackOffice.consumer(params.get("pdistcode"), params.get("pconsumerno"), false);
        if (consumer == null || !BackOffice.text(consumer, "ucid").equalsIgnoreCase(params.getOrDefault("puniqeconsumerid", ""))) {
            return BackOffice.reply(false, "No such consumer", new JsonArray());
        } else if (doubleBottle(consumer)) {
            return BackOffice.reply(false, "Consumer already has a double bottle connection", new JsonArray());
        }
        for (JsonElement row : BackOffice.table("cylinderRequests")) {
            if (BackOffice.text(row.getAsJsonObject(), "ucid").equals(BackOffice.text(consumer, "ucid"))) {
                return BackOffice.reply(false, "Request already registered as " + BackOffice.text(row.getAsJsonObject(), "number"), new JsonArray());
            }
        }
        JsonObject request = new JsonObject();
        request.addProperty("number", "R" + (9001 + BackOffice.table("cylinderRequests").size()));
        request.addProperty("ucid", BackOffice.text(consumer, "ucid"));
        request.addProperty("takenBy", params.getOrDefault("preqtakenby", ""));
        request.addProperty("source", params.getOrDefault("preqsource", ""));
        BackOffice.table("cylinderRequests").add(request);
        return BackOffice.reply(true, "Cylinder request registered as " + BackOffice.text(request, "number"), new JsonArray());
    }

    /**
     * The distributor's commission per delivered cylinder: today's deliveries are floating (unsettled),
     * earlier ones the actual balance.
     */
    static String commission(Map<String, String> params, String body) {
        JsonObject distributor = BackOffice.find("distributors", "code", params.get("DistCode"));
        JsonObject deliveryBoy = BackOffice.deliveryBoy(params.get("DelBoyCode"), BackOffice.text(distributor, "code"));
        if (distributor == null || deliveryBoy == null) {
            return BackOffice.reply(false, "No such delivery boy", new JsonArray());
        }
        List<JsonObject> delivered = rows("deliveries", BackOffice.text(distributor, "code"), BackOffice.text(deliveryBoy, "code"), null);
        if (delivered.isEmpty()) {
            return BackOffice.reply(false, "No commission earned yet by " + BackOffice.text(deliveryBoy, "name"), new JsonArray());
        }
        BigDecimal rate = new BigDecimal(BackOffice.text(distributor, "commission"));
        int today = count(delivered, row -> LocalDate.now().toString().equals(BackOffice.text(row, "date")));
        BigDecimal floating = rate.multiply(BigDecimal.valueOf(today));
        BigDecimal actual = rate.multiply(BigDecimal.valueOf(delivered.size() - today));
        JsonObject amounts = new JsonObject();
        amounts.addProperty("FloatingAmount", floating.toPlainString());
        amounts.addProperty("ActualBal", actual.toPlainString());
        amounts.addProperty("TotalAmount", floating.add(actual).toPlainString());
        JsonArray data = new JsonArray();
        data.add(amounts);
        return BackOffice.reply(true, "Commission details", data);
    }

    /** Cash memos of the distributor's consumers not yet delivered; with a delivery boy code, his own. */
    static String pendingCashMemos(Map<String, String> params, String body) {
        JsonArray data = new JsonArray();
        for (JsonObject consumer : pending(params.getOrDefault("distributorcode", ""), params.getOrDefault("delboycode", ""))) {
            JsonObject memo = new JsonObject();
            memo.addProperty("Distributor Code", BackOffice.text(consumer, "distributor"));
            memo.addProperty("Consumer No_", BackOffice.text(consumer, "number"));
            memo.addProperty("Consumer Name", BackOffice.text(consumer, "name"));
            memo.addProperty("Order No", BackOffice.text(consumer, "order"));
            memo.addProperty("Order Date", BackOffice.text(consumer, "orderDate"));
            memo.addProperty("Cash Memo No", BackOffice.text(consumer, "cashMemo"));
            memo.addProperty("Cash Memo Date", BackOffice.text(consumer, "cashMemoDate"));
            memo.addProperty("Refill Quantity", BackOffice.text(consumer, "quantity"));
            memo.addProperty("Refill Price", BackOffice.text(consumer, "price"));
            memo.addProperty("Mobile No_", BackOffice.text(consumer, "mobile"));
            memo.addProperty("Email Address", BackOffice.text(consumer, "email"));
            memo.addProperty("DAC Code", BackOffice.text(consumer, "dac"));
            memo.addProperty("Smartcard No", BackOffice.text(consumer, "card"));
            data.add(memo);
        }
        return data.size() > 0 ? BackOffice.reply(true, data.size() + " pending cash memos", data)
                : BackOffice.reply(false, "No pending cash memo", data);
    }

    /** A consumer is single bottle unless the seed says "connection": "D". */
    private static boolean doubleBottle(JsonObject consumer) {
        return "D".equals(BackOffice.text(consumer, "connection"));
    }

    private static List<JsonObject> pending(String distributor, String deliveryBoy) {
        List<JsonObject> pending = rows("consumers", distributor, deliveryBoy, null);
        pending.removeIf(consumer -> BackOffice.text(consumer, "cashMemo").isEmpty() || "D".equals(BackOffice.text(consumer, "status")));
        return pending;
    }

    /** Rows of a table for the distributor, the delivery boy (all if empty) and the date (all if null). */
    private static List<JsonObject> rows(String table, String distributor, String deliveryBoy, String date) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : BackOffice.table(table)) {
            JsonObject row = element.getAsJsonObject();
            if (BackOffice.text(row, "distributor").equalsIgnoreCase(distributor)
                    && (deliveryBoy.isEmpty() || BackOffice.text(row, "deliveryBoy").equalsIgnoreCase(deliveryBoy))
                    && (date == null || BackOffice.text(row, "date").equals(date))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static int count(List<JsonObject> rows, Predicate<JsonObject> which) {
        int count = 0;
        for (JsonObject row : rows) {
            count += which.test(row) ? 1 : 0;
        }
        return count;
    }

    private static String sum(List<JsonObject> rows, String paymode) {
        BigDecimal total = null;
        for (JsonObject row : rows) {
            if (paymode.equalsIgnoreCase(BackOffice.text(row, "paymode"))) {
                total = (total == null ? BigDecimal.ZERO : total).add(new BigDecimal(BackOffice.text(row, "amount")));
            }
        }
        return total == null ? null : total.setScale(2).toPlainString();
    }
}
