/*
 * Holds contact strings (organization, title, first and last name, phone) together with a lower
 * and an upper BoundValue. The strings start empty, and both bound getters return BoundValue's
 * default instance for a null field. m follows the same dispatch as the other message classes here
 * and uses GenericBuilder as the builder.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v1_2;

public final class ContactDetails extends m0_2 implements m1_2 {

    private static final ContactDetails DEFAULT_INSTANCE;

    static {
        ContactDetails instance = new ContactDetails();
        DEFAULT_INSTANCE = instance;
        m0_2.h(ContactDetails.class, instance);
    }

    /**
     * Only the strings are set here; both bounds stay null, and the bound getters cover that case.
     */
    public ContactDetails() {
        organization = "";
        title = "";
        firstName = "";
        lastName = "";
        phone = "";
    }

    public static ContactDetails getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Keeps no init byte: methodToInvoke 1 always returns 1, and the default branch returns null
     * without looking at arg1.
     */
    @Override
    public final Object m(int methodToInvoke, m0_2 arg1) {
        switch (methodToInvoke - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects =
                        new Object[]{
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                        };
                String info =
                        "";
                return new v1_2(DEFAULT_INSTANCE, info, objects);
            case 3:
                return new ContactDetails();
            case 4:
                return new GenericBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    private int bitField0;
    private BoundValue lowerBound;
    private String organization;
    private String title;
    private String firstName;
    private String lastName;
    private String phone;

    /**
     * A null upperBound yields the same object as BoundValue.getDefaultInstance(), so through this
     * getter an unset bound looks like a default one.
     */
    public final BoundValue getUpperBound() {
        BoundValue bound = upperBound;
        return bound == null ? BoundValue.getDefaultInstance() : bound;
    }

    private BoundValue upperBound;

    public final BoundValue getLowerBound() {
        BoundValue bound = lowerBound;
        return bound == null ? BoundValue.getDefaultInstance() : bound;
    }

    public final String getTitle() {
        return title;
    }

    public final String getFirstName() {
        return firstName;
    }

    public final String getLastName() {
        return lastName;
    }

    public final String getPhone() {
        return phone;
    }

    public final String getOrganization() {
        return organization;
    }
}
