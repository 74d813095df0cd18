// Stand-in for the host platform.
package kd.bos.lang;

/**
 * The languages of the host; the name of each is its locale key.
 */
public enum Lang {
    zh_CN,
    zh_TW,
    en_US
}
