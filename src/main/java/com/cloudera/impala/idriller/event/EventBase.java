package com.cloudera.impala.idriller.event;

import java.util.List;

/**
 * A DDL or maintenance event published by the SQL front end. expectedChilds names the hosts that
 * must carry it out; null or empty means every host.
 */
public class EventBase {
	private EventType type;
	private String eventId;
	private long eventTime;
	private List<String> expectedChilds;

	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
	}

	public List<String> getExpectedChilds() {
		return expectedChilds;
	}

	public void setExpectedChilds(List<String> expectedChilds) {
		this.expectedChilds = expectedChilds;
	}
}
