/*
 * Builds a fixed, immutable table of MADI properties once, when the class initializes. Each entry
 * has a numeric property ID, a string key, a display label and its allowed numbered choices.
 * byProperty and byKey throw IllegalArgumentException when nothing matches, whereas supported()
 * only answers true or false. requireValue checks a value against a property's choices. decodeText
 * turns text into a choice ID, accepting a number, a loosely compared label or a few aliases.
 */
package com.js.uremote.device;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Copper LAN MADI property IDs and option labels. */
public final class MadiSettings {
    private MadiSettings() {
    }

    /**
     * One selectable option: the numeric value stored for the property, together with its display
     * text.
     */
    public record Choice(int id, String label) {
    }

    public record Setting(int property, String key, String label, List<Choice> choices) {
        public Setting {
            // Copies the list so later changes to the caller's list cannot alter the setting.
            // List.copyOf also rejects a null list or null elements.
            choices = List.copyOf(choices);
        }
    }

    /**
     * Holds 3 + 8 + 4 + 3 = 18 settings. Every property ID and every key in it is unique, so the
     * first-match lookups below are unambiguous.
     */
    public static final List<Setting> SETTINGS = create();

    private static List<Setting> create() {
        var settings = new ArrayList<Setting>();
        settings.add(new Setting(0xb300, "madiInput", "MADI Input", List.of(
                new Choice(0, "Optical"), new Choice(1, "Coax"))));
        settings.add(new Setting(0xb301, "madiMode", "Mode", List.of(
                new Choice(0, "64ch (Ext)"), new Choice(1, "56ch (Std)"))));
        settings.add(new Setting(0xb302, "madiFrame", "Frame", List.of(
                new Choice(0, "96kHz Frame"), new Choice(1, "48kHz Frame"))));
        // Builds eight settings, 0xb310 to 0xb317, one for each block of eight 44.1/48 kHz
        // outputs. Each offers 11 sources: IDs 0–2 for uTrack blocks and IDs 3–10 for MADI In
        // blocks. Block 2 is labelled "44.1 / 48 kHz Out 17–24".
        for (int block = 0; block < 8; block++) {
            var choices = new ArrayList<Choice>();
            for (int channel = 0; channel < 3; channel++) {
                choices.add(new Choice(channel, block("uTrack", channel)));
            }
            for (int channel = 0; channel < 8; channel++) {
                choices.add(new Choice(channel + 3, block("MADI In", channel)));
            }
            settings.add(new Setting(0xb310 + block, "madiOutput48_" + block,
                    block("44.1 / 48 kHz Out", block), choices));
        }
        // Builds four settings, 0xb320 to 0xb323. Each offers ID 0 for uTrack 1–8 and IDs 1–4 for
        // MADI In 1–8 through MADI In 25–32.
        for (int block = 0; block < 4; block++) {
            var choices = new ArrayList<Choice>();
            choices.add(new Choice(0, "uTrack 1–8"));
            for (int channel = 0; channel < 4; channel++) {
                choices.add(new Choice(channel + 1, block("MADI In", channel)));
            }
            settings.add(new Setting(0xb320 + block, "madiOutput96_" + block,
                    block("88.2 / 96 kHz Out", block), choices));
        }
        // Builds three settings, 0xb330 to 0xb332. Each has a single analog choice whose ID equals
        // its block, followed by IDs 3–10 for the MADI blocks. For example, setting 1 offers ID 1
        // for Analog 9–16.
        for (int block = 0; block < 3; block++) {
            var choices = new ArrayList<Choice>();
            choices.add(new Choice(block, block("Analog", block)));
            for (int channel = 0; channel < 8; channel++) {
                choices.add(new Choice(channel + 3, block("MADI", channel)));
            }
            settings.add(new Setting(0xb330 + block, "madiInputAssignment" + block,
                    block("Inputs", block), choices));
        }
        return List.copyOf(settings);
    }

    /**
     * Formats a one-based eight-channel range: index 0 gives "prefix 1–8" and index 3 gives
     * "prefix 25–32".
     */
    private static String block(String prefix, int index) {
        return prefix + " " + (index * 8 + 1) + "–" + (index * 8 + 8);
    }

    public static Setting byProperty(int property) {
        return SETTINGS.stream().filter(setting -> setting.property() == property)
                .findFirst().orElseThrow(() ->
                        new IllegalArgumentException("Unsupported MADI property."));
    }

    /**
     * Matches the key exactly and case-sensitively. A null key matches nothing and therefore also
     * throws IllegalArgumentException.
     */
    public static Setting byKey(String key) {
        return SETTINGS.stream().filter(setting -> setting.key().equals(key))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown MADI setting."));
    }

    public static boolean supported(int property) {
        return SETTINGS.stream().anyMatch(setting -> setting.property() == property);
    }

    /**
     * Throws both for an unknown property, through byProperty, and for a value that is not one of
     * its choice IDs.
     */
    public static void requireValue(int property, int value) {
        if (byProperty(property).choices().stream().noneMatch(choice -> choice.id() == value)) {
            throw new IllegalArgumentException("Unsupported MADI setting value.");
        }
    }

    /**
     * Lower-cases the text and strips everything except ASCII letters and digits. For example,
     * "56ch (Std)" becomes "56chstd" and "96kHz Frame" becomes "96khzframe".
     */
    private static String normal(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Returns null for null or unrecognised text. Numeric text is returned as-is, without checking
     * it against the choices. An unknown property throws only when the text is not numeric,
     * because byProperty is reached only after parsing fails.
     */
    public static Integer decodeText(int property, String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException ignored) {
            // Not numeric; match against the option labels instead.
        }
        // Both sides are normalised before comparing, so "coax", " COAX " and "Coax" all give 1
        // for property 0xb300.
        String normal = normal(value);
        for (Choice choice : byProperty(property).choices()) {
            if (normal(choice.label()).equals(normal)) {
                return choice.id();
            }
        }
        // These aliases cover forms the labels miss. For example, "Coaxial" gives 1 for the input,
        // "64 channels" gives 0 for the mode, and "48 kHz" gives 1 for the frame.
        if (property == 0xb300 && normal.equals("coaxial")) {
            return 1;
        }
        if (property == 0xb301) {
            if (Set.of("64", "64ch", "64channels").contains(normal)) {
                return 0;
            }
            if (Set.of("56", "56ch", "56channels").contains(normal)) {
                return 1;
            }
        }
        if (property == 0xb302) {
            if (Set.of("96k", "96khz", "96kframe").contains(normal)) {
                return 0;
            }
            if (Set.of("48k", "48khz", "48kframe").contains(normal)) {
                return 1;
            }
        }
        return null;
    }

}
