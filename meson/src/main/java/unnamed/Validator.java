/*
 * Static checks used while loading XML. Each check warns through Log with a message key and a
 * context string, and where it returns a value it substitutes a usable one instead of failing,
 * such as a generated id, a clamped number or the first allowed enum value. Generated ids share
 * idPrefix and the decrementing idCounter, so each call to nextId yields a new id within one run.
 */
package unnamed;

/**
 * XML sanity checker.
 */
public final class Validator
{
    /**
     * Counter and time-based prefix for generated ids.
     */
    public static int idCounter = -1000;
    /**
     * "u" followed by the current time in seconds minus a fixed offset, in hex.
     */
    public static String idPrefix = "u" + Long.toHexString((System.currentTimeMillis() / 1000L) - 1009152000L);
    public static String requireId(String context, String id) {
        if (id == null || id.equals("")) { Log.warn(Validator.class, "idRequired", context); return nextId(); } return id;
    }
    /**
     * Pre-decrements a negative counter, so the first id is idPrefix followed by -1001.
     */
    public static String nextId() { return idPrefix + (--idCounter); }
    public static String requireAttr(String context, String attr) {
        // A null or empty attribute is replaced by the placeholder -?- after a warning.
        if (attr == null || attr.equals("")) { Log.warn(Validator.class, "attrRequired", context); return "-?-"; } return attr; }
    public static void requireAlternative(String context, String attr1, String attr2) {
        boolean missing1 = attr1 == null || attr1.equals("");
        boolean missing2 = attr2 == null || attr2.equals("");
        // Warns when both values are missing or both are present, so exactly one is required.
        if (missing1 == missing2) Log.warn(Validator.class, "alternativeRequired", context); }

    public static void requireAlternativeObjects(String context, Object attr1, Object attr2) {
        boolean missing1 = attr1 == null;
        boolean missing2 = attr2 == null;
        if (missing1 == missing2) Log.warn(Validator.class, "alternativeRequired", context); }

    public static void checkMutualExclusion(String context, String attr1, String attr2) {
        // Warns only when both are non-null.
        if (attr1 != null && attr2 != null) { Log.warn(Validator.class, "attrMutualExclusion", context); } }
    public static void requireEither(String context, Object child1, Object child2) {
        if (child1 == null && child2 == null) { Log.warn(Validator.class, "eitherRequired", context); } }
    public static void requirePair(String context, Object child1, Object child2) {
        // Warns when exactly one of the two is present.
        if ((child1 == null) != (child2 == null)) { Log.warn(Validator.class, "pairRequired", context); } }
    public static int checkRangeInt(String context, int val, int lo, int hi) {
        // Clamps to [lo, hi] with a warning: 120 with a range of 0 to 100 returns 100.
        if (val < lo) { Log.warn(Validator.class, "rangeCheck", context + " < " + lo); return lo; }
        else if (val > hi) { Log.warn(Validator.class, "rangeCheck", context + " > " + hi); return hi; }
        return val; } public static float checkRangeFloat(String context, float val, float lo, float hi) {
        if (val < lo) { Log.warn(Validator.class, "rangeCheck", context + " < " + lo); return lo; }
        else if (val > hi) { Log.warn(Validator.class, "rangeCheck", context + " > " + hi); return hi; }
        return val; } public static Float checkRangeFloatObject(String context, Float val, float lo, float hi) {
        // A null value is passed through without a warning.
        if (val == null) return null;
        else if (val < lo) { Log.warn(Validator.class, "rangeCheck", context + " < " + lo); return new Float(lo); }
        else if (val > hi) { Log.warn(Validator.class, "rangeCheck", context + " > " + hi); return new Float(hi); }
        return val; } public static String checkEnum(String context, String value, String allowedValues) {
        // allowedValues must start and end with semicolons, as in ;low;high;. On a miss the first
        // entry, low, is returned.
        if (allowedValues.indexOf(";" + value + ";") == -1) {
            Log.warn(Validator.class, "enumCheck", context, allowedValues);
            String trimmedValues = allowedValues.substring(1);
            return trimmedValues.substring(0, trimmedValues.indexOf(";")); }
        return value; } public static void reportUnexpectedChild(String context, Object child) {
        // child must be non-null, since its toString is logged.
        Log.warn(Validator.class, "unexpectedChild", context, child.toString()); }
    public static Object checkDuplicateChild(String context, Object oldParent, Object newParent) {
        // The first parent wins, and the duplicate is reported.
        if (oldParent != null) { Log.warn(Validator.class, "duplicateChild", context); return oldParent; }
        // trimUnderscores turns _a_b_ into " a b " and then trims it to a b.
        return newParent; } public static String trimUnderscores(String v) { return v.replace('_', ' ').trim(); } public static String sanitizeId(String id)
    {
        if (id == null || id.length() <= 0) return nextId();
        StringBuffer buf = new StringBuffer(id.length());
        char[] chars = id.toCharArray(); for (int i = 0; i < chars.length; i++) {
            // Spaces become underscores, ASCII letters, digits and underscores are kept, and
            // everything else is dropped, so my id! becomes my_id; an empty result falls back to
            // nextId.
            if (chars[i] == ' ') buf.append('_'); else if ("0123456789_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(chars[i]) >= 0)
                buf.append(chars[i]); } if (buf.length() > 0) return buf.toString(); return nextId(); }}
