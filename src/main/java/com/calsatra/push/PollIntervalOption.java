package com.calsatra.push;

/**
 * The tracking interval chosen by the settings seekbar: the reverse of ReminderInterval, from the
 * preset index (0 for one minute up to 10 for one day) to the seconds and their label.
 */
public final class PollIntervalOption {
    private final ReminderPreset preset;

    /**
     * Indexes outside 0..10 fall back to fifteen minutes, as unknown seconds do in
     * ReminderInterval.
     */
    public PollIntervalOption(int index) {
        ReminderPreset[] presets = ReminderPreset.values();
        this.preset = index >= 0 && index < presets.length ? presets[index] : ReminderPreset.FifteenMin;
    }

    public final int getSeconds() {
        switch (preset) {
            case OneMin:
                return 60;
            case TwoMin:
                return 120;
            case FiveMin:
                return 300;
            case TenMin:
                return 600;
            case HalfHour:
                return 1800;
            case OneHour:
                return 3600;
            case TwoHour:
                return 7200;
            case SixHour:
                return 21600;
            case TwelveHour:
                return 43200;
            case OneDay:
                return 86400;
            case FifteenMin:
            default:
                return 900;
        }
    }

    @Override
    public String toString() {
        return new ReminderInterval(getSeconds()).toString();
    }
}
