/*
 * Holder for a single message string, which Jackson writes to JSON under the key message.
 */
package eps.focuspro.rest.glossary;

import org.codehaus.jackson.annotate.JsonProperty;

class ResponseMessage {
    @JsonProperty
    String message;

    public ResponseMessage(String message) {
        this.message = message;
    }
}
