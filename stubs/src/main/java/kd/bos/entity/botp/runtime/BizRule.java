/* Stand-in for the host platform (kd.bos): a business rule. */
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.entity.LocaleString;

public class BizRule {

    public LocaleString getDescription() {
        throw new UnsupportedOperationException("issue 6");
    }
}
