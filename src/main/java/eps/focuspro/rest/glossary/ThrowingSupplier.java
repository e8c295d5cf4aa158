/*
 * Supplier whose get may throw IOException or ResponseException, so withErrorHandling can wrap
 * remote calls directly.
 */
package eps.focuspro.rest.glossary;

import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;

interface ThrowingSupplier<R> {
    R get() throws IOException, ResponseException;
}
