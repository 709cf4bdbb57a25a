package com.lanvovik.core.internal;

import java.net.URL;

/**
 * Product values that a product plug-in supplies to the core code.
 */
public interface IProductResources {
	public URL getReportXmlUrl();
}
