package com.prilaren.voicecommander;

/**
 * Holds one candidate of a recognition attempt: the phrase and the id of each
 * of its three grammar slots (main command, item, location).
 *
 * @see RecognizerManager
 */
final class CommandCandidate
{
    /** The owning recognizer manager. */
    final RecognizerManager owner;

    /** Phrase of slot 1; {@code null} until set. */
    String phrase1;

    /** Phrase of slot 2; {@code null} until set. */
    String phrase2;

    /** Phrase of slot 3; {@code null} until set. */
    String phrase3;

    /** Id of slot 1. */
    int id1;

    /** Id of slot 2. */
    int id2;

    /** Id of slot 3. */
    int id3;

    /**
     * Creates a new {@code CommandCandidate} bound to the given
     * RecognizerManager, initialising all phrase strings to {@code null} and
     * all ids to the maximum integer value.
     *
     * @param owner the owning {@link RecognizerManager} instance
     */
    CommandCandidate(RecognizerManager owner)
    {
        this.owner = owner;
    
        this.phrase1 = null;
        this.phrase2 = null;
        this.phrase3 = null;
        // MAX_VALUE marks an unset id. getId() returns the same value for an out-of-range
        // index, so callers cannot tell the two cases apart.
        this.id1 = Integer.MAX_VALUE;
        this.id2 = Integer.MAX_VALUE;
        this.id3 = Integer.MAX_VALUE;
    }

    /**
     * Stores the id of the candidate's slot at the given 1-based index; other
     * indexes are ignored.
     */
    static void setId(CommandCandidate candidate, int id, int index)
    {
        // Only slots 1 to 3 are stored; any other index is ignored without error.
        if(index == 1)
            candidate.id1 = id;
        else if(index == 2)
            candidate.id2 = id;
        else if(index == 3)
            candidate.id3 = id;
    }

    /**
     * Stores the phrase of the candidate's slot at the given 1-based index;
     * other indexes are ignored.
     */
    static void setPhrase(CommandCandidate candidate, String phrase, int index)
    {
        // Same slot rule as setId(), so a phrase and its id stay in matching slots.
        if(index == 1)
            candidate.phrase1 = phrase;
        else if(index == 2)
            candidate.phrase2 = phrase;
        else if(index == 3)
            candidate.phrase3 = phrase;
    }

    /**
     * Returns the phrase of slot 2.
     *
     * @return the phrase, or {@code null} if not set
     */
    public final String getPhrase2()
    {
        return this.phrase2;
    }

    /**
     * Returns the id of the candidate's slot at the specified index.
     *
     * @param index the 1-based slot index
     * @return the id of the corresponding slot,
     *         or {@code Integer.MAX_VALUE} if the index is out of range
     */
    public final int getId(int index)
    {
        int ret;
        // Indexes outside 1 to 3 report MAX_VALUE, the same as an unset slot.
        if(index == 1)
        	ret = this.id1;
        else if(index == 2)
            ret = this.id2;
        else if(index == 3)
            ret = this.id3;
        else
            ret = Integer.MAX_VALUE;
        return ret;
    }

}
