package app.muse.sensorbridge;

/**
 * 最小限のリソース定数。
 */
public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
    }
}
