/*
 * Single-method predicate: accept decides whether a given string passes.
 */
package com.prilaren.VocabSetting;

public abstract interface StringFilter
{
  public abstract boolean accept(String value);
}
