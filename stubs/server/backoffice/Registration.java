/*
 * Part of the back-office stand-in (see BackOffice): device registration and the inspection
 * questions.
 */
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class Registration {

    private Registration() {
    }

    static void register() {
        BackOffice.route("registerdevice.aspx", Registration::registerDevice);
        BackOffice.route("GetInspectionQuetions", Registration::questions);
    }

    /**
     * flag N registers the IMEI with a known distributor (active at once); flag V answers the
     * stored device's status. "A" and "2" replies carry the distributor's PDC settings.
     */
    static String registerDevice(Map<String, String> params, String body) {
        String imei = params.getOrDefault("imei", "");
        JsonObject distributor = BackOffice.find("distributors", "code", params.get("merchant"));
        if (distributor == null) {
            return "ERR#M#Invalid merchant";
        }
        JsonObject device = BackOffice.device(imei, BackOffice.text(distributor, "code"));
        if ("N".equals(params.get("flag"))) {
            if (device != null) {
                return withPdc("SUC#2#Already registered", distributor);
            }
            device = new JsonObject();
            device.addProperty("imei", imei);
            device.addProperty("distributor", BackOffice.text(distributor, "code"));
            device.addProperty("status", "A");
            BackOffice.table("devices").add(device);
            return "SUC#1#Successfully registered";
        }
        if (device == null) {
            return "SUC#N#Device does not exist";
        }
        String status = BackOffice.text(device, "status");
        return "A".equals(status) ? withPdc("SUC#A#Device is allowed", distributor) : "SUC#" + status + "#Device is not allowed";
    }

    private static String withPdc(String reply, JsonObject distributor) {
        return reply + "#" + BackOffice.text(distributor, "name") + "#" + BackOffice.text(distributor, "pdc")
                + "#" + BackOffice.text(distributor, "weight") + "#" + BackOffice.text(distributor, "expiry")
                + "#" + BackOffice.text(distributor, "min") + "#" + BackOffice.text(distributor, "max")
                + "#" + BackOffice.text(distributor, "pdcVersion");
    }

    /** The active questions of the asked inspection type and language, in the app's JSON shape. */
    static String questions(Map<String, String> params, String body) {
        JsonArray rows = new JsonArray();
        for (JsonElement row : BackOffice.table("questions")) {
            JsonObject question = row.getAsJsonObject();
            if (BackOffice.text(question, "InspType").equalsIgnoreCase(params.getOrDefault("insptype", ""))
                    && BackOffice.text(question, "LanguageCode").equalsIgnoreCase(params.getOrDefault("LangaugeCode", ""))
                    && BackOffice.text(question, "Isactive").equalsIgnoreCase(params.getOrDefault("isactive", ""))) {
                rows.add(question);
            }
        }
        return BackOffice.reply(rows.size() > 0, rows.size() > 0 ? "Questions found" : "No questions found", rows);
    }
}
