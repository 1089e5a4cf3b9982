/*
 * Host-side callbacks: one for command text, one for the final ResultData outcome.
 */
package com.rennetix.lib;

public interface TransactionResult {

	void onCommand(String command);

	void onResult(ResultData resultData);
}
