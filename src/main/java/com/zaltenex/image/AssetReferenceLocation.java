package com.zaltenex.image;

import com.galvedor.Position;
import com.galvedor.prop.AssetReference;

/**
 * Named entries come first, sorted by name; unnamed entries follow, top to bottom, then left to right.
 */
public class AssetReferenceLocation implements Comparable<AssetReferenceLocation> {
	public AssetReference ref;
	public Position location;
	public String name;

	@Override
	public int compareTo(AssetReferenceLocation other) {
		if (name != null && other.name != null) return name.compareTo(other.name);
		if (name != null || other.name != null) return name != null ? -1 : 1;
		// Subtraction works only while the coordinate differences stay within int range.
		int compare = this.location.y - other.location.y;
		if (compare == 0) compare = this.location.x - other.location.x;
		return compare;
	}
}
