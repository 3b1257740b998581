/*
 * Indexes signer infos by their issuer-and-serial selector so a signer can be looked up by an
 * equal selector.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class SignerInfoStore {
    private HashMap signerInfoMap = new HashMap();

    public SignerInfoStore(Collection signerInfos) {
        Iterator it = signerInfos.iterator();
        while (it.hasNext()) {
            SignerInfo signerInfo = (SignerInfo) it.next();
            // Signers with equal selectors share one key, so the later one replaces the earlier
            // one and size counts distinct selectors.
            this.signerInfoMap.put(signerInfo.getSelector(), signerInfo);
        }
    }

    public SignerInfo getSignerInfo(IssuerSerialSelector selector) {
        return (SignerInfo) this.signerInfoMap.get(selector);
    }

    public Collection getSignerInfos() {
        return this.signerInfoMap.values();
    }

    public int size() {
        return this.signerInfoMap.size();
    }
}
