/*
 * Stand-in for the Zendesk Support SDK's Configuration (not served by any registry here): a
 * screen's settings, handed to another screen when it is shown.
 */
package zendesk.configurations;

import java.io.Serializable;

public interface Configuration extends Serializable {
}
