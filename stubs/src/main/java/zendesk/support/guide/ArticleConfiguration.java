/*
 * Stand-in for the Zendesk Support SDK's article screen settings (not served by any registry
 * here): whether the article screen offers a contact-us button.
 */
package zendesk.support.guide;

import zendesk.configurations.Configuration;

public class ArticleConfiguration implements Configuration {
    final boolean contactUsButtonVisible;

    ArticleConfiguration(boolean contactUsButtonVisible) {
        this.contactUsButtonVisible = contactUsButtonVisible;
    }

    public static class Builder {
        private boolean contactUsButtonVisible = true;

        public Builder withContactUsButtonVisible(boolean visible) {
            contactUsButtonVisible = visible;
            return this;
        }

        public Configuration config() {
            return new ArticleConfiguration(contactUsButtonVisible);
        }
    }
}
