/*
 * Serializable value holder for one status bar area: the constructor sets the key, text, width,
 * text colour and background colour as strings, and with no setters a changed area needs a new
 * instance.
 */
package kd.tmc.fpm.business.spread.command.vo;

import java.io.Serializable;

public class StatusBarAreaVO implements Serializable {
    private String k;
    private String text;
    // 占位长度
    private String w;
    // 文本颜色
    private String fc;
    // 背景色
    private String gr;

    public StatusBarAreaVO(String k, String text, String w, String fc, String gr) {
        this.k = k;
        this.text = text;
        this.w = w;
        this.fc = fc;
        this.gr = gr;
    }

    public String getK() {
        return k;
    }

    public String getText() {
        return text;
    }

    public String getW() {
        return w;
    }

    public String getFc() {
        return fc;
    }

    public String getGr() {
        return gr;
    }

}
