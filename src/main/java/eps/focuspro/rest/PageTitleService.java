/*
 * Turns every page returned for a space into a TitleNodeDto carrying the page id, its title and a
 * numeric hash of the trimmed title, rendered as a string. An unknown space key yields an empty
 * list, not an error. TranslationResources uses these nodes as the title nodes of page-tree
 * requests.
 */
package eps.focuspro.rest;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import eps.focuspro.rest.dto.TitleNodeDto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PageTitleService {

    private final SpaceManager spaceManager;
    private final PageManager pageManager;

    public PageTitleService(SpaceManager spaceManager, PageManager pageManager) {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
    }

    public List<TitleNodeDto> getPageTitleNodes(String spaceKey) {
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null) {
            return new ArrayList<>();
        }
        List<Page> pages = pageManager.getPages(space, true);
        return pages.stream().map(page -> {
            TitleNodeDto titleNodeDto = new TitleNodeDto();
            titleNodeDto.isPageTitle = true;
            titleNodeDto.pageId = page.getId();
            titleNodeDto.originalText = page.getTitle();
            titleNodeDto.hash = createHash(titleNodeDto.originalText);
            return titleNodeDto;
        }).collect(Collectors.toList());
    }

    /**
     * Computes hash = hash * 31 + char over the trimmed title, since (hash << 5) - hash is 31 *
     * hash, with int overflow wrapping; this equals String.hashCode of the trimmed text. For "ab":
     * 0 → 97 → 97 * 31 + 98 = 3105, returned as "3105".
     */
    private String createHash(String pageTitle) {
        int hash = 0;
        String trimmedText = pageTitle.trim();
        // Whitespace-only titles hash to "0", the same as empty ones, and titles differing only in
        // surrounding spaces share a hash.
        if (trimmedText.length() == 0) {
            return Integer.toString(hash);
        }
        for (int i = 0; i < trimmedText.length(); i++) {
            hash = (hash << 5) - hash + trimmedText.charAt(i);
            hash |= 0; //Assure int32 bit number
        }
        return Integer.toString(hash);
    }
}
