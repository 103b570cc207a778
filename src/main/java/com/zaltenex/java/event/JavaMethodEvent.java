/*
 * Reports a renamed method on a class reference, carrying the old and new names and the signature,
 * as sink event code 21 on that reference.
 */
package com.zaltenex.java.event;

import com.galvedor.event.SinkEvent;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;

public class JavaMethodEvent extends SinkEvent
{
    public final String oldName;
    public final String newName;
    public final String signature;
    
    public JavaMethodEvent(ClassReference classRef, String oldName, String newName, String signature) {
        super((GProp) classRef, 21, null);
        this.oldName = oldName;
        this.newName = newName;
        this.signature = signature;
    }
}
