package unnamed;

/**
 * An on-screen keyboard's handler: showKeyboard takes "true" or "false", setKeyboardLayer a layer name.
 * Each implementer defines isValid.
 */
public interface ObjectChecker {

    public boolean isValid(Object potentialObject);

    public boolean setKeyboardLayer(Object potentialObject);

    public boolean showKeyboard(Object potentialObject);

}
