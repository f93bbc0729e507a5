/*
 * Plain holder for a lead's name, client, process, stage, numeric value and an elapsed count,
 * filled through the six-argument constructor or the setters.
 */
package com.weldenix.activity.models;

import com.weldenix.activity.R;

public class Lead
{

	private String name;
	private String clientName;
	private String processName;
	private float value;
	private String stageName;
	private int elapsed;
	
	/**
	 * Only the name is set; the other strings stay null and value and elapsed stay 0 until their
	 * setters run.
	 */
	public Lead(String name)
	{
		this.name = name;
	}
	
	public Lead(String name, String clientName, String processName, float value, String stageName, int elapsed)
	{
		this.name = name;
		this.clientName = clientName;
		this.processName = processName;
		this.value = value;
		this.stageName = stageName;
		this.elapsed = elapsed;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getClientName()
	{
		return clientName;
	}

	public void setClientName(String clientName)
	{
		this.clientName = clientName;
	}

	public String getProcessName()
	{
		return processName;
	}

	public void setProcessName(String processName)
	{
		this.processName = processName;
	}

	public float getValue()
	{
		return value;
	}

	public void setValue(float value)
	{
		this.value = value;
	}

	public String getStageName()
	{
		return stageName;
	}

	public void setStageName(String stageName)
	{
		this.stageName = stageName;
	}

	/**
	 * Returns the same color resource for every lead, whatever its stage or value.
	 */
	public int getColor()
	{
		return R.color.green_primary;
	}
	
	public int getElapsed()
	{
		return elapsed;
	}
	
	public void setElapsed(int elapsed)
	{
		this.elapsed = elapsed;
	}
}
