package unnamed;

/**
 * Three separate tests on an object. Each implementer defines how they differ.
 */
public interface ObjectChecker {

    public boolean isValid(Object potentialObject);

    public boolean isMatch(Object potentialObject);

    public boolean accepts(Object potentialObject);

}
