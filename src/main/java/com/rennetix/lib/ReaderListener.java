/*
 * Declares no methods; implementing it adds no behaviour or obligation.
 */
package com.rennetix.lib;

public interface ReaderListener {
}
