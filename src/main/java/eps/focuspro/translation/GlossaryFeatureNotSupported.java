/*
 * Unchecked exception with a fixed message, thrown by GoogleApi whenever a glossary URL is
 * requested.
 */
package eps.focuspro.translation;

class GlossaryFeatureNotSupported extends RuntimeException {
    GlossaryFeatureNotSupported() {
        super("Google glossaries are not supported yet");
    }
}
