/*
 * Turns the subclass's getSubOperations list into a cached array on the first getSubLinkInfos
 * call. It also builds a parallel enabled flag for each entry, all starting as true, and
 * VSLinkInfo.applyLink runs only the entries whose flag is set.
 */
package com.zaltenex.vs.link;

import java.util.List;

/**
 * Internal class.
 */
public abstract class VSSubLinkInfo {

    /**
     * Null until getSubLinkInfos first runs; it then has one entry per sub link.
     */
    boolean[] enabled;

    private VSLinkInfo<?>[] subLinkInfos;

    VSLinkInfo<?>[] getSubLinkInfos() {
        if (subLinkInfos == null) {
            List<VSLinkInfo<?>> subList = getSubOperations();
            int count = subList.size();
            this.subLinkInfos = subList.toArray(new VSLinkInfo<?>[count]);
            enabled = new boolean[count];
            while (--count >= 0) {
                enabled[count] = true;
            }
        }
        return subLinkInfos;
    }

    public abstract List<VSLinkInfo<?>> getSubOperations();
}
