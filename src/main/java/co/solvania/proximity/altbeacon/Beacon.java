/*
 * Decodes one BLE advertisement into a value of one of three kinds. parse walks the
 * length-type-data structures and hands each manufacturer-data or service-data block to a format
 * parser, stopping at the first match. Only the fields of the parsed kind are set; the others stay
 * null or 0. The byte helpers build every identifier and telemetry value as unsigned big-endian
 * numbers or lower-case hex.
 */
package co.solvania.proximity.altbeacon;

import java.util.Arrays;
import java.util.List;

/**
 * An iBeacon, Eddystone UID or Eddystone TLM advertisement parsed from a BLE scan record.
 */
public class Beacon {

    private static final int IBEACON = 1;
    private static final int EDDYSTONE_UID = 2;
    private static final int TELEMETRY = 3;

    /**
     * Which format was parsed, and so which getters hold values.
     */
    private final int kind;
    private String uuid;
    private int major;
    private int minor;
    private String namespace;
    private String instance;
    private List<Long> telemetry;

    private Beacon(int kind) {
        this.kind = kind;
    }

    /**
     * Parses the AD structures ([length][type][data]...) of a scan record.
     *
     * @return the first iBeacon or Eddystone UID / TLM frame found, or null
     */
    public static Beacon parse(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int i = 0;
        // i + 1 < length makes sure both the length byte and the type byte exist; end points one
        // past this structure's data.
        while (i + 1 < scanRecord.length) {
            // & 0xFF turns the signed byte into 0 to 255, so byte -1 reads as 255.
            int length = scanRecord[i] & 0xFF;
            int end = i + 1 + length;
            // A structure running past the array cannot be read, so parsing stops instead of
            // skipping it, even when earlier structures were fine.
            if (length == 0 || end > scanRecord.length) {
                return null; // padding or a truncated structure
            }
            int type = scanRecord[i + 1] & 0xFF;
            // 0xFF is the manufacturer-specific data type and 0x16 service data; other types are
            // passed over.
            Beacon beacon = type == 0xFF ? parseIBeacon(scanRecord, i + 2, end)
                    : type == 0x16 ? parseEddystone(scanRecord, i + 2, end) : null;
            if (beacon != null) {
                return beacon;
            }
            // Structures follow each other directly: the next length byte comes right after this
            // one's data.
            i = end;
        }
        return null;
    }

    /** Manufacturer data: 4C 00 02 15, UUID (16), major (2), minor (2), tx power (1). */
    private static Beacon parseIBeacon(byte[] r, int d, int end) {
        // 25 bytes are 4 prefix, 16 UUID, 2 major, 2 minor and 1 tx power; a shorter block or
        // another prefix is not an iBeacon. The four literals are all below 0x80, so the signed
        // bytes compare without masking.
        if (end - d < 25 || r[d] != 0x4C || r[d + 1] != 0x00 || r[d + 2] != 0x02 || r[d + 3] != 0x15) {
            return null;
        }
        String hex = hex(r, d + 4, 16);
        Beacon beacon = new Beacon(IBEACON);
        // 32 hex digits split 8-4-4-4-12 at offsets 8, 12, 16 and 20.
        beacon.uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
        // Read unsigned, so up to 65535 instead of turning negative.
        beacon.major = (int) uint(r, d + 20, 2);
        beacon.minor = (int) uint(r, d + 22, 2);
        return beacon;
    }

    /** Service data of 0xFEAA: a UID (0x00) or an unencrypted TLM (0x20, version 0) frame. */
    private static Beacon parseEddystone(byte[] r, int d, int end) {
        // The 16-bit service UUID is stored little endian, so 0xFEAA appears as AA then FE.
        if (end - d < 3 || (r[d] & 0xFF) != 0xAA || (r[d + 1] & 0xFF) != 0xFE) {
            return null;
        }
        int frame = r[d + 2] & 0xFF;
        int f = d + 3; // after the frame type
        // UID layout after the frame type: tx power at f, namespace at f+1 (10 bytes), instance at
        // f+11 (6 bytes), 17 bytes needed.
        if (frame == 0x00 && end - f >= 17) {
            Beacon beacon = new Beacon(EDDYSTONE_UID);
            beacon.namespace = hex(r, f + 1, 10);
            beacon.instance = hex(r, f + 11, 6);
            return beacon;
        }
        // 13 bytes: version (1), battery (2), temperature (2), PDU count (4), uptime (4); any
        // version other than 0 is rejected.
        if (frame == 0x20 && end - f >= 13 && r[f] == 0x00) {
            Beacon beacon = new Beacon(TELEMETRY);
            // in the order BeaconTarget reads them: version, battery, raw temperature, PDUs, uptime
            beacon.telemetry = Arrays.asList(uint(r, f, 1), uint(r, f + 1, 2), uint(r, f + 3, 2),
                    uint(r, f + 5, 4), uint(r, f + 9, 4));
            return beacon;
        }
        return null;
    }

    /** Unsigned big endian value of count bytes. */
    private static long uint(byte[] r, int from, int count) {
        long value = 0;
        for (int i = from; i < from + count; i++) {
            // Each step shifts the earlier bytes left: 0x01 0x02 gives 0x0102 = 258. Four bytes
            // fit in a long without a sign, so values up to 4294967295 stay positive.
            value = (value << 8) | (r[i] & 0xFF);
        }
        return value;
    }

    private static String hex(byte[] r, int from, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            // High nibble, then low nibble, each 0 to 15; forDigit gives lower case, so byte -1
            // (0xFF) becomes ff.
            sb.append(Character.forDigit((r[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(r[i] & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Converts a raw TLM temperature (8.8 signed fixed point) to degrees Celsius.
     *
     * @return the temperature, or null for null
     */
    public static Float calculateTemperature(Long raw) {
        // The short cast keeps the low 16 bits as a signed value before scaling: raw 0x1880 (6272)
        // gives 24.5, and raw 0xFF80 (65408) becomes -128, so -0.5.
        return raw == null ? null : (short) raw.longValue() / 256f;
    }

    public boolean isIBeacon() {
        return kind == IBEACON;
    }

    public boolean isEddystoneUid() {
        return kind == EDDYSTONE_UID;
    }

    public boolean isTelemetry() {
        return kind == TELEMETRY;
    }

    /** The iBeacon UUID, lower case 8-4-4-4-12. */
    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /** The Eddystone namespace, 20 lower case hex digits. */
    public String getNamespace() {
        return namespace;
    }

    /** The Eddystone instance, 12 lower case hex digits. */
    public String getInstance() {
        return instance;
    }

    /** TLM values: version, battery mV, raw temperature, PDU count, uptime (0.1 s). */
    public List<Long> getTelemetry() {
        return telemetry;
    }
}
