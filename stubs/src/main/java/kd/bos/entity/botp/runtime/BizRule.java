/* Stand-in for the host platform (kd.bos): a business rule, known here by its description. */
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.entity.LocaleString;

public class BizRule {

    private final LocaleString description;

    public BizRule(String description) {
        this.description = new LocaleString(description);
    }

    public LocaleString getDescription() {
        return description;
    }
}
