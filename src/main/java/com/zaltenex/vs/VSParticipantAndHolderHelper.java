package com.zaltenex.vs;

import com.zaltenex.vs.prop.EditorVirtualSpace;

/**
 * Simple class to help keep track of VirtualSpace connections between the holder and participants.
 */
public class VSParticipantAndHolderHelper {
    /**
     * The resolved <code>EditorVirtualSpace</code>.
     */
    public EditorVirtualSpace virtualSpace;
    /**
     * The reference of the participant.
     */
    public String participantReference;
}
