package com.calsatra.push;

/**
 * The shake sensitivity chosen by the settings seekbar: the reverse of ShakeInterval, from the
 * index (0 low, 1 medium, 2 high) to the shake threshold and the label. The thresholds are those
 * AppSettings stores for the levels: the higher the sensitivity, the lighter the shake.
 */
public final class SensitivityLevel {
    private final ShakeLevel level;

    /**
     * Indexes outside 0..2 fall back to Low, as unknown names do in ShakeInterval.
     */
    public SensitivityLevel(int index) {
        ShakeLevel[] levels = ShakeLevel.values();
        this.level = index >= 0 && index < levels.length ? levels[index] : ShakeLevel.Low;
    }

    public final float getThreshold() {
        switch (level) {
            case Medium:
                return 35F;
            case High:
                return 25F;
            case Low:
            default:
                return 45F;
        }
    }

    /**
     * The label of the level; its lower case is the level name the settings store ("low", "med",
     * "high").
     */
    @Override
    public String toString() {
        switch (level) {
            case Medium:
                return new ShakeInterval("med").toString();
            case High:
                return new ShakeInterval("high").toString();
            case Low:
            default:
                return new ShakeInterval("low").toString();
        }
    }
}
