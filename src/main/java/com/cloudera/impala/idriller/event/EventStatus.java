/*
 * Progress states a host reports for an event in its StatusMsg.
 */
package com.cloudera.impala.idriller.event;

public enum EventStatus {
	Running, Finished, Failed
}
