package jp.co.weltalin.android.yssens;

/**
 * A link as (sec, slk, pos). Two triples are equal when all three parts are, so a link can be
 * found in BeaconSender's lists and sets. The sender that makes it is not part of its value.
 */
class ValueTriple {
    final String firstPart;
    final String secondPart;
    final String thirdPart;

    /**
     * The owner is not stored, so it has no part in equals or hashCode.
     */
    ValueTriple(BeaconSender owner, String firstPart, String secondPart, String thirdPart) {
        this.firstPart = firstPart;
        this.secondPart = secondPart;
        this.thirdPart = thirdPart;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ValueTriple)) {
            return false;
        }
        ValueTriple other = (ValueTriple) obj;
        return equal(firstPart, other.firstPart) && equal(secondPart, other.secondPart)
                && equal(thirdPart, other.thirdPart);
    }

    private static boolean equal(String a, String b) {
        // Two nulls are equal; null never equals a string.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the same three strings, nulls included, give the same hash.
        return java.util.Arrays.hashCode(new Object[] {firstPart, secondPart, thirdPart});
    }
}
