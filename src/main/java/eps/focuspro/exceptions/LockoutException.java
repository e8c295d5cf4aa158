/*
 * Checked exception with no message or fields; only its type carries meaning.
 */
package eps.focuspro.exceptions;

public class LockoutException extends Exception {

}
