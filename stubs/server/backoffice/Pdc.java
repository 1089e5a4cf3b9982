/*
 * Part of the back-office stand-in (see BackOffice): the PDC check (scverify with PDC fields, SetPDCDetails).
 */
package backoffice;

final class Pdc {

    private Pdc() {
    }

    static void register() {
    }
}
