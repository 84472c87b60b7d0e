package g7;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public final class k_2 {
    public static final h_2 a(Matcher matcher, int from, CharSequence input) {
        return c(matcher, from, input);
    }

    public static final kotlin.ranges.IntRange b(MatchResult matchResult, int groupIndex) {
        return d(matchResult, groupIndex);
    }

    /**
     * Returns null when nothing matches at or after from. Otherwise it wraps the matcher and input
     * in i_2.
     */
    private static final h_2 c(Matcher matcher, int from, CharSequence input) {
        return !matcher.find(from) ? null : new i_2(matcher, input);
    }

    private static final kotlin.ranges.IntRange d(MatchResult matchResult, int groupIndex) {
        // start and end are -1 when the group took no part in the match.
        kotlin.ranges.IntRange range = kotlin.ranges.RangesKt.until(matchResult.start(groupIndex), matchResult.end(groupIndex));
        return range;
    }
}
