/*
 * Chooses where to break a stretch of text by scoring the last occurrence of each listed character
 * in the range as its rule priority minus its distance from the range end. findBreak returns the
 * best break index in the buffer, or -1, and can copy the winning rule into a caller-supplied
 * BreakRule.
 */
package com.prilaren.cvc.ui;

public final class BreakRule {
    /**
     * Each entry is character, flag and priority. With the flag true the break index is the
     * character's own position, so it starts the next piece; with false it is one past, so it ends
     * the current piece. Brackets at 70 outweigh more distance than spaces at 10.
     */
    private static final BreakRule[] RULES = {
        new BreakRule('-', false, 10),
        new BreakRule('_', false, 10),
        new BreakRule('\\', false, 10),
        new BreakRule('/', false, 10),
        new BreakRule('<', true, 70),
        new BreakRule('>', false, 70),
        new BreakRule('\t', false, 70),
        new BreakRule(' ', false, 10),
        new BreakRule(',', false, 30),
        new BreakRule('.', false, 40),
        new BreakRule('!', false, 40),
        new BreakRule('?', false, 10),
        new BreakRule('@', false, 10),
        new BreakRule('#', false, 10),
        new BreakRule('$', false, 10),
        new BreakRule('%', false, 10),
        new BreakRule('^', false, 10),
        new BreakRule('&', false, 10),
        new BreakRule('*', false, 10),
        new BreakRule('(', true, 70),
        new BreakRule(')', false, 70),
        new BreakRule('=', true, 10),
        new BreakRule('+', true, 10),
        new BreakRule('|', false, 10),
        new BreakRule('{', true, 70),
        new BreakRule('}', false, 70),
        new BreakRule('[', true, 70),
        new BreakRule(']', false, 70),
        new BreakRule(':', false, 30),
        new BreakRule(';', false, 30),
        new BreakRule('"', true, 5),
        new BreakRule('\'', true, 5),
        new BreakRule('~', true, 10),
        new BreakRule('`', false, 10)
    };
    
    protected char    character = 0;
    protected boolean breakAfter = false;
    protected int     priority   = 0;
    
    protected BreakRule() {
        ;
    }
    
    private BreakRule(char c, boolean breakAfter, int priority) {
        character    = c;
        this.breakAfter = breakAfter;
        this.priority   = priority;
    }
    
    public static int findBreak(StringBuffer strBuf, int start, int end, BreakRule heritage) {
        String str = null;
        int brkIdx = -1;
        int maxCost = Integer.MIN_VALUE;
        int heritageIdx = 0;
        // Needs a non-null buffer, 0 <= start < end and end below the buffer length; otherwise -1
        // is returned and heritage untouched.
        if (strBuf != null && start >= 0 && end > start && end < strBuf.length()) {
            str = strBuf.length() == end - start ? strBuf.toString() : strBuf.substring(start, end);
            // Scanning runs from last rule to first and only a strictly higher cost replaces the
            // pick, so on a tie the rule later in the table wins.
            for (int i = RULES.length - 1; i >= 0; i--) {
                int idx = str.lastIndexOf(RULES[i].character);
                if (idx >= 0) {
                    // Example: start 0, end 20, a space at 15 scores 10 - 5 = 5 and a comma at 12
                    // scores 30 - 8 = 22, so the comma wins. The stored maxCost is measured from
                    // the break index, one more than this cost for flag-false rules.
                    int cost = RULES[i].priority - (end - (start + idx));
                    if (cost > maxCost) {
                        if (!RULES[i].breakAfter || start + idx < end) {
                            brkIdx = start + idx + (RULES[i].breakAfter ? 0 : 1);
                            maxCost = RULES[i].priority - (end - brkIdx);
                            heritageIdx = i;
                        }
                    }
                }
            }
        }
        // heritage receives the winning rule only when a break was found.
        if (brkIdx >= 0 && heritage != null) {
            heritage.character = RULES[heritageIdx].character;
            heritage.breakAfter = RULES[heritageIdx].breakAfter;
            heritage.priority = RULES[heritageIdx].priority;
        }
        return brkIdx;
    }
}
