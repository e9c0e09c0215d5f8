/*
 * Extends the standard Flutter codec so the two wakelock message types travel as a tag byte
 * followed by a one-element list holding their flag. Reading reverses this, and any other tag or
 * value falls through to the superclass.
 */
package unnamed;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

// Tag 129 (-127 as byte) carries a ToggleMessage, tag 130 (-126) an IsEnabledMessage.
public final class ToggleMessageCodec extends StandardMessageCodec {
   @Override
   public final Object readValueOfType(byte type, ByteBuffer buffer) {
      Objects.requireNonNull(buffer, "buffer");
      if (type != -127) {
         if (type != -126) {
            return super.readValueOfType(type, buffer);
         } else {
            // A payload that is not a List decodes to null rather than throwing; an empty list
            // throws IndexOutOfBoundsException and a non-Boolean element ClassCastException.
            Object value = this.readValue(buffer);
            List list = null;
            if (value instanceof List) {
               list = (List)value;
            }

            if (list != null) {
               return new IsEnabledMessage((Boolean)list.get(0));
            }

            return null;
         }
      } else {
         Object value = this.readValue(buffer);
         List list = null;
         if (value instanceof List) {
            list = (List)value;
         }

         if (list != null) {
            return new ToggleMessage((Boolean)list.get(0));
         } else {
            return null;
         }
      }
   }

   @Override
   public final void writeValue(ByteArrayOutputStream stream, Object value) {
      Objects.requireNonNull(stream, "stream");
      if (value instanceof ToggleMessage) {
         stream.write(129);
         // The list is written through writeValue again, so the flag uses the standard encoding
         // and a null flag becomes the standard null value.
         this.writeValue(stream, Collections.singletonList(((ToggleMessage)value).enable));
      } else if (value instanceof IsEnabledMessage) {
         stream.write(130);
         this.writeValue(stream, Collections.singletonList(((IsEnabledMessage)value).enabled));
      } else {
         super.writeValue(stream, value);
      }
   }
}
