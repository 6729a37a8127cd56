package com.prilaren.voicecommander;

/**
 * Pairs a command name with its integer ID, both set by the constructor.
 */
final class CommandEntry
{
    protected String szCmdName = null;
    protected int lCmdID = 0;

    /**
     * Creates a command entry.
     *
     * @param szCmdName the command name
     * @param lCmdID    the integer command ID
     */
    public CommandEntry(String szCmdName, int lCmdID)
    {
        this.szCmdName = szCmdName;
        this.lCmdID = lCmdID;
    }
}
