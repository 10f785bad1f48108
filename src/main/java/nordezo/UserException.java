package nordezo;

/**
 * Signals an input error of the user; its message is shown to him.
 */
public class UserException extends Exception {

    public UserException(String mess) {
        super(mess);
    }
}
