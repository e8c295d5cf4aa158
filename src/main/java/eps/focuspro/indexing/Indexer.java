package eps.focuspro.indexing;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.search.ConfluenceIndexer;

/**
 * Thin wrapper around ConfluenceIndexer; the package-private constructor limits creation to this
 * package.
 */
public class Indexer {
    private final ConfluenceIndexer confluenceIndexer;

    Indexer(ConfluenceIndexer confluenceIndexer) {
        this.confluenceIndexer = confluenceIndexer;
    }

    /**
     * Reindex the given object
     * @param searchable an entity to reindex
     */
    public void reindex(Searchable searchable) {
        confluenceIndexer.reIndex(searchable);
    }
}
