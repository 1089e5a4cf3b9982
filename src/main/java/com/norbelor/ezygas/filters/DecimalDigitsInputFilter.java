/*
 * Filters edits by matching the field's existing text against a decimal pattern built from two
 * digit limits.
 */
package com.norbelor.ezygas.filters;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalDigitsInputFilter implements InputFilter {

	Pattern mPattern;

	public DecimalDigitsInputFilter(int digitsBeforeZero,
			int digitsAfterZero) {
		// Each repeat bound is one less than its argument: 5 and 3 give [0-9]{0,4}+ then an
		// optional point with [0-9]{0,2}, and the || branches also accept empty text or a lone
		// point.
		mPattern = Pattern.compile("[0-9]{0," + (digitsBeforeZero - 1)
				+ "}+((\\.[0-9]{0," + (digitsAfterZero - 1) + "})?)||(\\.)?");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		Matcher matcher = mPattern.matcher(dest);
		if (!matcher.matches())
			return "";
		return null;
	}

}
