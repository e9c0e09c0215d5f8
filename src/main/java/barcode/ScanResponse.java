/*
 * Holds a list of items, a format number, a title string and a byte payload, and builds an
 * instance from a byte array. parseFrom takes a new instance from m and hands it, with the bytes,
 * to a schema looked up by class. It converts the caught failures into x0_2 and rejects a result
 * for which m0_2.j(message, true) is false.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.b0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.i2_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.t1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.t_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.u0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.u1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.x0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.y_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.z1_2;

import java.io.IOException;

public final class ScanResponse extends m0_2 implements m1_2 {

  private u0_2 items;

  public final u0_2 getItems() {
    return items;
  }

    private static final ScanResponse DEFAULT_INSTANCE;

  static {
    ScanResponse scanResponse = new ScanResponse();
    DEFAULT_INSTANCE = scanResponse;
    m0_2.h(ScanResponse.class, scanResponse);
  }

  private byte memoizedIsInitialized = 2;

  public ScanResponse() {
    items = u1_2.d;
    title = "";
    payload = y_2.b;
  }

  private int bitField0;

  private int format;

  private String title;

  private y_2 payload;

    /**
     * data is dereferenced for its length before anything else, and a zero-length array still
     * reaches the schema with the range 0 to 0.
     */
    public static ScanResponse parseFrom(byte[] data, b0_2 extensionRegistry) throws x0_2 {
        ScanResponse defaultInstance = DEFAULT_INSTANCE;
        int length = data.length;
        // Parse into a fresh instance, then require it to be fully initialized.
        m0_2 message = (m0_2) defaultInstance.m(4, null);
        // m(4, null) lands in case 3 of m, so message is a new ScanResponse rather than the shared
        // default. f fills it from data, and a is then called on it.
        try {
            z1_2 schema = t1_2.c.a(message.getClass());
            schema.f(message, data, 0, length, new t_2(extensionRegistry));
            schema.a(message);
        } catch (x0_2 e) {
            throw e;
        } catch (i2_2 e) {
            throw new x0_2(e.getMessage());
        } catch (IOException e) {
            // An IOException whose cause is already an x0_2 is unwrapped and rethrown; any other
            // keeps its message and becomes the cause of a new x0_2.
            if (e.getCause() instanceof x0_2) {
                throw (x0_2) e.getCause();
            }
            throw new x0_2(e.getMessage(), e);
        } catch (IndexOutOfBoundsException e) {
            throw x0_2.d();
        }
        // A failed check is reported with the message of a fresh i2_2, the same conversion the
        // i2_2 catch above applies.
        if (!m0_2.j(message, true)) {
            Throwable e = new i2_2();
            throw new x0_2(e.getMessage());
        }
        return (ScanResponse) message;
    }

  /**
   * Same dispatch as the other message classes; methodToInvoke 5 returns a GenericBuilder, and the
   * field table names BarcodeResult.class and RangeEnum.DEFAULT_RANGE.
   */
  @Override
  public final Object m(int what, m0_2 arg) {
    switch (what - 1) {
      case 0:
          return memoizedIsInitialized;
      case 2:
        Object[] objects = new Object[] {"", "", BarcodeResult.class, "", RangeEnum.DEFAULT_RANGE, "", ""};
        String info = "";
        return new v1_2(
            DEFAULT_INSTANCE, info, objects);
      case 3:
          return new ScanResponse();
      case 4:
          return new GenericBuilder(DEFAULT_INSTANCE);
      case 5:
          return DEFAULT_INSTANCE;
      default:
          memoizedIsInitialized = arg != null ? (byte) 1 : (byte) 0;
          return null;
    }
  }
}
