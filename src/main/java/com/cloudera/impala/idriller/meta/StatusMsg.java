/*
 * Write-only bean of one host's progress on an event. The setters fill it, and
 * ZKHandle.setEventStatus stores it as Gson JSON under the event node.
 */
package com.cloudera.impala.idriller.meta;

import com.cloudera.impala.idriller.event.EventStatus;

/**
 * One host's progress on an event.
 */
public class StatusMsg {
	private String msg;
	private String error_Msg;
	private EventStatus status;
	/**
	 * This class does not fix whether the value is a fraction or a percentage.
	 */
	private double task_persent;
	private int total_elem;
	private int finished_elem;

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setError_Msg(String error_Msg) {
		this.error_Msg = error_Msg;
	}

	public void setStatus(EventStatus status) {
		this.status = status;
	}

	public void setTask_persent(double task_persent) {
		this.task_persent = task_persent;
	}

	public void setTotal_elem(int total_elem) {
		this.total_elem = total_elem;
	}

	public void setFinished_elem(int finished_elem) {
		this.finished_elem = finished_elem;
	}
}
