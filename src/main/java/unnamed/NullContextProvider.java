/*
 * A WALA Context with no items: get returns null for every key.
 */
package unnamed;

import com.ibm.wala.ipa.callgraph.Context;
import com.ibm.wala.ipa.callgraph.ContextItem;
import com.ibm.wala.ipa.callgraph.ContextKey;

public final class NullContextProvider implements Context {
    @Override
    public final ContextItem get(ContextKey slot) {
        return null;
    }

}
