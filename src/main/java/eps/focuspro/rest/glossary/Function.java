/*
 * Function whose apply may throw the remote-call checked exceptions ResponseException or
 * IOException.
 */
package eps.focuspro.rest.glossary;

import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;

@FunctionalInterface
interface Function<T, R> {
    R apply(T t) throws ResponseException, IOException;
}
