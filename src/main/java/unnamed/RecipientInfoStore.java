/*
 * Indexes recipients by their selector in a HashMap, so lookups rely on the selector's equals and
 * hashCode. When selectors repeat, the later recipient replaces the earlier one, and size can then
 * be smaller than the input collection.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class RecipientInfoStore {
    private HashMap recipientsById = new HashMap();

    /**
     * Returns null when no recipient has an equal selector.
     */
    public BaseRecipientInfo getRecipient(KeyIdCertSelector selector) {
        return (BaseRecipientInfo) recipientsById.get(selector);
    }

    public RecipientInfoStore(Collection recipientInfos) {
        Iterator it = recipientInfos.iterator();
        while (it.hasNext()) {
            BaseRecipientInfo info = (BaseRecipientInfo) it.next();
            recipientsById.put(info.getSelector(), info);
        }
    }

    public int size() {
        return recipientsById.size();
    }

    public Collection getRecipients() {
        return recipientsById.values();
    }
}
