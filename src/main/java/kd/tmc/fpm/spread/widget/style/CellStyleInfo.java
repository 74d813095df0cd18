package kd.tmc.fpm.spread.widget.style;

import java.io.Serializable;

/**
 * Style of one sheet cell, under the short keys the sheet control reads: background colour (bkc),
 * font colour (frc), number format (fm), horizontal (ha) and vertical (va) alignment, lock (l).
 */
public class CellStyleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bkc;
    private String frc;
    private String fm;
    /**
     * Alignments are kept as the int values the control reads, not as enums.
     */
    private int ha;
    private int va;
    private boolean l;

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    public String getFrc() {
        return frc;
    }

    public void setFrc(String frc) {
        this.frc = frc;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    public int getHa() {
        return ha;
    }

    /**
     * A null alignment throws.
     */
    public void setHa(HorizontalAlignEnum ha) {
        this.ha = ha.getValue();
    }

    public int getVa() {
        return va;
    }

    public void setVa(VerticalAlignEnum va) {
        this.va = va.getValue();
    }

    public boolean isL() {
        return l;
    }

    public void setL(boolean l) {
        this.l = l;
    }

    /**
     * The same flag as isL under another name.
     */
    public boolean getLocked() {
        return l;
    }
}
