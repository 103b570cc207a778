/*
 * Gives implementers a default getVSLinkInfo offering one participant link, a VSLinkVirtualSpace
 * built with its no-argument constructor.
 */
package com.zaltenex.vs.link;

public interface IVSParticipantLinkEnabler extends IVSLinkEnabler {

    public static final VSLinkInfo<?>[] VIRTUALSPACE_PARTICIPANT_LINK_ENABLER = new VSLinkInfo<?>[] {
            new VSLinkVirtualSpace(),
    };

    @Override
    default VSLinkInfo<?>[] getVSLinkInfo() {
        return VIRTUALSPACE_PARTICIPANT_LINK_ENABLER;
    }

}
