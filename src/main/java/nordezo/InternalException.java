/*
 * Checked exception carrying a message for an internal consistency error.
 */
package nordezo;

public class InternalException extends Exception {

    public InternalException(String mess) {
        super(mess);
    }
}
