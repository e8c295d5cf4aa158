/*
 * Common read-only view of a glossary from any translation API.
 */
package eps.focuspro.translation.dtos;

import eps.focuspro.translation.Api;

public interface Glossary {
    Api getApi();

    String getId();

    String getName();

    String getSourceLanguage();

    String getTargetLanguage();
}
