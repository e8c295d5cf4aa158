/*
 * Stand-in for what Confluence does around the plugin when pages change: trashing and copying
 * pages (with their events), and the search index that the plugin's extractors feed.
 */
package focuspro.stubs;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.event.events.content.page.PageCopyEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.persistence.dao.bulk.PageContentTransformer;
import com.atlassian.confluence.pages.persistence.dao.bulk.copy.PageCopyOptions;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.event.api.EventPublisher;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class HostEvents implements ConfluenceIndexer {
    private final Site site;
    private final EventPublisher eventPublisher;
    final List<Extractor2> extractors = new CopyOnWriteArrayList<>();
    private final Map<Long, String> index = new ConcurrentHashMap<>();

    HostEvents(Site site, EventPublisher eventPublisher) {
        this.site = site;
        this.eventPublisher = eventPublisher;
        site.events = this;
    }

    /** Moves a page to the trash. */
    public boolean trash(long pageId) {
        AbstractPage page = site.pages.remove(pageId);
        if (!(page instanceof Page)) {
            return false;
        }
        index.remove(pageId);
        eventPublisher.publish(new PageTrashedEvent((Page) page));
        return true;
    }

    /** Copies a single page next to itself, as Confluence's copy button does. */
    public Page copySinglePage(long pageId) {
        Page source = site.getPage(pageId);
        if (source == null) {
            return null;
        }
        Page copy = newPage(source, source.getParent(), "Copy of " + source.getTitle());
        copy.setBodyAsString(source.getBodyAsString());
        eventPublisher.publish(new PageCreateEvent(copy, Collections.singletonMap("idOfPageToCopy", Long.toString(pageId))));
        return copy;
    }

    /** Copies a page under the parent, running the options' content transformer on the copy. */
    void copyPage(PageCopyOptions options, Page source, Page parent) {
        Page copy = newPage(source, parent, source.getTitle());
        PageContentTransformer transformer = options.getPageContentTransformer();
        copy.setBodyAsString(transformer == null ? source.getBodyAsString()
                : transformer.transform(source.getBodyAsString(), source, copy));
        eventPublisher.publish(new PageCopyEvent(source, copy));
        if (options.getProgressMeter() != null) {
            options.getProgressMeter().setCompletedSuccessfully(true);
            options.getProgressMeter().setStatus("{\"destinationUrl\": \"/pages/viewpage.action?pageId=" + copy.getId() + "\"}");
        }
    }

    private Page newPage(Page source, Page parent, String title) {
        Page copy = new Page();
        copy.setId(site.newId());
        copy.setTitle(title);
        copy.setSpace(source.getSpace());
        copy.setParent(parent);
        site.pages.put(copy.getId(), copy);
        return copy;
    }

    /** A page's index text is its body text and what the extractors add; a space reindexes its pages. */
    @Override
    public void reIndex(Searchable searchable) {
        if (searchable instanceof Space) {
            site.getPages((Space) searchable, true).forEach(this::reIndex);
            return;
        }
        AbstractPage page = site.getAbstractPage(searchable.getId());
        if (page != null) {
            StringBuilder text = new StringBuilder(page.getBodyAsStringWithoutMarkup()).append(' ');
            extractors.forEach(extractor -> text.append(extractor.extractText(page)));
            index.put(page.getId(), text.toString().toLowerCase(Locale.ROOT));
        }
    }

    /** The ids of the pages whose index text holds the word. */
    public List<Long> search(String word) {
        String lower = word.toLowerCase(Locale.ROOT);
        return index.entrySet().stream()
                .filter(entry -> entry.getValue().contains(lower))
                .map(Map.Entry::getKey).sorted().collect(Collectors.toList());
    }
}
