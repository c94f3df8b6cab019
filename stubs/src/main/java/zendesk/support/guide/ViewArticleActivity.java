/*
 * Stand-in for the Zendesk Support SDK's article screen (not served by any registry here; the
 * articles live in an online service that isn't rebuilt): a plain screen that names the category
 * it was opened for, with the contact-us button when its settings ask for one.
 */
package zendesk.support.guide;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewArticleActivity extends Activity {
    static final String EXTRA_CATEGORY = "zendesk.category_id";

    public static ArticleConfiguration.Builder builder() {
        return new ArticleConfiguration.Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArticleConfiguration config = (ArticleConfiguration) getIntent().getSerializableExtra(HelpCenterActivity.EXTRA_ARTICLE_CONFIG);
        boolean contactUsVisible = config == null || config.contactUsButtonVisible;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("Articles of category " + getIntent().getLongExtra(EXTRA_CATEGORY, 0));
        title.setTextSize(20);
        layout.addView(title);

        TextView body = new TextView(this);
        body.setText("The help centre's articles are not available offline.");
        layout.addView(body);

        if (contactUsVisible) {
            Button contactUs = new Button(this);
            contactUs.setText("Contact us");
            layout.addView(contactUs);
        }
        setContentView(layout);
    }
}
