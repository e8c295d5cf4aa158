/*
 * Checked exception whose message asks for a valid key for the named API.
 */
package eps.focuspro.rest;

public class IllegalApiKeyException extends Exception {
    public IllegalApiKeyException(String api) {
        super(String.format("Please provide a valid %s authorisation key", api));
    }
}
