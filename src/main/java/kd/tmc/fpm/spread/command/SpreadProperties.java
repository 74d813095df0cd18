package kd.tmc.fpm.spread.command;

/**
 * Names of the parameters that the sheet control reads from the commands sent to it.
 */
public final class SpreadProperties {

    private SpreadProperties() {
    }

    /**
     * Parameters of one status bar area: its key, text and style (width, font colour, grow).
     */
    public enum SetDisplayContentMethod {
        key("k"),
        TEXT("text"),
        w("w"),
        fc("fc"),
        gr("gr"),
        s("s");

        /**
         * The key is what the control reads; constant names are only Java names and may differ
         * from it.
         */
        private final String k;

        SetDisplayContentMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }
}
