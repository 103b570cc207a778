/*
 * Single callback receiving the resource delta for a changed project.
 */
package com.zaltenex.project;

import org.eclipse.core.resources.IResourceDelta;

/**
 * Project listener
 *
 */
public interface IProjectListener {
	void onProjectChanged(final IResourceDelta delta);
}
