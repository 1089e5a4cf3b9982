/*
 * Part of the back-office stand-in (see BackOffice): refill booking (VerifyConsumer, SingleBk).
 */
package backoffice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

final class Booking {

    private Booking() {
    }

    static void register() {
        BackOffice.route("Booking/VerifyConsumer", Booking::verifyConsumer);
        BackOffice.route("Booking/SingleBk", Booking::singleBooking);
    }

    /** The dealer's consumer whose card or consumer number is the code, or null. */
    static JsonObject consumer(String dealer, String code) {
        JsonObject byCard = BackOffice.consumer(dealer, code, true);
        return byCard != null ? byCard : BackOffice.consumer(dealer, code, false);
    }

    /** The consumer's number, name, refill quantity and last actual delivery date. */
    static String verifyConsumer(Map<String, String> params, String body) {
        JsonObject consumer = consumer(params.getOrDefault("DealerCode", ""), params.getOrDefault("ConsVerifyCode", ""));
        if (consumer == null) {
            return BackOffice.reply(false, "No consumer with this card number", null);
        }
        String number = BackOffice.text(consumer, "number");
        JsonObject row = new JsonObject();
        row.addProperty("Consumer No.", number);
        row.addProperty("Consumer Name", BackOffice.text(consumer, "name"));
        row.addProperty("Refill Quantity", BackOffice.text(consumer, "quantity"));
        row.addProperty("Actual Delivery Date", BackOffice.text(BackOffice.find("lastRefills", "consumer", number), "delivered"));
        JsonArray data = new JsonArray();
        data.add(row);
        return BackOffice.reply(true, "Consumer verified", data);
    }

    /** Books one refill per consumer for a delivery boy of the dealer; a second booking is refused. */
    static String singleBooking(Map<String, String> params, String body) {
        JsonObject request = new JsonParser().parse(body).getAsJsonObject();
        String dealer = BackOffice.text(request, "DealerCode");
        JsonObject consumer = consumer(dealer, BackOffice.text(request, "ConsVerifyCode"));
        if (consumer == null) {
            return BackOffice.reply(false, "No consumer with this card number", null);
        }
        if (BackOffice.deliveryBoy(BackOffice.text(request, "pDelBoyCode"), dealer) == null) {
            return BackOffice.reply(false, "Invalid delivery boy", null);
        }
        String number = BackOffice.text(consumer, "number");
        JsonObject booked = BackOffice.find("bookings", "consumer", number);
        if (booked != null) {
            return BackOffice.reply(false, "Refill already booked for consumer " + number + " (booking no. "
                    + BackOffice.text(booked, "bookingNo") + ")", null);
        }
        JsonObject booking = new JsonObject();
        booking.addProperty("bookingNo", "BK" + (1001 + BackOffice.table("bookings").size()));
        booking.addProperty("consumer", number);
        booking.addProperty("deliveryBoy", BackOffice.text(request, "pDelBoyCode"));
        booking.addProperty("imei", BackOffice.text(request, "pIMEINo"));
        booking.addProperty("lat", BackOffice.text(request, "plat"));
        booking.addProperty("lon", BackOffice.text(request, "plon"));
        booking.addProperty("type", BackOffice.text(request, "pBookingType"));
        BackOffice.table("bookings").add(booking);
        return BackOffice.reply(true, "Refill booked for consumer " + number + ", booking no. "
                + BackOffice.text(booking, "bookingNo"), null);
    }
}
