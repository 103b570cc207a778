/*
 * Exposes an image property's asset reference and its image size.
 */
package com.zaltenex.image.prop;

import com.galvedor.Size;
import com.galvedor.prop.AssetReference;

public interface IImagesBase {

    AssetReference getAssetReference();

    Size getImageSize();
}
