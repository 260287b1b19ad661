/*
 * Parses a version string once into a list of numeric and text items, with trailing neutral items
 * removed, then compares two versions item by item, treating the shorter list as padded with
 * missing items.
 */
package net.ixrelia.saymon.agent.config;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A version that compares like Maven versions: items split at '.', '-' and digit/letter changes;
 * numbers compare as numbers, trailing zeros do not count ("1.0" equals "1"), a qualifier ranks
 * alpha &lt; beta &lt; milestone &lt; rc &lt; snapshot &lt; release &lt; sp &lt; any other text,
 * and a number ranks above a qualifier. A null or empty version is the lowest release, "0".
 */
public class ComparableVersion implements Comparable<ComparableVersion> {

    /**
     * The list position is the rank: "" stands for a release at rank 5, and any text not listed
     * gets rank 7, above all others.
     */
    private static final List<String> qualifiers = List.of("alpha", "beta", "milestone", "rc", "snapshot", "", "sp");

    private final String value;
    /**
     * Each item is either a BigInteger, so long numbers never overflow, or lower-case text.
     */
    private final List<Object> items = new ArrayList<>();

    public ComparableVersion(@Nullable String version) {
        this.value = version == null ? "" : version.trim();
        final String text = value.toLowerCase(Locale.ROOT);
        int start = 0;
        // Runs one step past the last character so the last item is cut as well; "1.0-rc1" yields
        // 1, 0, "rc", 1.
        for (int i = 1; i <= text.length(); i++) {
            final boolean end = i == text.length();
            final boolean separator = !end && (text.charAt(i) == '.' || text.charAt(i) == '-');
            if (end || separator || Character.isDigit(text.charAt(i)) != Character.isDigit(text.charAt(i - 1))) {
                final String item = text.substring(start, i);
                // Empty pieces, such as the one between "." and a following digit, and a leading
                // separator, as in ".1", are skipped.
                if (!item.isEmpty() && item.charAt(0) != '.' && item.charAt(0) != '-') {
                    items.add(Character.isDigit(item.charAt(0)) ? new BigInteger(item) : item);
                }
                start = separator ? i + 1 : i;
            }
        }
        // Trailing zeros and release qualifiers do not change the version.
        while (!items.isEmpty() && compareItem(items.get(items.size() - 1), null) == 0) {
            items.remove(items.size() - 1);
        }
    }

    @Override
    public int compareTo(ComparableVersion other) {
        for (int i = 0; i < Math.max(items.size(), other.items.size()); i++) {
            final int result = i < items.size()
                ? compareItem(items.get(i), i < other.items.size() ? other.items.get(i) : null)
                : -compareItem(other.items.get(i), null);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * A missing item counts as 0 against a number and as a release against a qualifier.
     */
    private static int compareItem(Object item, @Nullable Object other) {
        if (item instanceof BigInteger number) {
            // A number beats any qualifier, and against a missing item only its sign counts, so a
            // 0 ties.
            return other instanceof BigInteger otherNumber ? number.compareTo(otherNumber)
                : other == null ? number.signum() : 1;
        }
        if (other instanceof BigInteger) {
            return -1;
        }
        final String qualifier = (String) item;
        final String otherQualifier = other == null ? "" : (String) other;
        final int rank = rank(qualifier);
        final int otherRank = rank(otherQualifier);
        // Known qualifiers compare by rank only, while two unlisted ones compare as text, so "foo"
        // ranks below "zip". For "1-alpha" against "1", "alpha" (rank 0) meets a missing item
        // taken as a release (rank 5), which gives -1.
        return rank != otherRank || rank < qualifiers.size() ? Integer.compare(rank, otherRank) : qualifier.compareTo(otherQualifier);
    }

    private static int rank(String qualifier) {
        final String alias = switch (qualifier) {
            case "a" -> "alpha";
            case "b" -> "beta";
            case "m" -> "milestone";
            case "cr" -> "rc";
            case "ga", "final", "release" -> "";
            default -> qualifier;
        };
        final int rank = qualifiers.indexOf(alias);
        return rank >= 0 ? rank : qualifiers.size();
    }

    @Override
    public String toString() {
        return value;
    }
}
