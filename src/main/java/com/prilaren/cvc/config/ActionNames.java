/*
 * Holds broadcast action names whose values start as "%s" templates until initActions fills in the
 * package name through reflection, so each action is scoped to the running application. Code that
 * reads these fields before initActions runs gets the raw template. ACTION_RESTART is final and
 * stays a fixed string.
 */
package com.prilaren.cvc.config;

import android.app.Application;

import com.prilaren.utility.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ActionNames {
    /**
     * Being final, this field is skipped by initActions and never gets the package prefix.
     */
    public final static String ACTION_RESTART = "com.prilaren.cvc.RESTART";

    /**
     * Non-final so initActions can overwrite it; for package a.b the value becomes
     * "a.b.CHANGE_STATE".
     */
    public static String ACTION_CHANGE_STATE = "%s.CHANGE_STATE";
    public static String ACTION_SHOW_ERROR = "%s.SHOW_ERROR";
    public static String ACTION_SET_PROGRESS_MAX = "%s.SET_PROGRESS_MAX";
    public static String ACTION_SET_PROGRESS_POS = "%s.SET_PROGRESS_POS";
    public static String ACTION_PROGRESS_START = "%s.PROGRESS_START";
    public static String ACTION_PROGRESS_STOP = "%s.PROGRESS_STOP";
    public static String ACTION_PROGRESS_INCREMENT_BY = "%s.PROGRESS_INCREMENT_BY";
    public static String ACTION_OPEN_HELP = "%s.OPEN_HELP";
    public static String ACTION_MAKE_CALL = "%s.MAKE_CALL";
    public static String ACTION_MUSIC_CONTROL = "%s.MUSIC_CONTROL";
    public static String ACTION_START_CVC = "%s.START_CVC";
    public static String ACTION_STOP_CVC = "%s.STOP_CVC";
    public static String ACTION_SELECT_PHONE = "%s.SELECT_PHONE";
    public static String ACTION_SELECT_DIGIT = "%s.SELECT_DIGIT";
    public static String ACTION_SELECT_NBEST = "%s.SELECT_NBEST";
    public static String ACTION_FIND_CONTACT = "%s.FIND_CONTACT";
    public static String ACTION_ACTIVITY_RESUME = "%s.ACTIVITY_RESUME";
    public static String ACTION_ACTIVITY_PAUSE = "%s.ACTIVITY_PAUSE";
    public static String ACTION_ACTIVITY_DESTROY = "%s.ACTIVITY_DESTROY";
    public static String ACTION_KILL_SERV = "%s.KILL_SERV";
    public static String ACTION_READ_SMS = "%s.READ_SMS";
    public static String ACTION_ADD_ALLCOMMANDS = "%s.ADD_ALLCOMMANDS";
    public static String ACTION_REINIT_DB = "%s.REINIT_DB";
    public static String ACTION_CHANGE_LANGUAGE = "%s.CHANGE_LANGUAGE";
    public static String ACTION_DATABASE_UPDATED = "%s.DATABASE_UPDATED";

    // Replaces the "%s" prefix of every non-final ACTION_ field with the application's package name.
    public static final void initActions(Application app) {
        // Without an application there is no package name, so the templates are left as they are.
        if (app == null) {
            return;
        }
        try {
            Field[] fields = ActionNames.class.getDeclaredFields();
            for (Field field : fields) {
                int mod = field.getModifiers();
                // Only static, non-final String fields whose names start with ACTION_ are
                // rewritten.
                if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || !field.getName().startsWith("ACTION_")
                        || !field.getType().equals(String.class)) {
                    continue;
                }
                String str = (String) field.get(null);
                // A value that no longer starts with "%s" is already formatted, so a second call
                // changes nothing.
                if (str == null || !str.startsWith("%s")) {
                    continue;
                }
                field.set(null, String.format(str, app.getPackageName()));
            }
        } catch (Exception e) {
            Logger.error("Failed to set action", e);
        }
    }
}
