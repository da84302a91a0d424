package com.brirotra.osami.api.context;

/**
 * Specific service interface for OSGi. Make sure this is registered as a service if running inside a OSGi
 * container.
 * 
 */
public interface IOsgiToContextEvent {

	/**
	 * Respects packagename/topic structure of OSGi events
	 * 
	 * @param topic
	 */
	public void addTopic(String topic);

	
	/**
	 * 
	 * @param topics
	 */
	public void addTopics(String[] topics);

	/**
	 * Respects packagename/topic structure of OSGi events.
	 * 
	 * @param topic
	 */
	public void removeTopic(String topic);

	
	/**
	 * 
	 * @param topics
	 */
	public void removeTopics(String[] topics);

}
