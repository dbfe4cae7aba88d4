package com.js.uremote.device;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.UTrackStandIn;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.js.uremote.TestFrames.await;
import static org.junit.jupiter.api.Assertions.*;

class SettingsTest {
    UTrackStandIn device;
    /**
     * JUnit creates a fresh instance per test, so each test gets a new manager that the teardown
     * closes.
     */
    final DeviceManager manager = new DeviceManager("lo");

    @BeforeEach
    void connect() throws Exception {
        device = new UTrackStandIn("127.0.0.6", "Stage", "02:00:00:00:00:06", 1, "OFF");
        manager.connect(new DeviceRecord("Stage", "02:00:00:00:00:06", "127.0.0.6"));
        // A non-null firmware version marks the first complete state read after connecting.
        await("state", () -> manager.getDeviceSettings().firmwareVersion() != null);
    }

    @AfterEach
    void stop() throws IOException {
        manager.close();
        device.close();
    }

    @Test
    void eachKindOfSettingIsWrittenAndReadBack() throws Exception {
        List<DeviceSettings> updates = new CopyOnWriteArrayList<>();
        manager.addDeviceSettingsListener(updates::add);
        // A fixed local time to the second is used, so the read-back can be compared exactly.
        LocalDateTime time = LocalDateTime.of(2027, 1, 2, 3, 4, 5);
        manager.setRecordingSampleRateHz(96000);
        manager.setFootSwitch(FootSwitchAction.RECORD);
        manager.setDhcpEnabled(true);
        manager.setStereoOutputs44_48kHz(new StereoOutputPair(3, 4));
        manager.setDeviceDateTime(time);
        manager.setSubnetMask("255.255.0.0");
        manager.setDeviceName("Renamed");
        manager.setClockSource(ClockSource.WORD_CLOCK);
        DeviceSettings settings = manager.getDeviceSettings();
        assertEquals(96000, settings.recordingSampleRateHz());
        assertEquals(FootSwitchAction.RECORD, settings.footSwitch());
        assertEquals(true, settings.dhcpEnabled());
        assertEquals(new StereoOutputPair(3, 4), settings.stereoOutputs44_48kHz());
        assertEquals(time, settings.deviceDateTime());
        assertEquals("255.255.0.0", settings.subnetMask());
        assertEquals("Renamed", settings.deviceName());
        assertEquals(ClockSource.WORD_CLOCK, settings.clockSource());
        // The last settings update must equal the state read afterwards.
        assertEquals(settings, updates.get(updates.size() - 1));
    }

    @Test
    void invalidValuesAreRefusedBeforeSendingAndDeviceErrorsSurface() throws Exception {
        DeviceSettings before = manager.getDeviceSettings();
        // These three values are rejected locally, so nothing reaches the device and the settings
        // stay unchanged.
        assertThrows(IllegalArgumentException.class, () -> manager.setRecordingSampleRateHz(22050));
        assertThrows(IllegalArgumentException.class, () -> manager.setSubnetMask("255.0.255.0"));
        assertThrows(IllegalArgumentException.class, () -> manager.setStereoOutputs88_96kHz(new StereoOutputPair(13, 14)));
        assertEquals(before, manager.getDeviceSettings());
        // PTP passes local checks but the device refuses it, and its error text surfaces in the
        // IOException.
        IOException refused = assertThrows(IOException.class, () -> manager.setClockSource(ClockSource.PTP));
        assertTrue(refused.getMessage().contains("Clock source not available"), refused.getMessage());

        // The firmware change is only seen after reconnecting. 3990 is below the 4000 that
        // auto-play requires.
        device.setFirmware("3990");
        manager.disconnect();
        manager.connect(new DeviceRecord("Stage", "02:00:00:00:00:06", "127.0.0.6"));
        await("old firmware", () -> "3990".equals(manager.getDeviceSettings().firmwareVersion()));
        IOException old = assertThrows(IOException.class, () -> manager.setAutoPlayEnabled(true));
        assertEquals("Requires firmware 4000 or later.", old.getMessage());
    }

    @Test
    void clockSourceIdsComeFromTheDevicesList() throws Exception {
        // Clock source ids come from the device's own list. Id 7 is not in it, so it is refused.
        await("clock sources", () -> manager.getRemoteConnection().getClockSourceChoices().available());
        assertEquals(List.of(new ClockSourceChoices.Choice(0, "Int. Clock"), new ClockSourceChoices.Choice(1, "Wordclock")),
                manager.getRemoteConnection().getClockSourceChoices().choices());
        assertThrows(IllegalArgumentException.class, () -> manager.setClockSourceId(7));
        manager.setClockSourceId(1);
        assertEquals(ClockSource.WORD_CLOCK, manager.getDeviceSettings().clockSource());
        assertEquals(1, manager.getRemoteConnection().getClockSourceChoices().selectedId());
    }

    @Test
    void settingsAreSavedAndLoaded() throws Exception {
        // Loading before any save has been made fails.
        assertThrows(IOException.class, manager::loadSettings);
        manager.setAutoPlayEnabled(true);
        manager.saveSettings();
        manager.setAutoPlayEnabled(false);
        manager.loadSettings();
        assertEquals(true, manager.getDeviceSettings().autoPlayEnabled());
    }

    @Test
    void formattingEmptiesTheDrive() throws Exception {
        List<UsbDriveFormatStatus> formats = new CopyOnWriteArrayList<>();
        List<UsbDriveStatus> drives = new CopyOnWriteArrayList<>();
        manager.addUsbDriveFormatListener(formats::add);
        manager.addUsbDriveStatusListener(drives::add);
        assertEquals(UsbDriveStatus.PRESENT, manager.getUsbDriveStatus());
        manager.formatUsbDrive();
        await("format", () -> manager.getUsbDriveFormatStatus() == UsbDriveFormatStatus.FORMATTED);
        assertEquals(List.of(UsbDriveFormatStatus.FORMATTING, UsbDriveFormatStatus.FORMATTED), formats);
        // The drive passes through CHANGING while formatting and returns as PRESENT, but with no
        // songs on it.
        assertEquals(List.of(UsbDriveStatus.CHANGING, UsbDriveStatus.PRESENT), drives);
        assertTrue(manager.getRemoteConnection().isNoSongsAvailable());
        await("no song", () -> manager.getPlaybackInfo().title() == null);
        // With no song loaded, starting playback fails on the device side.
        assertThrows(IOException.class, manager::startPlayback);
    }
}
