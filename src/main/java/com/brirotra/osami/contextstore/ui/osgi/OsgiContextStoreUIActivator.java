/*
 * Plugs a Swing context-store UI into an OSGi framework. On start it registers the UI as a context
 * handler service, attaches a recorder UI when a recorder service can be obtained, and starts the
 * UI on the Swing event thread. On stop it unregisters the service and disposes both windows on
 * that thread.
 */
package com.brirotra.osami.contextstore.ui.osgi;

import com.brirotra.osami.api.context.IContextHandler;
import com.brirotra.osami.context.recorder.ContextStoreRecorder;
import com.brirotra.osami.context.recorder.ui.ContextStoreRecorderUI;
import com.brirotra.osami.contextstore.ui.ContextStoreUI;

import javax.swing.SwingUtilities;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class OsgiContextStoreUIActivator implements BundleActivator {
	private static BundleContext context;
	private ServiceRegistration uiReg;
	private ContextStoreUI ui;
	private ContextStoreRecorderUI recUI;

	static BundleContext getContext() {
		return context;
	}

	public void start(BundleContext bundleContext) throws Exception {
		OsgiContextStoreUIActivator.context = bundleContext;
		ui = new ContextStoreUI();
		uiReg = context.registerService(IContextHandler.class.getName(), ui,
				null);
		// Any failure while looking up the recorder, including its absence, is swallowed so that
		// the UI still starts without it.
		try {
			Object rec = context
					.getService(context
							.getServiceReference(ContextStoreRecorder.class
									.getName()));
			if (rec != null)
				ui.enableRecorderUI(recUI = new ContextStoreRecorderUI(rec));
		} catch (Throwable e) {
		}
		// Swing components must be touched on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ui.start();
			}
		});
	}

	public void stop(BundleContext bundleContext) throws Exception {
		OsgiContextStoreUIActivator.context = null;
		// uiReg is set only in start, so this call needs start to have reached its registration.
		uiReg.unregister();
		// Closing the frame disposes its dialogs and cancels the generator.
		SwingUtilities.invokeLater(ui::dispose);
		if (recUI != null)
			SwingUtilities.invokeLater(recUI::dispose);
	}

}
