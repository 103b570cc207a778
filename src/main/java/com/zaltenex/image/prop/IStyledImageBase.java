/*
 * Same two accessors, asset reference and image size, for styled images.
 */
package com.zaltenex.image.prop;

import com.galvedor.Size;
import com.galvedor.prop.AssetReference;

public interface IStyledImageBase {

    AssetReference getAssetReference();

    Size getImageSize();
}
