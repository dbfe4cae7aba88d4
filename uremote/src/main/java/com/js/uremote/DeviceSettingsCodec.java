/*
 * Translates device settings between Java values and two device forms: display text and integer
 * codes. Decoders read text leniently, trimming and ignoring case, and return UNKNOWN or null for
 * anything unrecognised. Text encoders and the encode*Value code encoders mostly reject unknown or
 * out-of-range input with IllegalArgumentException. For each enum, the text table, the code table
 * and the decoder are separate switches, so changing one mapping means editing all three.
 */
package com.js.uremote;

import com.js.uremote.device.ClockSource;
import com.js.uremote.device.FootSwitchAction;
import com.js.uremote.device.PlaybackMode;
import com.js.uremote.device.StereoOutputPair;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DeviceSettingsCodec {
    /**
     * Finds the first optionally signed digit run anywhere in the text, so "24 Ch" reads as 24.
     */
    private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+");

    private DeviceSettingsCodec() {}

    /**
     * Anything unrecognised, null included, decodes to UNKNOWN.
     */
    static ClockSource decodeClockSource(String value) {
        return switch (normalized(value)) {
            case "int. clock", "internal" -> ClockSource.INTERNAL;
            case "wordclock", "word clock" -> ClockSource.WORD_CLOCK;
            case "ptp" -> ClockSource.PTP;
            default -> ClockSource.UNKNOWN;
        };
    }

    static String encodeClockSource(ClockSource value) {
        // requireKnown already rejects UNKNOWN and null, so the UNKNOWN branch is unreachable and
        // only keeps the switch exhaustive.
        return switch (requireKnown(value, ClockSource.UNKNOWN, "clock source")) {
            case INTERNAL -> "Int. Clock";
            case WORD_CLOCK -> "Wordclock";
            case PTP -> "PTP";
            case UNKNOWN -> throw new AssertionError();
        };
    }

    static int encodeClockSourceValue(ClockSource value) {
        return switch (requireKnown(value, ClockSource.UNKNOWN, "clock source")) {
            case INTERNAL -> 0;
            case WORD_CLOCK -> 1;
            // Code 2 is skipped; PTP is 3.
            case PTP -> 3;
            case UNKNOWN -> throw new AssertionError();
        };
    }

    static FootSwitchAction decodeFootSwitch(String value) {
        return switch (normalized(value)) {
            case "play" -> FootSwitchAction.PLAY;
            case "play-pause" -> FootSwitchAction.PLAY_PAUSE;
            case "play-stop" -> FootSwitchAction.PLAY_STOP;
            case "record" -> FootSwitchAction.RECORD;
            default -> FootSwitchAction.UNKNOWN;
        };
    }

    static String encodeFootSwitch(FootSwitchAction value) {
        return switch (requireKnown(value, FootSwitchAction.UNKNOWN, "foot switch")) {
            case PLAY -> "Play";
            case PLAY_PAUSE -> "Play-Pause";
            case PLAY_STOP -> "Play-Stop";
            case RECORD -> "Record";
            case UNKNOWN -> throw new AssertionError();
        };
    }

    static int encodeFootSwitchValue(FootSwitchAction value) {
        return switch (requireKnown(value, FootSwitchAction.UNKNOWN, "foot switch")) {
            case PLAY -> 0;
            case PLAY_PAUSE -> 1;
            // The code order differs from the text order: RECORD is 2 and PLAY_STOP is 3.
            case RECORD -> 2;
            case PLAY_STOP -> 3;
            case UNKNOWN -> throw new AssertionError();
        };
    }

    static PlaybackMode decodePlaybackMode(String value) {
        return switch (normalized(value)) {
            case "single" -> PlaybackMode.SINGLE;
            case "continuous" -> PlaybackMode.CONTINUOUS;
            case "shuffle" -> PlaybackMode.SHUFFLE;
            case "repeat one" -> PlaybackMode.REPEAT_ONE;
            case "repeat all" -> PlaybackMode.REPEAT_ALL;
            default -> PlaybackMode.UNKNOWN;
        };
    }

    static String encodePlaybackMode(PlaybackMode value) {
        return switch (requireKnown(value, PlaybackMode.UNKNOWN, "playback mode")) {
            case SINGLE -> "Single";
            case CONTINUOUS -> "Continuous";
            case SHUFFLE -> "Shuffle";
            case REPEAT_ONE -> "Repeat One";
            case REPEAT_ALL -> "Repeat All";
            case UNKNOWN -> throw new AssertionError();
        };
    }

    static int encodePlaybackModeValue(PlaybackMode value) {
        return switch (requireKnown(value, PlaybackMode.UNKNOWN, "playback mode")) {
            // SINGLE sits outside the 0-3 range used by the other modes.
            case SINGLE -> 0xffff;
            case CONTINUOUS -> 0;
            case SHUFFLE -> 1;
            case REPEAT_ONE -> 2;
            case REPEAT_ALL -> 3;
            case UNKNOWN -> throw new AssertionError();
        };
    }

    static Boolean decodeOnOff(String value) {
        return switch (normalized(value)) {
            case "on" -> Boolean.TRUE;
            case "off" -> Boolean.FALSE;
            // Null, not false, for anything other than on or off.
            default -> null;
        };
    }

    static String encodeOnOff(boolean value) {
        return value ? "On" : "Off";
    }

    static Integer decodeSampleRateHz(String value) {
        if (value == null) return null;

        // Drops a kHz suffix and scales kilohertz to hertz with rounding, so "44.1 kHz" gives
        // 44100. Unparseable text, or a result beyond the int range, gives null.
        String normalized = normalized(value).replace("khz", "").trim();

        try {
            return Math.toIntExact(
                Math.round(Double.parseDouble(normalized) * 1_000d));
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    static String encodeSampleRateHz(int sampleRateHz) {
        if (sampleRateHz <= 0) {
            throw new IllegalArgumentException(
                "sample rate must be positive");
        }

        // Moves the point three places and drops trailing zeros, so 48000 gives "48" and 44100
        // gives "44.1".
        String kHz = BigDecimal.valueOf(sampleRateHz)
            .movePointLeft(3)
            .stripTrailingZeros()
            .toPlainString();

        return kHz + " kHz";
    }

    static int encodeSampleRateValue(int sampleRateHz) {
        // Codes 1-4 follow ascending rate; any other rate throws.
        return switch (sampleRateHz) {
            case 44100 -> 1;
            case 48000 -> 2;
            case 88200 -> 3;
            case 96000 -> 4;
            default -> throw new IllegalArgumentException(
                "recording sample rate must be 44100, 48000, 88200 or 96000 Hz");
        };
    }

    static Integer decodeTrackCount(String value) {
        // Stereo counts as two tracks; otherwise the first integer in the text is used.
        if (value != null && value.trim().equalsIgnoreCase("Stereo")) return 2;
        return decodeInteger(value);
    }

    static Integer decodeInteger(String value) {
        if (value == null) return null;
        Matcher matcher = INTEGER.matcher(value);
        if (!matcher.find()) return null;
        try {
            return Integer.valueOf(matcher.group());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String encodeBitDepth(int bitDepth) {
        if (bitDepth <= 0) throw new IllegalArgumentException("bit depth must be positive");
        return bitDepth + "-bit";
    }

    /**
     * The text form takes any positive depth, but the code allows only 16 or 24 and returns them
     * unchanged.
     */
    static int encodeBitDepthValue(int bitDepth) {
        if (bitDepth == 16 || bitDepth == 24) {
            return bitDepth;
        }
        throw new IllegalArgumentException("recording bit depth must be 16 or 24");
    }

    static String encodeTrackCount(int trackCount) {
        if (trackCount <= 0) throw new IllegalArgumentException("track count must be positive");
        return trackCount + " Ch";
    }

    static int encodeTrackCountValue(int trackCount) {
        // && binds tighter than ||, so the 4-24 range applies only to the multiple-of-4 branch: 2,
        // 4, 8 … 24 pass.
        if (trackCount == 2 || trackCount >= 4 && trackCount <= 24 && trackCount % 4 == 0) return trackCount;
        throw new IllegalArgumentException(
            "recording track count must be 2 (Stereo), 4, 8, 12, 16, 20 or 24");
    }

    static String encodeOutputAttenuationDb(int attenuationDb) {
        return attenuationDb + "dB";
    }

    static int encodeOutputAttenuationValue(int attenuationDb) {
        if (attenuationDb < -30 || attenuationDb > 0) {
            throw new IllegalArgumentException("output attenuation must be between -30 and 0 dB");
        }
        // Maps -30..0 dB linearly onto 0..0xFFFF, rounding down; -15 gives 15 * 65535 / 30 =
        // 32767.
        return (attenuationDb + 30) * 0xffff / 30;
    }

    static String encodeMidiOffsetMillis(int offsetMillis) {
        return Integer.toString(offsetMillis);
    }

    static int encodeMidiOffsetValue(int offsetMillis) {
        if (offsetMillis < -1000 || offsetMillis > 1000) {
            throw new IllegalArgumentException("MIDI offset must be between -1000 and 1000 ms");
        }

        // Maps -1000..1000 ms onto 0..0xFFFF, and adding 1999 before dividing by 2000 rounds up.
        // So 0 ms gives ceil(1000 * 65535 / 2000) = 32768.
        long numerator = (long) (offsetMillis + 1000) * 0xffff;

        return (int) ((numerator + 1999) / 2000);
    }

    static LocalDateTime decodeDeviceDateTime(String value) {
        if (value == null) return null;
        // Expects exactly six colon-separated integers: year, month, day, hour, minute, second.
        // Empty fields and impossible dates give null.
        String[] parts = value.trim().split(":", -1);
        if (parts.length != 6) return null;
        try {
            int year = Integer.parseInt(parts[0]);
            // Years 0-99 become 2000-2099, the inverse of the year % 100 written below.
            if (year >= 0 && year < 100) year += 2000;
            return LocalDateTime.of(year, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                    Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
        } catch (NumberFormatException | DateTimeException e) {
            return null;
        }
    }

    static String encodeDeviceDateTime(LocalDateTime value) {
        if (value == null) throw new IllegalArgumentException("device date/time is required");
        // Fields are unpadded and the year keeps its last two digits, so 2024-03-05T14:07:09
        // becomes "24:3:5:14:7:9".
        return String.format(Locale.ROOT, "%d:%d:%d:%d:%d:%d", value.getYear() % 100,
                value.getMonthValue(), value.getDayOfMonth(), value.getHour(), value.getMinute(), value.getSecond());
    }

    static StereoOutputPair decodeStereoOutputPair(String value) {
        if (value == null) return null;
        // "3-4" splits into channels 3 and 4; a leading minus sign yields three parts and null.
        String[] channels = value.trim().split("-", -1);
        if (channels.length != 2) return null;
        try {
            return new StereoOutputPair(
                    Integer.parseInt(channels[0].trim()), Integer.parseInt(channels[1].trim()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String encodeStereoOutputPair(StereoOutputPair value) {
        if (value == null) throw new IllegalArgumentException("stereo output pair is required");
        return value.firstChannel() + "-" + value.secondChannel();
    }

    static int encodeStereoOutputPairValue(StereoOutputPair value) {
        return encodeStereoOutputPairValue(value, 24);
    }

    static int encodeStereoOutputPairValue(StereoOutputPair value, int maxChannels) {
        if (value == null) throw new IllegalArgumentException("stereo output pair is required");
        // The first channel must be odd and the second no higher than maxChannels. The code is the
        // first channel alone, so 3-4 encodes as 3.
        if ((value.firstChannel() & 1) == 0 || value.secondChannel() > maxChannels) {
            throw new IllegalArgumentException(
                    "stereo output pair must fit the supported channel range 1-" + maxChannels);
        }
        return value.firstChannel();
    }

    static String encodeIpv4Address(String value) {
        validateIpv4(value, "static IP address");
        return value.trim();
    }

    static String encodeSubnetMask(String value) {
        int address = validateIpv4(value, "subnet mask");
        int inverted = ~address;
        if ((inverted & (inverted + 1)) != 0) {
            throw new IllegalArgumentException(
                "subnet mask must contain contiguous one-bits");
        }
        return value.trim();
    }

    /**
     * Null becomes the empty string, which no decoder case matches.
     */
    private static String normalized(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static <T> T requireKnown(T value, T unknown, String name) {
        // Compares by identity, which suits enum constants.
        if (value == null || value == unknown) {
            throw new IllegalArgumentException(name + " must be a known value");
        }
        return value;
    }

    private static int validateIpv4(String value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " is required");
        }

        String[] parts = value.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException(name + " must be an IPv4 address");
        }

        int result = 0;
        for (String part : parts) {
            // Leading zeros are refused, so "01" fails while "0" passes.
            if (part.isEmpty() || part.length() > 1 && part.charAt(0) == '0') {
                throw new IllegalArgumentException(name + " must be an IPv4 address");
            }
            int octet;
            try {
                octet = Integer.parseInt(part);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException(name + " must be an IPv4 address", exception);
            }
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException(name + " must be an IPv4 address");
            }
            result = (result << 8) | octet;
        }
        return result;
    }
}
