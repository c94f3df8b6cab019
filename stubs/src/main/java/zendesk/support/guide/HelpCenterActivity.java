/*
 * Stand-in for the Zendesk Support SDK's help-centre screen (not served by any registry here; the
 * help centre is an online service that isn't rebuilt): a plain screen that lists the article
 * categories it was opened with, and the contact-us button when its settings ask for one.
 */
package zendesk.support.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HelpCenterActivity extends Activity {
    static final String EXTRA_CONFIG = "zendesk.help_center_config";
    static final String EXTRA_ARTICLE_CONFIG = "zendesk.article_config";

    public static HelpCenterConfiguration.Builder builder() {
        return new HelpCenterConfiguration.Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HelpCenterConfiguration config = (HelpCenterConfiguration) getIntent().getSerializableExtra(EXTRA_CONFIG);
        if (config == null) {
            config = (HelpCenterConfiguration) builder().config();
        }
        final ArticleConfiguration articleConfig = (ArticleConfiguration) getIntent().getSerializableExtra(EXTRA_ARTICLE_CONFIG);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("Help Centre");
        title.setTextSize(22);
        layout.addView(title);

        for (final long categoryId : config.categoryIds) {
            Button category = new Button(this);
            category.setText("Articles of category " + categoryId);
            category.setOnClickListener(v -> {
                Intent intent = new Intent(this, ViewArticleActivity.class);
                intent.putExtra(ViewArticleActivity.EXTRA_CATEGORY, categoryId);
                if (articleConfig != null) {
                    intent.putExtra(EXTRA_ARTICLE_CONFIG, articleConfig);
                }
                startActivity(intent);
            });
            layout.addView(category);
        }

        if (config.contactUsButtonVisible) {
            Button contactUs = new Button(this);
            contactUs.setText("Contact us");
            layout.addView(contactUs);
        }
        setContentView(layout);
    }
}
