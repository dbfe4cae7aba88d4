package com.js.uremote.device;

import java.util.List;

/** The clock sources the device offers, once its list has been read, and the selected id (-1 when unknown). */
public record ClockSourceChoices(boolean available, List<Choice> choices, int selectedId) {
    public record Choice(int id, String label) { }

    public ClockSourceChoices {
        choices = List.copyOf(choices);
    }

    public static ClockSourceChoices unknown() {
        return new ClockSourceChoices(false, List.of(), -1);
    }
}
