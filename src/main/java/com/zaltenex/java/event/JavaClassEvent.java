package com.zaltenex.java.event;

import com.zaltenex.java.prop.IClassReferenceListener;
import com.galvedor.event.SinkEvent;
import com.galvedor.prop.GProp;

/**
 * Sink event for a property that listens to a Java class reference.
 */

public class JavaClassEvent extends SinkEvent
{
    public JavaClassEvent(GProp<?> property)
    {
        // The event is created first and the type check runs afterwards, because super must be the
        // first call.
        super(property, 20, null);
        if (!(property instanceof IClassReferenceListener)) {
            throw new IllegalArgumentException("prop is not IClassReferenceListener");
        }
    }
}
