/*
 * Part of the back-office stand-in (see BackOffice): the digital payments: advance/card payments, UPI and wallet gateways.
 */
package backoffice;

final class Gateways {

    private Gateways() {
    }

    static void register() {
    }
}
