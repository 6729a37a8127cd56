/*
 * Holds one queued message text and its variable for HopperConnection; toString formats both for
 * logging.
 */
package com.prilaren.voicecommander;

final class HopperMessage
{
  private String message;
  private String variable;

  public HopperMessage(String message, String variable)
  {
    this.message = message;
    this.variable = variable;
  }

  public final String getMessage()
  {
    return this.message;
  }

  public final String getVariable()
  {
    return this.variable;
  }

  @Override
  public final String toString()
  {
    return String.format("SocketMessage : Message = %s, Variable = %s", this.message, this.variable);
  }
}
