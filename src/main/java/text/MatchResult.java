/*
 * One method exposes the text of every group of a match.
 */
package text;

import java.util.List;

/**
 * MatcherMatchResult implements this, and MatcherUtils.nextMatch builds it after a successful find.
 */
public interface MatchResult {
    List<String> getGroupValues();
}
