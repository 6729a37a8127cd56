/*
 * Two configuration sources sit behind one object. getValue reads from a shared static
 * configuration that is fetched once for the context. getStoredValue, getInt, putValue and putInt
 * all read or write a dynamic configuration owned by this instance.
 */
package com.prilaren.VocabSetting;

import android.content.Context;

public final class ConfigStore {

    // cvcConfig system file
    private com.prilaren.cvc.config2.StaticConfig cvcConfig;

    private com.prilaren.cvc.config2.DynamicConfig dbConfig;

    public ConfigStore(Context context) {
        this.cvcConfig = com.prilaren.cvc.config2.StaticConfig.getInstance(context);
        this.dbConfig = new com.prilaren.cvc.config2.DynamicConfig(context);
    }

    public final String getValue(String category, String key, String defValue) {

        return this.cvcConfig.getString(category, key, defValue);
    }

    public final String getStoredValue(String category, String key, String defValue) {

        return this.dbConfig.getString(category, key, defValue);
    }

    public final int getInt(String category, String key) {

        return this.dbConfig.getInt(category, key);
    }

    public final void putValue(String category, String key, String value) {

        this.dbConfig.setString(category, key, value);

    }

    public final void putInt(String category, String key, int value) {

        // Integers are written as their decimal text through setString, so 42 is stored as "42".
        this.dbConfig.setString(category, key, String.valueOf(value));
    }

}
