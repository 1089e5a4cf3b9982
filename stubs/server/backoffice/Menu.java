/*
 * Part of the back-office stand-in (see BackOffice): the menu jobs: transaction summary, smart card issue, DBC requests, commission, pending cash memos and version info.
 */
package backoffice;

final class Menu {

    private Menu() {
    }

    static void register() {
    }
}
