/*
 * Part of the back-office stand-in (see BackOffice): refill booking (VerifyConsumer, SingleBk).
 */
package backoffice;

final class Booking {

    private Booking() {
    }

    static void register() {
    }
}
