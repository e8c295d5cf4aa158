/*
 * Rewrites rendered page XHTML for PDF and Word exports and passes every other rendering through
 * unchanged. transform first reads the whole reader into a string, then checks the render
 * context's output type. Only for an export of an AbstractPage entity does it hand the HTML, the
 * page and the language from CookieService to PageTransformer. Any exception in that step is
 * logged as a warning and the untouched HTML is returned instead.
 */
package eps.focuspro.page.transform.export;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.atlassian.confluence.pages.AbstractPage;

import eps.focuspro.ect.utils.CookieService;
import eps.focuspro.page.transform.PageTransformer;
import eps.focuspro.translation.Language;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportTransformer implements Transformer {
    private final CookieService cookieService;
    private final PageTransformer pageTransformer;

    private static final Logger log = LoggerFactory.getLogger(ExportTransformer.class);

    public ExportTransformer(CookieService cookieService, PageTransformer pageTransformer) {
        this.cookieService = cookieService;
        this.pageTransformer = pageTransformer;
    }

    @Override
    public String transform(final Reader reader, final ConversionContext context) throws XhtmlException {
        // Read before the try, so a read failure reaches the caller as XhtmlException instead of
        // being swallowed below; this string is also the fallback result.
        final String html = toString(reader);
        try {
            if (!isExport(context)) {
                return html;
            }
            if (context.getEntity() instanceof AbstractPage) {
                final AbstractPage page = (AbstractPage) context.getEntity();
                final Language language = this.cookieService.getSelectedLanguage();
                return this.pageTransformer.transform(page, html, language);
            }
        } catch (Exception e) {
            log.warn("Unable to transform entity", e);
        }
        return html;
    }

    private boolean isExport(final ConversionContext conversionContext) {
        // Compared against the string values of the two export types; any other output type,
        // including null, gives false.
        final String type = conversionContext.getRenderContext().getOutputType();
        return ConversionContextOutputType.PDF.value().equals(type) || ConversionContextOutputType.WORD.value().equals(type);
    }

    private String toString(final Reader reader) throws XhtmlException {
        try {
            return IOUtils.toString(reader);
        } catch (final IOException e) {
            throw new XhtmlException("Unable to convert reader to string", e);
        }
    }
}
