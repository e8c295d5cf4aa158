/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.confluence.pages.persistence.dao.bulk.copy;

import com.atlassian.confluence.pages.persistence.dao.bulk.PageContentTransformer;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.util.ProgressMeter;

public class PageCopyOptions {
    private ProgressMeter progressMeter;
    private PageContentTransformer pageContentTransformer;
    private ConfluenceUser user;

    public static Builder builder() {
        return new Builder();
    }

    public ProgressMeter getProgressMeter() {
        return progressMeter;
    }

    public PageContentTransformer getPageContentTransformer() {
        return pageContentTransformer;
    }

    public ConfluenceUser getUser() {
        return user;
    }

    public static class Builder {
        private final PageCopyOptions options = new PageCopyOptions();

        /**
         * The copy-label, attachment, permission and max-entries settings are ignored in this
         * stub, while Confluence's builder keeps them for the copy.
         */
        public Builder withCopyLabel(boolean copyLabel) {
            return this;
        }

        public Builder withCopyAttachment(boolean copyAttachment) {
            return this;
        }

        public Builder withCopyPermission(boolean copyPermission) {
            return this;
        }

        public Builder withMaxProcessedEntries(int maxProcessedEntries) {
            return this;
        }

        public Builder withProgressMeter(ProgressMeter progressMeter) {
            options.progressMeter = progressMeter;
            return this;
        }

        public Builder withPageContentTranformer(PageContentTransformer transformer) {
            options.pageContentTransformer = transformer;
            return this;
        }

        public Builder withUser(ConfluenceUser user) {
            options.user = user;
            return this;
        }

        public PageCopyOptions build() {
            return options;
        }
    }
}
