/*
 * Remembers the last seen rule-structure and visual fingerprints, and classifies each check as no
 * change, repaint only, or requery. capture sets the baseline; consume compares against it,
 * advances it and so reports each change once.
 */
package dk.alrino.cachedb;

import android.content.Context;

final class MarkingStateTracker {
    enum Change { NONE, REPAINT, REQUERY }
    private int structure, visual; private boolean initialized;
    void capture(Context context) {
        structure = MarkingPreferences.structureFingerprint(context);
        visual = MarkingPreferences.visualFingerprint(context);
        initialized = true;
    }
    Change consume(Context context) {
        int nextStructure = MarkingPreferences.structureFingerprint(context);
        int nextVisual = MarkingPreferences.visualFingerprint(context);
        // Without a prior capture, the first call only records the baseline.
        if (!initialized) { structure = nextStructure; visual = nextVisual; initialized = true; return Change.NONE; }
        // A structure change takes precedence and also absorbs any visual change, since only
        // REQUERY is returned.
        if (nextStructure != structure) { structure = nextStructure; visual = nextVisual; return Change.REQUERY; }
        if (nextVisual != visual) { visual = nextVisual; return Change.REPAINT; }
        return Change.NONE;
    }
}
