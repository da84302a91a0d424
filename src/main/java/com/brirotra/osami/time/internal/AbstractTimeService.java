package com.brirotra.osami.time.internal;

import com.brirotra.osami.api.context.ContextEvent;
import com.brirotra.osami.api.context.IContextHandler;
import com.brirotra.osami.api.context.IContextStore;

import java.awt.Toolkit;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractTimeService implements IContextHandler {
	
	protected static final boolean ADDED = true;
	protected static final boolean DESTROYED = false;

	protected class EventProducer {
		
		Timer timer = new Timer();
		
		String contextType;
		
		long timespec;		

		public EventProducer() {
			
			// nextId is shared by all producers of this service, so it is taken under the
			// service's lock. Example: with prefix ALARM, the ids run ALARM1, ALARM2 and so on.
			synchronized (AbstractTimeService.this) {
				this.contextType = contextTypePrefix() + nextId++;
			}
			
			//Make sure the context types are registered at newContextEvent in their producers
			ctxStore.registerContextType(this.contextType);
			
			//Register itself in the producers map
			producers.put(contextType, this);
			
		}

		
		/**
		 * Start to produce context events
		 * @param startDate The timeout
		 */
		public void scheduleOnce(Date startDate) {
			
			timespec = startDate.getTime();
			
			//Create the timer task to be executed
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					
					produceEvent();
					
					// After a single firing the alarm deregisters itself, leaves the producers map
					// and stops its timer, but nothing announces that removal.
					EventProducer.this.cancel();
					
				}
				
			}, startDate);
		}

		/**
		 * Start to produce context events
		 * @param clock The period in ms
		 */
		public void scheduleRecurring(long clock) {
			
			timespec = clock;
			
			//Create the timer task to be executed
			timer.scheduleAtFixedRate(new TimerTask() {
				
				@Override
				public void run() {
					
					produceEvent();
					
				}
				
			}, 0, clock);
		}
		

		/**
		 * Announce the set/destroy of the alarm. This way, other bundles/remote parties know where/when ALARMs/HEARTBEATs happen.
		 * 
		 * @param added Whether to set or to destroy
		 */
		public void announce(boolean added) {
			
			String location = AbstractTimeService.this.origin();
			
			// Reads timespec, so this must run after scheduleOnce or scheduleRecurring has set it;
			// before that it is 0.
			Object announcement = announcementData(contextType, added, timespec);
			
			//Forward the announcement at the service origin
			ctxStore.newContextEvent(location, contextTypePrefix(), announcement, new Date());
			
		}

		
		private void produceEvent() {
			
			//Produce event itself
			ctxStore.newContextEvent(origin(), this.contextType, this.contextType, new Date());
			
			//Make a beep;)
			if(beep())
				Toolkit.getDefaultToolkit().beep();
			
		}
		
		
		/**
		 * The order is deregister, then unmap, then stop the timer. A task that is already running
		 * may still produce one more event after this.
		 */
		public void cancel() {
			
			//Unregister the context type
			ctxStore.deregisterContextType(this.contextType);

			//Remove from the running producers map
			producers.remove(this.contextType);

			//Stops delivering
			timer.cancel();
			
		}
		
	
		String origin() {
			// Events go to the service origin plus "/EVENT", while announcements go to the bare
			// origin, so listeners can tell the two apart.
			return AbstractTimeService.this.origin() + "/EVENT";			
		}
		
	}
	


	/**
	 * Must return true if the alarm event should make a beep. Should really only be used for alarms!
	 */
	public abstract boolean beep();
	
	public abstract String contextTypePrefix();

	public abstract String origin();

	public abstract Object announcementData(String contextType, boolean added, long timespec);
	
	/**
	 * Cancels all producers
	 */
	public void cancel() {
		
		//Cancels all timers (non-blocking)
		for(EventProducer p : producers.values().toArray(new EventProducer[0])) {

			//Cancel the schedule execution
			p.cancel();
			
			//Announce the removal of the ALARM/HEARTBEAT
			p.announce(false);
		}
		
	}

	//-----------------------------------------------------------------------
	//============================== Vars =====================================
	//-----------------------------------------------------------------------
	
	//Running producers by context type
	protected Map<String, EventProducer> producers = 
			Collections.synchronizedMap(new HashMap<String, EventProducer>());

	/**
	 * Starts at 1 and only grows, so a context type is never reused while the service lives.
	 */
	protected int nextId = 1;

	//Injected via setter...
	protected IContextStore ctxStore; 
	
	
	//-----------------------------------------------------------------------
	//======================== Injections =================================
	//-----------------------------------------------------------------------
	
	@Override
	public String[] getDefaultContextTypes() {
		return null;
	}

	@Override
	public void handleContextEvent(ContextEvent ctxEvent) {		
	}

	/**
	 * Must be called before any producer is created, because EventProducer uses ctxStore in its
	 * constructor.
	 */
	public void setContextStore(IContextStore ctxStore) {
		
		this.ctxStore = ctxStore;

		//Do not handle anything
		ctxStore.deregisterHandler(this);
		
		//Register the ALARM/HEARTBEAT prefix used for announcements
		ctxStore.registerContextType(contextTypePrefix());
	}

}
