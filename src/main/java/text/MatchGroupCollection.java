package text;

import java.util.Collection;

/**
 * Joins Collection of MatchGroup with KMappedMarker and declares no members of its own.
 */
public interface MatchGroupCollection extends Collection<kotlin.text.MatchGroup>, kotlin.jvm.internal.markers.KMappedMarker {}
