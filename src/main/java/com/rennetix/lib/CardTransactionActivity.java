/*
 * An empty class with no members, not an Activity subclass.
 */
package com.rennetix.lib;

public class CardTransactionActivity {
}
