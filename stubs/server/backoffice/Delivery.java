/*
 * Part of the back-office stand-in (see BackOffice): consumer verification, deliveries, payments closed in cash or advance, SMS invoices, non-deliveries and inspections.
 */
package backoffice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;

final class Delivery {

    private Delivery() {
    }

    static void register() {
        BackOffice.route("verify.aspx", Delivery::verify);
        BackOffice.route("resendotp.aspx", Delivery::resendOtp);
        BackOffice.route("process.aspx", Delivery::close);
        BackOffice.route("processex.aspx", Delivery::close);
        BackOffice.route("smsinv.aspx", Delivery::smsInvoice);
        BackOffice.route("undelivery.aspx", Delivery::undelivery);
        BackOffice.route("GetVersionInfo", Delivery::versionInfo);
        BackOffice.route("SetInspectionsummery", Delivery::inspectionSummary);
        BackOffice.route("SetImgByte", Delivery::inspectionImage);
        BackOffice.route("SetInspectionDetails", Delivery::inspectionDetails);
    }

    private static BigDecimal amount(String text) {
        return text == null || text.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(text.trim());
    }

    /**
     * Checks merchant, device, delivery boy, consumer (by number and PIN for consflag M, by card
     * for A), today's delivery and the cash memo; a deliverable consumer gets code 4 (5 when the
     * consumer holds a card) and the fields [2]..[21] the app reads.
     */
    static String verify(Map<String, String> params, String body) {
        String merchant = params.getOrDefault("merchant", "");
        if (BackOffice.find("distributors", "code", merchant) == null) {
            return "SUC#8";
        }
        if (!BackOffice.allowedDevice(params.get("imei"), merchant)) {
            return "SUC#9";
        }
        if (BackOffice.deliveryBoy(params.get("DelBoy"), merchant) == null) {
            return "SUC#3";
        }
        boolean byCard = "A".equals(params.get("consflag"));
        JsonObject consumer = BackOffice.consumer(merchant, byCard ? params.getOrDefault("consno", "").replace(" ", "") : params.get("consno"), byCard);
        if (consumer == null) {
            return byCard ? "SUC#6" : "SUC#0";
        }
        if (!byCard && !BackOffice.text(consumer, "pin").equals(params.get("pinno"))) {
            return "SUC#7";
        }
        if ("D".equals(BackOffice.text(consumer, "status"))) {
            return "SUC#C";
        }
        if (BackOffice.text(consumer, "cashMemo").isEmpty()) {
            return "SUC#G";
        }
        String card = BackOffice.text(consumer, "card");
        BigDecimal advance = amount(BackOffice.text(consumer, "advance"));
        String[] fields = {"SUC", card.isEmpty() ? "4" : "5", BackOffice.text(consumer, "name"),
                BackOffice.text(consumer, "price"), advance.toPlainString(), advance.signum() > 0 ? "A" : "F",
                BackOffice.text(consumer, "cashMemo"), BackOffice.text(consumer, "order"), BackOffice.text(consumer, "number"),
                BackOffice.text(consumer, "mobile"), BackOffice.text(consumer, "email"), BackOffice.text(consumer, "cashMemoDate"),
                card, BackOffice.text(consumer, "discount"), BackOffice.text(consumer, "eligibleDiscount"),
                BackOffice.text(consumer, "closeType"), BackOffice.text(BackOffice.find("distributors", "code", merchant), "name"),
                BackOffice.text(consumer, "vendor"), BackOffice.text(consumer, "quantity"), BackOffice.text(consumer, "ucid"),
                BackOffice.text(consumer, "paymentFlag"), "Y".equals(BackOffice.text(consumer, "pdc")) ? "y" : "n"};
        return String.join("#", fields);
    }

    /** Sends the consumer's PIN again to the registered mobile (recorded in "messages"). */
    static String resendOtp(Map<String, String> params, String body) {
        JsonObject consumer = BackOffice.consumer(params.getOrDefault("merchant", ""), params.get("consno"), false);
        if (consumer == null) {
            return "SUC#0#No such consumer";
        }
        String mobile = BackOffice.text(consumer, "mobile");
        message(mobile, "", "Your LPG delivery PIN is " + BackOffice.text(consumer, "pin"));
        return "SUC#1#PIN sent to#" + mobile;
    }

    private static void message(String mobile, String email, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("mobile", mobile);
        message.addProperty("email", email);
        message.addProperty("text", text);
        BackOffice.table("messages").add(message);
    }

    /**
     * Closes a delivery (process.aspx and processex.aspx): cash (CA) must pay the price, advance
     * (AD) takes the price less the discount from the consumer's advance, other modes must carry
     * the price in wamt and a reference. The delivery is recorded and the consumer is delivered.
     */
    static String close(Map<String, String> params, String body) {
        String merchant = params.getOrDefault("merchant", "");
        if (BackOffice.find("distributors", "code", merchant) == null) {
            return "SUC#E#Invalid merchant";
        }
        if (!BackOffice.allowedDevice(params.get("imei"), merchant)) {
            return "SUC#6";
        }
        if (BackOffice.deliveryBoy(params.get("DelBoy"), merchant) == null) {
            return "SUC#C";
        }
        boolean byCard = "A".equals(params.get("consflag"));
        JsonObject consumer = BackOffice.consumer(merchant, params.get("consno"), byCard);
        if (consumer == null) {
            return "SUC#7";
        }
        if (!byCard && !BackOffice.text(consumer, "pin").equals(params.get("PIN"))) {
            return "SUC#6";
        }
        if ("D".equals(BackOffice.text(consumer, "status"))) {
            return "SUC#1";
        }
        if (BackOffice.text(consumer, "cashMemo").isEmpty()) {
            return "SUC#B";
        }
        String mode = params.getOrDefault("paymode", "");
        BigDecimal price = amount(BackOffice.text(consumer, "price"));
        boolean cash = "CA".equals(mode);
        boolean advance = "AD".equals(mode);
        BigDecimal paid = amount(params.get(cash || advance ? "camt" : "wamt"));
        if (paid.compareTo(price) != 0) {
            return "SUC#E#Amount does not match the cash memo";
        }
        if (advance) {
            paid = price.subtract(amount(params.get("Discount")));
            BigDecimal balance = amount(BackOffice.text(consumer, "advance"));
            if (balance.compareTo(paid) < 0) {
                return "SUC#E#Insufficient advance balance";
            }
            consumer.addProperty("advance", balance.subtract(paid).toPlainString());
        } else if (!cash && params.getOrDefault("tranref", "0").matches("0*")) {
            return "SUC#E#No payment reference";
        }
        consumer.addProperty("status", "D");
        JsonObject delivery = record("deliveries", consumer, merchant, params.get("DelBoy"));
        delivery.addProperty("paymode", mode);
        delivery.addProperty("amount", paid.toPlainString());
        delivery.addProperty("tranref", params.getOrDefault("tranref", "0"));
        delivery.addProperty("byCard", byCard);
        return "SUC#" + (cash ? "3" : advance ? "4" : "5") + "#Delivered";
    }

    /** Sends the consumer's invoice to the given mobile (and e-mail), recorded in "messages". */
    static String smsInvoice(Map<String, String> params, String body) {
        JsonObject consumer = BackOffice.consumer(params.getOrDefault("distcode", ""), params.get("consno"), false);
        if (consumer == null) {
            return "SUC#0#No such consumer";
        }
        String mobile = params.getOrDefault("mobno", "");
        if (!mobile.matches("[6-9][0-9]{9}")) {
            return "SUC#0#Invalid mobile number";
        }
        String email = params.getOrDefault("email", "");
        message(mobile, email, "Invoice " + BackOffice.text(consumer, "cashMemo") + " for Rs " + params.get("amt"));
        return "SUC#1#Invoice sent to " + mobile + (email.isEmpty() ? "" : " and " + email);
    }

    /** Records a non-delivery with its remark code; a delivered or already undelivered order is refused. */
    static String undelivery(Map<String, String> params, String body) {
        String merchant = params.getOrDefault("merchant", "");
        if (BackOffice.find("distributors", "code", merchant) == null) {
            return "SUC#7#Invalid merchant";
        }
        if (BackOffice.deliveryBoy(params.get("DelBoy"), merchant) == null) {
            return "SUC#0";
        }
        JsonObject remark = BackOffice.find("remarks", "code", params.get("remarkcode"));
        if (remark == null) {
            return "SUC#3";
        }
        JsonObject consumer = BackOffice.consumer(merchant, params.get("consno"), false);
        if (consumer == null) {
            return "SUC#7#No such consumer";
        }
        if ("D".equals(BackOffice.text(consumer, "status"))) {
            return "SUC#1#Order already delivered";
        }
        if ("U".equals(BackOffice.text(consumer, "status"))) {
            return "SUC#1#Order already marked undelivered";
        }
        if (BackOffice.text(consumer, "cashMemo").isEmpty()) {
            return "SUC#6";
        }
        consumer.addProperty("status", "U");
        record("undeliveries", consumer, merchant, params.get("DelBoy")).addProperty("remark", BackOffice.text(remark, "text"));
        return "SUC#2";
    }

    /** Records today's delivery or non-delivery of the consumer's cash memo by the delivery boy. */
    private static JsonObject record(String table, JsonObject consumer, String distributor, String deliveryBoy) {
        JsonObject row = new JsonObject();
        row.addProperty("consumer", BackOffice.text(consumer, "number"));
        row.addProperty("distributor", distributor);
        row.addProperty("deliveryBoy", deliveryBoy);
        row.addProperty("cashMemo", BackOffice.text(consumer, "cashMemo"));
        row.addProperty("date", LocalDate.now().toString());
        BackOffice.table(table).add(row);
        return row;
    }

    /** The distributor's PDC setting and question-set version. */
    static String versionInfo(Map<String, String> params, String body) {
        JsonObject distributor = BackOffice.find("distributors", "code", params.get("distributorCode"));
        JsonArray rows = new JsonArray();
        if (distributor != null) {
            JsonObject row = new JsonObject();
            row.addProperty("DistributorCode", BackOffice.text(distributor, "code"));
            row.addProperty("IsPDC", BackOffice.text(distributor, "pdc"));
            row.addProperty("LanguageCode", BackOffice.text(distributor, "language"));
            row.addProperty("RecordsFlag", BackOffice.text(distributor, "records"));
            row.addProperty("Version", BackOffice.text(distributor, "pdcVersion"));
            rows.add(row);
        }
        return BackOffice.reply(distributor != null, distributor != null ? "Version found" : "No such distributor", rows);
    }

    /** The inspection of this consumer's cash memo, made when first asked for; null if they don't match. */
    private static JsonObject inspection(JsonObject request, String distributorField) {
        String distributor = BackOffice.text(request, distributorField);
        JsonObject consumer = BackOffice.consumer(distributor, BackOffice.text(request, "ConsumerNo"), false);
        if (consumer == null || !BackOffice.text(consumer, "cashMemo").equals(BackOffice.text(request, "CashMemoNo"))) {
            return null;
        }
        for (JsonElement row : BackOffice.table("inspections")) {
            JsonObject inspection = row.getAsJsonObject();
            if (BackOffice.text(inspection, "distributor").equalsIgnoreCase(distributor)
                    && BackOffice.text(inspection, "consumer").equals(BackOffice.text(consumer, "number"))
                    && BackOffice.text(inspection, "cashMemo").equals(BackOffice.text(consumer, "cashMemo"))) {
                return inspection;
            }
        }
        JsonObject inspection = new JsonObject();
        inspection.addProperty("distributor", distributor);
        inspection.addProperty("consumer", BackOffice.text(consumer, "number"));
        inspection.addProperty("cashMemo", BackOffice.text(consumer, "cashMemo"));
        BackOffice.table("inspections").add(inspection);
        return inspection;
    }

    static String inspectionSummary(Map<String, String> params, String body) {
        JsonObject request = new Gson().fromJson(body, JsonObject.class);
        JsonObject inspection = inspection(request, "DistributorCode");
        if (inspection == null) {
            return BackOffice.reply(false, "No such consumer or cash memo", null);
        }
        for (String field : new String[] {"DboyCode", "DboyImeiNo", "Img1", "Latitude", "Longitude"}) {
            inspection.addProperty(field, BackOffice.text(request, field));
        }
        return BackOffice.reply(true, "Inspection summary saved", null);
    }

    /** Stores a JPEG photo under its name. */
    static String inspectionImage(Map<String, String> params, String body) {
        JsonObject request = new Gson().fromJson(body, JsonObject.class);
        byte[] data = Base64.getMimeDecoder().decode(BackOffice.text(request, "Data"));
        String name = BackOffice.text(request, "ImageName");
        if (name.isEmpty() || data.length < 2 || (data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8) {
            return BackOffice.reply(false, "Invalid image", null);
        }
        JsonObject image = new JsonObject();
        image.addProperty("name", name);
        image.addProperty("size", data.length);
        BackOffice.table("images").add(image);
        return BackOffice.reply(true, "Image saved", null);
    }

    /** Stores the answers ("QrefNo*Y,QrefNo*N,...") of known questions. */
    static String inspectionDetails(Map<String, String> params, String body) {
        JsonObject request = new Gson().fromJson(body, JsonObject.class);
        JsonObject inspection = inspection(request, "distributorCode");
        if (inspection == null) {
            return BackOffice.reply(false, "No such consumer or cash memo", null);
        }
        String answers = BackOffice.text(request, "QrefNo_Qans");
        for (String answer : answers.split(",")) {
            String[] pair = answer.split("\\*");
            if (pair.length != 2 || BackOffice.find("questions", "QrefNo", pair[0]) == null || !pair[1].matches("[YN]")) {
                return BackOffice.reply(false, "Invalid answers", null);
            }
        }
        inspection.addProperty("answers", answers);
        inspection.addProperty("LastUpdateBy", BackOffice.text(request, "LastUpdateBy"));
        return BackOffice.reply(true, "Inspection details saved", null);
    }
}
