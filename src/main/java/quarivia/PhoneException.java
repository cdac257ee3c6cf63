package quarivia;

/**
 * Extends Throwable directly, not Exception, so a catch (Exception) block does not catch it. It is
 * still a checked exception, so methods that throw it must declare it.
 */
public class PhoneException extends Throwable {
     /**
      * Constructs a new exception with <code>null</code> as its detail message.
      */
     public PhoneException() {
          super();
     }

     /**
      * Constructs a new exception with the specified detail message.
      * 
      * @param message
      *            the detail message.
      */
     public PhoneException(String message) {
          super(message);
     }

     /**
      * Constructs a new exception with the specified detail message and cause.
      * 
      * @param message
      *            the detail message.
      * @param cause
      *            the cause (a <code>null</code> value is permitted).
      */
     public PhoneException(String message, Throwable cause) {
          super(message, cause);
     }

     /**
      * Constructs a new exception with the specified cause.
      * 
      * @param cause
      *            the cause (a <code>null</code> value is permitted).
      */
     public PhoneException(Throwable cause) {
          super(cause);
     }


}
