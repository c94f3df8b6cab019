/*
 * Stand-in for the Zendesk Support SDK's help-centre settings (not served by any registry here):
 * the article categories to list and whether a contact-us button shows; show() opens the
 * stand-in help-centre screen with them.
 */
package zendesk.support.guide;

import android.content.Context;
import android.content.Intent;

import zendesk.configurations.Configuration;

public class HelpCenterConfiguration implements Configuration {
    final long[] categoryIds;
    final boolean contactUsButtonVisible;

    HelpCenterConfiguration(long[] categoryIds, boolean contactUsButtonVisible) {
        this.categoryIds = categoryIds;
        this.contactUsButtonVisible = contactUsButtonVisible;
    }

    public static class Builder {
        private long[] categoryIds = new long[0];
        private boolean contactUsButtonVisible = true;

        public Builder withArticlesForCategoryIds(Long... ids) {
            categoryIds = new long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                categoryIds[i] = ids[i];
            }
            return this;
        }

        public Builder withContactUsButtonVisible(boolean visible) {
            contactUsButtonVisible = visible;
            return this;
        }

        public Configuration config() {
            return new HelpCenterConfiguration(categoryIds, contactUsButtonVisible);
        }

        /** Opens the help centre; the configurations given are handed on to the screens it opens. */
        public void show(Context context, Configuration... configs) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            intent.putExtra(HelpCenterActivity.EXTRA_CONFIG, config());
            for (Configuration c : configs) {
                if (c instanceof ArticleConfiguration) {
                    intent.putExtra(HelpCenterActivity.EXTRA_ARTICLE_CONFIG, c);
                }
            }
            context.startActivity(intent);
        }
    }
}
