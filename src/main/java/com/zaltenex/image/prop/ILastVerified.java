/*
 * Asset-reference listener that also exposes its last image verification result.
 */
package com.zaltenex.image.prop;

import com.zaltenex.image.LastVerified;
import com.galvedor.prop.IAssetReferenceListener;

public interface ILastVerified extends IAssetReferenceListener {

    LastVerified getLastVerified();
}
