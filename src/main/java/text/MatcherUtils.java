/*
 * Finds the next regex match from an index and turns a group's bounds into an IntRange; each
 * public method delegates to a private helper.
 */
package text;

import java.util.regex.Matcher;

public final class MatcherUtils {
    public static final MatchResult findNext(Matcher matcher, int from, CharSequence input) {
        return nextMatch(matcher, from, input);
    }

    public static final kotlin.ranges.IntRange range(java.util.regex.MatchResult matchResult, int groupIndex) {
        return groupRange(matchResult, groupIndex);
    }

    /**
     * Returns null when nothing matches at or after from. Otherwise it wraps the matcher and input
     * in MatcherMatchResult.
     */
    private static final MatchResult nextMatch(Matcher matcher, int from, CharSequence input) {
        // find(from) resets the matcher before searching, and throws IndexOutOfBoundsException
        // when from is negative or past the end of the input.
        return !matcher.find(from) ? null : new MatcherMatchResult(matcher, input);
    }

    /**
     * until leaves out end: start 2 and end 5 give 2..4, and -1 until -1 is empty.
     */
    private static final kotlin.ranges.IntRange groupRange(java.util.regex.MatchResult matchResult, int groupIndex) {
        // start and end are -1 when the group took no part in the match.
        return kotlin.ranges.RangesKt.until(matchResult.start(groupIndex), matchResult.end(groupIndex));
    }
}
