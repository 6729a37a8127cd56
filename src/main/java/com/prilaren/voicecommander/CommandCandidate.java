package com.prilaren.voicecommander;

/**
 * Holds up to three command candidates of a recognition attempt, along with
 * their scores.
 *
 * @see RecognizerManager
 */
final class CommandCandidate
{
    /** The owning recognizer manager. */
    final RecognizerManager owner;

    /** First-best phrase string; {@code null} until set. */
    String phrase1;

    /** Second-best phrase string; {@code null} until set. */
    String phrase2;

    /** Third-best phrase string; {@code null} until set. */
    String phrase3;

    /** Score for the first-best phrase. */
    int score1;

    /** Score for the second-best phrase. */
    int score2;

    /** Score for the third-best phrase. */
    int score3;

    /**
     * Creates a new {@code CommandCandidate} bound to the given
     * RecognizerManager, initialising all phrase strings to {@code null} and
     * all scores to the maximum integer value.
     *
     * @param owner the owning {@link RecognizerManager} instance
     */
    CommandCandidate(RecognizerManager owner)
    {
        this.owner = owner;
    
        this.phrase1 = null;
        this.phrase2 = null;
        this.phrase3 = null;
        // MAX_VALUE marks an unset score. getScore() returns the same value for an out-of-range
        // index, so callers cannot tell the two cases apart.
        this.score1 = Integer.MAX_VALUE;
        this.score2 = Integer.MAX_VALUE;
        this.score3 = Integer.MAX_VALUE;
    }

    /**
     * Stores the score of the candidate at the given 1-based rank; other
     * ranks are ignored.
     */
    static void setScore(CommandCandidate candidate, int score, int index)
    {
        // Only ranks 1 to 3 are stored; any other index is ignored without error.
        if(index == 1)
            candidate.score1 = score;
        else if(index == 2)
            candidate.score2 = score;
        else if(index == 3)
            candidate.score3 = score;
    }

    /**
     * Stores the phrase of the candidate at the given 1-based rank; other
     * ranks are ignored.
     */
    static void setPhrase(CommandCandidate candidate, String phrase, int index)
    {
        // Same rank rule as setScore(), so a phrase and its score stay in matching slots.
        if(index == 1)
            candidate.phrase1 = phrase;
        else if(index == 2)
            candidate.phrase2 = phrase;
        else if(index == 3)
            candidate.phrase3 = phrase;
    }

    /**
     * Returns the second-best recognition phrase string.
     *
     * @return the second-best phrase, or {@code null} if not set
     */
    public final String getPhrase2()
    {
        return this.phrase2;
    }

    /**
     * Returns the score for the candidate at the specified rank.
     *
     * @param index the 1-based rank of the candidate (1 = first-best)
     * @return the score for the corresponding result slot,
     *         or {@code Integer.MAX_VALUE} if the index is out of range
     */
    public final int getScore(int index)
    {
        int ret;
        // Ranks outside 1 to 3 report MAX_VALUE, the same as an unset slot.
        if(index == 1)
        	ret = this.score1;
        else if(index == 2)
            ret = this.score2;
        else if(index == 3)
            ret = this.score3;
        else
            ret = Integer.MAX_VALUE;
        return ret;
    }

}
