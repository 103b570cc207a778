// Stand-in for the runtime library type com.galvedor.prop.PropMgrInfoProviderAdapter (no registry serves it).
package com.galvedor.prop;

import com.galvedor.text.IKStringInfoProvider;

/**
 * The information a property manager gives when texts are rendered for its client; the defaults
 * resolve nothing (no reference property, no target language, pixel ratio 1).
 */
public class PropMgrInfoProviderAdapter implements IKStringInfoProvider {

	@Override
	public GProp<?> getResolveReferenceProperty() {
		return null;
	}

	@Override
	public double getDPR() {
		return 1.0;
	}

	@Override
	public String getTargetLanguageCode() {
		return null;
	}

	@Override
	public String getResourcePrefix() {
		return "";
	}

}
