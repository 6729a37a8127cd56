/*
 * On the first call, builds a table from state values 0 to 58 to the names of int fields called
 * VC_STATE_, then answers every lookup from that cached table.
 */
package com.prilaren.cvc.config;

import java.lang.reflect.Field;

public class VcStateNames {
    private static String[] stateNames = null;

    // Maps a state value to the name of the VC_STATE_ field holding it; out-of-range values map to slot 58.
    public static final String getStateName(int state){
        String str = null;
        // Fields with values outside 0 to 58, or that can't be read, are skipped; slots with no
        // matching field stay null.
        if (stateNames == null) {
            Field[] fields = VcStateNames.class.getDeclaredFields();
            stateNames = new String[59];
            // Walking backwards lets the field earlier in the reflected array win when two share a
            // value.
            for (int i = fields.length - 1; i >= 0; i--) {
                if (fields[i].getName().startsWith("VC_STATE_")
                        && fields[i].getType().getName().equals("int")) {
                    int val = -1;
                    try {
                        val = fields[i].getInt(null);
                    } catch (IllegalAccessException e) {
                    } catch (IllegalArgumentException e) {
                    }
                    if (val >= 0 && val <= 58) {
                        stateNames[val] = fields[i].getName();
                    }
                }
            }
        }
        if (state < 0 || state > 58) {
            str = stateNames[58];
        } else {
            str = stateNames[state];
        }
        return str;
    }
}
