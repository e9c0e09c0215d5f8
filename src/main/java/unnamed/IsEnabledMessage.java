/*
 * Immutable reply carrying a nullable flag for whether the wakelock is enabled, built by the
 * isEnabled channel handler. equals and hashCode go through one-element lists, so two instances
 * whose flags are both null compare equal and hash alike.
 */
package unnamed;

import java.util.Collections;
import java.util.Objects;

public final class IsEnabledMessage {
   public final Boolean enabled;

   /**
    * Leaves the flag null, which the codec writes as a null list element.
    */
   public IsEnabledMessage() {
      this(null);
   }

   @Override
   public final boolean equals(Object other) {
      if (!(other instanceof IsEnabledMessage)) {
         return false;
      } else if (this == other) {
         return true;
      } else {
         return Objects.deepEquals(Collections.singletonList(this.enabled), Collections.singletonList(((IsEnabledMessage)other).enabled));
      }
   }

   @Override
   public final int hashCode() {
      return Collections.singletonList(this.enabled).hashCode();
   }

   public IsEnabledMessage(Boolean enabled) {
      super();
      this.enabled = enabled;
   }

   @Override
   public final String toString() {
      return "IsEnabledMessage(enabled=" + this.enabled + ')';
   }
}
