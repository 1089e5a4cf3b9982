/*
 * Part of the back-office stand-in (see BackOffice): consumer verification, deliveries, payments closed in cash or advance, SMS invoices, non-deliveries and inspections.
 */
package backoffice;

final class Delivery {

    private Delivery() {
    }

    static void register() {
    }
}
