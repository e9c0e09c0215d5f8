package unnamed;

import common.Utils;

/**
 * Value object for the isEnabled reply; enabled may be null, and equality and hash both go through
 * a one-element list of it.
 */
public final class IsEnabledMessage {
   public final Boolean enabled;

   public IsEnabledMessage() {
      this((Boolean)null);
   }

   @Override
   public final boolean equals(Object other) {
      if (!(other instanceof IsEnabledMessage)) {
         return false;
      } else if (this == other) {
         return true;
      } else {
         return MessageUtils.deepEquals(Utils.listOf(this.enabled), Utils.listOf(((IsEnabledMessage)other).enabled));
      }
   }

   @Override
   public final int hashCode() {
      return Utils.listOf(this.enabled).hashCode();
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
