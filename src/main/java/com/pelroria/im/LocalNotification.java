package com.pelroria.im;

/**
 * One posted notification: its type, the object that posted it and its payload.
 */
public class LocalNotification
{
	private final Notifiable.Type type;
	private final Object sender;
	private final Object data;

	public LocalNotification(Notifiable.Type type, Object sender, Object data)
	{
		this.type = type;
		this.sender = sender;
		this.data = data;
	}

	public Notifiable.Type getType()
	{
		return type;
	}

	public boolean is(Notifiable.Type t)
	{
		return type == t;
	}

	public Object getSender()
	{
		return sender;
	}

	public Object getData()
	{
		return data;
	}
}
