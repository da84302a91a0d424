/*
 * Bundle lifecycle for the time services. Start builds one alarm service and one heartbeat
 * service, publishes each under its time interface and IContextHandler, and keeps the
 * registrations. Stop undoes this in the same order: it first cancels each service's running
 * producers, then unregisters the service and drops the references.
 */
package com.brirotra.osami.time.internal;

import com.brirotra.osami.api.context.IContextHandler;
import com.brirotra.osami.api.time.ITimeManagerAlarm;
import com.brirotra.osami.api.time.ITimeManagerHeartbeat;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bundle activator registering the alarm and heartbeat services.
 */
public class TimeManagerActivator implements BundleActivator {

    private Logger log = LoggerFactory.getLogger(this.getClass());
	
    private TimeManagerAlarmService alarm;
    private TimeManagerHeartbeatService heartbeat;
    /**
     * Registrations kept from start so that stop can withdraw exactly these two services.
     */
    private ServiceRegistration<?> alarmReg;
    private ServiceRegistration<?> heartbeatReg;
    
    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {

    	log.info("Starting TimeManager service");

    	{
			//Prepare the ALARM manager
			String alarmClasses[] = new String[]{
					ITimeManagerAlarm.class.getName(),
					IContextHandler.class.getName()
			};

    		//Create the alarm service
    		alarm = new TimeManagerAlarmService();

    		//Register the alarm manager service
    		alarmReg = context.registerService(alarmClasses, alarm, null);

    		log.info("Alarm service registered");
        }

        	{
			//Prepare the HEARTBEAT manager
        	String heartbeatClasses[] = new String[]{
        			ITimeManagerHeartbeat.class.getName(),
        			IContextHandler.class.getName()
        	};

        	//Create the heartbeat service
        	heartbeat = new TimeManagerHeartbeatService();

        	//Register the heartbeat manager service
        	heartbeatReg = context.registerService(heartbeatClasses, heartbeat, null);

        	log.info("Heartbeat service registered");
        }



    }

    /*
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {

    	log.info("Stopping TimeManager service");

    	// Cancelling first stops every alarm timer, deregisters its context type and sends a
    	// removal announcement for each alarm while the service is still registered; with no
    	// alarms it does nothing.
    	alarm.cancel();
    	
    	alarmReg.unregister();

    	log.info("Alarm service unregistered");
    	
    	alarm = null;
    	alarmReg = null;

    	// Same teardown for heartbeats: their fixed-rate timers are stopped, so no further
    	// heartbeat events are produced once the service is unregistered.
    	heartbeat.cancel();
    	
        heartbeatReg.unregister();
        
        log.info("Heartbeat service unregistered");
        
        heartbeat = null;
        heartbeatReg = null;

        log = null;
    }
    


}
