/*
 * Reads the groups straight from the live Matcher rather than from a copy, so a later find on the
 * same matcher changes what getGroupValues returns.
 */
package text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * A successful find of matcher in input.
 */
final class MatcherMatchResult implements MatchResult {
    private final Matcher matcher;

    MatcherMatchResult(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
    }

    /** The value of each group, from group 0; "" for a group that took no part in the match. */
    @Override
    public List<String> getGroupValues() {
        List<String> values = new ArrayList<>();
        // The loop runs up to and including groupCount because groupCount leaves out group 0;
        // pattern (a)(b)? on "a" gives ["a", "a", ""].
        for (int group = 0; group <= matcher.groupCount(); group++) {
            String value = matcher.group(group);
            values.add(value == null ? "" : value);
        }
        return values;
    }
}
