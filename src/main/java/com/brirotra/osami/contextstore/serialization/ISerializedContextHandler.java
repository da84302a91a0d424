package com.brirotra.osami.contextstore.serialization;

import com.brirotra.osami.api.context.IContextHandler;

/**
 * A handler that can be registered as OSGi service at the context store
 * by the context store OSGi bundle activator.
 *
 */
public interface ISerializedContextHandler extends IContextHandler {}
