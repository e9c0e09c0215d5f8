/*
 * Holds one decoded barcode: format and type numbers, raw and display strings, byte payloads,
 * point lists, and optional sub-records such as address, calendar, contact, wifi, point and
 * geometry. The has* methods read each sub-record's presence from a bit of bitField0, and the get*
 * methods return a default instance when the field is null. The m method is a single entry point
 * keyed by methodToInvoke. It returns the init byte, a field table, a new instance, a builder or
 * the shared default instance.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.n0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.s0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.u0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.u1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.y_2;

import codes.FormatCodes;
import codes.TypeCodes;

public final class BarcodeResult extends m0_2 implements m1_2 {

    private static final BarcodeResult DEFAULT_INSTANCE;

    static {
        BarcodeResult instance = new BarcodeResult();
        DEFAULT_INSTANCE = instance;
        m0_2.h(BarcodeResult.class, instance);
    }

    /**
     * Starts at 2, a value m's default branch never writes. m returns it for methodToInvoke 1 and
     * otherwise only overwrites it with 0 or 1.
     */
    private byte memoizedIsInitialized = 2;

    /**
     * points and cornerPoints start as the same u1_2.d object, and rawBytes and encodedBytes start
     * as the same y_2.b. bitField0 is left at 0, so every has* method returns false on a new
     * instance.
     */
    public BarcodeResult() {
        u1_2 emptyList = u1_2.d;
        points = emptyList;
        extras = n0_2.d;
        displayValue = "";
        cornerPoints = emptyList;
        visible = true;
        rawBytes = y_2.b;
        rawValue = "";
        encodedBytes = y_2.b;
    }

    /**
     * Changes the passed instance rather than this, and replaces points only when the r_2 flag a
     * is false. The argument to c is 10 for an empty list and twice the size otherwise, so size 4
     * gives c(8). set then writes into whichever list instance.points holds after that step.
     */
    public static void setPoint(BarcodeResult instance, int index, DimensionData value) {
        u0_2 points = instance.points;
        // Swap an immutable list for a mutable copy before writing into it.
        if (!((com.google.android.gms.internal.mlkit_vision_barcode_bundled.r_2) points).a) {
            int size = points.size();
            instance.points = points.c(size == 0 ? 10 : size + size);
        }
        instance.points.set(index, value);
    }

    public final u0_2 getPoints() {
        return points;
    }

    /**
     * Each has* method tests one bit: header 0x10, shape 0x20, geometry 0x40, contact 0x80,
     * urlInfo 0x100, wifi 0x200, point 0x400, address 0x800 and calendar 0x1000. No has* method
     * tests the bits 0x1 to 0x8.
     */
    public final boolean hasAddress() {
        return (bitField0 & 0x800) != 0;
    }

    public final boolean hasHeader() {
        return (bitField0 & 0x10) != 0;
    }

    public final boolean hasCalendar() {
        return (bitField0 & 0x1000) != 0;
    }

    public final boolean hasShape() {
        return (bitField0 & 0x20) != 0;
    }

    public final boolean hasPoint() {
        return (bitField0 & 0x400) != 0;
    }

    public final boolean hasGeometry() {
        return (bitField0 & 0x40) != 0;
    }

    public final boolean hasContact() {
        return (bitField0 & 0x80) != 0;
    }

    public final boolean hasWifi() {
        return (bitField0 & 0x200) != 0;
    }

    public final boolean hasUrlInfo() {
        return (bitField0 & 0x100) != 0;
    }

    /**
     * Maps type through TypeCodes.codeFor and reports 1 when that lookup gives 0, so this method
     * never returns 0. getFormatCode applies the same fallback through FormatCodes.
     */
    public final int getTypeCode() {
        int number = TypeCodes.codeFor(type);
        return number == 0 ? 1 : number;
    }

    /**
     * Cases are offset by one. methodToInvoke 1 returns the init byte, 3 returns a v1_2 over the
     * default instance and the objects table, 4 a new instance, 5 a TitledLinkBuilder and 6 the
     * default instance. The value 2, and any other value, goes to the default branch.
     */
    @Override
    public final Object m(int methodToInvoke, m0_2 arg1) {
        switch (methodToInvoke - 1) {
            case 0:
                return memoizedIsInitialized;
            case 2:
                Object[] objects = {"", "", RangeEnum.LIBRARY_RANGE_W, "", "", "", RangeEnum.LIBRARY_RANGE_X, "", "", "", "", "", "",
                        "", DimensionData.class, "", "", DimensionData.class, "", "", "", "", "", "", "", ""};
                String info =
                        "";
                return new v1_2(DEFAULT_INSTANCE, info, objects);
            case 3:
                return new BarcodeResult();
            case 4:
                return new TitledLinkBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                memoizedIsInitialized = arg1 == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }

    public final int getFormatCode() {
        int number = FormatCodes.codeFor(format);
        return number == 0 ? 1 : number;
    }

    public final int getPointsCount() {
        return points.size();
    }

    public final com.google.android.gms.internal.mlkit_vision_barcode_bundled.p_2 getGeometry() {
        com.google.android.gms.internal.mlkit_vision_barcode_bundled.p_2 geometry = this.geometry;
        return geometry == null ? com.google.android.gms.internal.mlkit_vision_barcode_bundled.p_2.n() : geometry;
    }

    /**
     * Returns the shared default ContactDetails instead of null, so an unset address still gives
     * an object whose strings are empty.
     */
    public final ContactDetails getAddress() {
        ContactDetails address = this.address;
        return address == null ? ContactDetails.getDefaultInstance() : address;
    }

    public final Header getHeader() {
        Header header = this.header;
        return header == null ? Header.getDefaultInstance() : header;
    }

    public final CalendarInfo getCalendar() {
        CalendarInfo calendar = this.calendar;
        return calendar == null ? CalendarInfo.getDefaultInstance() : calendar;
    }

    public final ShapeInfo getShape() {
        ShapeInfo shape = this.shape;
        return shape == null ? ShapeInfo.getDefaultInstance() : shape;
    }

    public final PointData getPoint() {
        PointData point = this.point;
        return point == null ? PointData.getDefaultInstance() : point;
    }

    public final TitledText getContact() {
        TitledText contact = this.contact;
        return contact == null ? TitledText.getDefaultInstance() : contact;
    }

    public final TitledLink getWifi() {
        TitledLink wifi = this.wifi;
        return wifi == null ? TitledLink.getDefaultInstance() : wifi;
    }

    public final UrlInfo getUrlInfo() {
        UrlInfo urlInfo = this.urlInfo;
        return urlInfo == null ? UrlInfo.getDefaultInstance() : urlInfo;
    }

    public final y_2 getRawBytes() {
        return rawBytes;
    }

    public final String getRawValue() {
        return rawValue;
    }

    private int bitField0;

    private u0_2 points;

    private int format;

    private int type;

    private com.google.android.gms.internal.mlkit_vision_barcode_bundled.p_2 geometry;

    private s0_2 extras;

    private Header header;

    private ShapeInfo shape;

    private ContactDetails address;

    /**
     * Starts on the same u1_2.d object as points; setPoint replaces only points, so cornerPoints
     * stays on that shared object.
     */
    private u0_2 cornerPoints;

    private CalendarInfo calendar;

    private boolean visible;

    private TitledText contact;

    private PointData point;

    private y_2 rawBytes;

    private String rawValue;

    private y_2 encodedBytes;

    private TextElement sms;

    private String displayValue;

    private UrlInfo urlInfo;

    private double confidence;
    private TitledLink wifi;
}
