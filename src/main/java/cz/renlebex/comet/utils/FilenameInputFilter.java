/*
 * Filters each edit's inserted text character by character; the text already in dest is never
 * looked at.
 */
package cz.renlebex.comet.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops the characters a file name can't hold: / \ : * ? " < > |
 */
public class FilenameInputFilter implements InputFilter {

	private static final String FORBIDDEN = "/\\:*?\"<>|";

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Pasting "vi/si:t" yields "visit".
		StringBuilder kept = new StringBuilder();
		for (int i = start; i < end; ++i)
			if (FORBIDDEN.indexOf(source.charAt(i)) < 0)
				kept.append(source.charAt(i));

		// null keeps the source as it is
		return kept.length() == end - start ? null : kept;
	}
}
