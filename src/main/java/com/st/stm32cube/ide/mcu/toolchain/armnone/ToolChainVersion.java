package com.st.stm32cube.ide.mcu.toolchain.armnone;

import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A toolchain version, such as 13.3.rel1, ordered the way a person reads it: numbers by value, words
 * alphabetically, so that 9.2 comes before 13.3. The empty version comes first.
 */
public final class ToolChainVersion implements Comparable<ToolChainVersion> {

	public static final ToolChainVersion EMPTY = new ToolChainVersion(Collections.emptyList());

	/** The numbers and words of the version, separated at dots, dashes, blanks and digit changes */
	private final List<String> fParts;

	private ToolChainVersion(List<String> parts) {
		fParts = parts;
	}

	public static ToolChainVersion create(IToolChainInfo info) {
		return create(info.getVersion());
	}

	public static ToolChainVersion create(String version) {
		if (version == null || version.isBlank()) {
			return EMPTY;
		}
		// "13.3.rel1" splits into 13, 3, rel, 1, and "10-2020-q4" splits into 10, 2020, q, 4.
		return new ToolChainVersion(Arrays.stream(version.split("[.\\-_\\s]+|(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)")) //$NON-NLS-1$
				.filter(part -> !part.isEmpty()).collect(Collectors.toList()));
	}

	@Override
	public int compareTo(ToolChainVersion other) {
		for (int i = 0; i < fParts.size() && i < other.fParts.size(); i++) {
			String mine = fParts.get(i);
			String theirs = other.fParts.get(i);
			// Each part is non-empty and either all digits or all non-digits, so its first
			// character tells its kind.
			boolean mineNumber = Character.isDigit(mine.charAt(0));
			boolean theirsNumber = Character.isDigit(theirs.charAt(0));
			int cmp;
			if (mineNumber && theirsNumber) {
				// BigInteger takes digit runs of any length and ignores leading zeros, so 07
				// equals 7.
				cmp = new BigInteger(mine).compareTo(new BigInteger(theirs));
			} else if (mineNumber != theirsNumber) {
				// A number sorts before a word in the same place, so 13.3 comes before 13.rc.
				cmp = mineNumber ? -1 : 1;
			} else {
				cmp = mine.compareToIgnoreCase(theirs);
			}
			if (cmp != 0) {
				return cmp;
			}
		}
		// When one version is a prefix of the other, the shorter comes first: 13.3 comes before
		// 13.3.rel1, and EMPTY comes before any version.
		return Integer.compare(fParts.size(), other.fParts.size());
	}
}
