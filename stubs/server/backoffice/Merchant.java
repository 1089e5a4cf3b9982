/*
 * Part of the back-office stand-in (see BackOffice): the merchant SDK's payment gateway.
 */
package backoffice;

final class Merchant {

    private Merchant() {
    }

    static void register() {
    }
}
