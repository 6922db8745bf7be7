package com.selvero.base;

/**
 * Preferences file name; the root URL settings are stored under it.
 */
public interface Config {

    /**
     * app配置文件名
     * 使用:直接通过 getSharedPreferences 来获得值
     */
    static String AppConfigXMLName = "config";

}
