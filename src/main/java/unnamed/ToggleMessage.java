/*
 * Immutable message carrying the nullable enable flag of a toggle request, read and written by
 * ToggleMessageCodec. equals and hashCode compare and hash a one-element list of the flag, so two
 * instances with null flags are equal.
 */
package unnamed;

import java.util.Collections;
import java.util.Objects;

public final class ToggleMessage {
   public final Boolean enable;

   /**
    * Leaves the flag null, which the codec encodes as a null list element.
    */
   public ToggleMessage() {
      this(null);
   }

   @Override
   public final boolean equals(Object other) {
      if (!(other instanceof ToggleMessage)) {
         return false;
      } else if (this == other) {
         return true;
      } else {
         return Objects.deepEquals(Collections.singletonList(this.enable), Collections.singletonList(((ToggleMessage)other).enable));
      }
   }

   @Override
   public final int hashCode() {
      return Collections.singletonList(this.enable).hashCode();
   }

   public ToggleMessage(Boolean enable) {
      super();
      this.enable = enable;
   }

   @Override
   public final String toString() {
      return "ToggleMessage(enable=" + this.enable + ')';
   }
}
