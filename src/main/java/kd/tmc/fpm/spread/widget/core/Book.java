package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;

/**
 * The data shown by a sheet control: one sheet.
 */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A book holds exactly one sheet, set once at construction.
     */
    private final Sheet sheet;

    public Book(Sheet sheet) {
        this.sheet = sheet;
    }

    public Sheet getSheet() {
        return sheet;
    }
}
