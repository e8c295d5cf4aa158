/*
 * Reads the user's selected language from a cookie, either from the current Struts servlet request
 * or from JAX-RS request headers. Both paths pass the cookie value to toLanguage, so callers get
 * null when the cookie is absent or malformed.
 */
package eps.focuspro.ect.utils;

import eps.focuspro.translation.Language;
import eps.focuspro.translation.LanguageSupport;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CookieService {
    private static final Logger log = LoggerFactory.getLogger(CookieService.class);
    private static final String SELECTED_LANGUAGE_COOKIE = "ectSelectedLanguage";

    @Nullable
    public Language getSelectedLanguage() {
        Optional<Cookie> optionalCookie = getSelectedLanguageCookie();
        // Yields null when there is no request, no cookies or no matching cookie; if several
        // cookies share the name, the first one wins.
        return optionalCookie.map(cookie -> toLanguage(cookie.getValue())).orElse(null);
    }

    @Nullable
    public Language getSelectedLanguage(HttpHeaders headers) {
        javax.ws.rs.core.Cookie cookie = headers.getCookies().get(SELECTED_LANGUAGE_COOKIE);
        if (cookie == null) return null;
        return toLanguage(cookie.getValue());
    }

    private Optional<Cookie> getSelectedLanguageCookie() {
        return Arrays.stream(getCookiesOfRequest())
                .filter(c -> c.getName().equals(SELECTED_LANGUAGE_COOKIE))
                .findFirst();
    }

    @Nonnull
    private Cookie[] getCookiesOfRequest() {
        HttpServletRequest request = getRequest();
        Cookie[] noCookies = new Cookie[0];
        if (request == null) return noCookies;

        Cookie[] cookies = request.getCookies();
        // getCookies may return null when the request has no cookies; the empty array keeps the
        // stream in getSelectedLanguageCookie working.
        if (cookies == null) return noCookies;
        return cookies;
    }

    private Language toLanguage(String cookieValue) {
        // split takes a regex, hence the escaped dot. Example: "de.DE" gives "de" and "DE"; "de"
        // or "de.DE.x" gives null.
        String[] split = cookieValue.split("\\.");
        if (split.length == 2) {
            return LanguageSupport.fromLanguageTag(split[0], split[1], false);
        } else {
            return null;
        }
    }

    private static HttpServletRequest getRequest() {
        try {
            // Probing for the class first turns a missing Struts class into a logged error and a
            // null request, so both cookie lookups then return null.
            Class.forName("org.apache.struts2.ServletActionContext");
            return ServletActionContext.getRequest();
        } catch (ClassNotFoundException e) {
            log.error("Class not found. This normally happens when using Confluence 7 or older. "
                            + "Translating page exports is no longer supported with Confluence 7 or older.",
                    e);
            return null;
        }
    }
}
