package com.pelroria.im;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers notifications to the observers registered for their type. A registration with a null
 * sender receives every notification of its type; otherwise only those whose sender is that very
 * object (identity). Observers are always called on the main thread: directly when posted there,
 * else through the main Handler (a registration dropped before delivery is skipped).
 */
public class NotificationCenter
{
	private static final NotificationCenter shared = new NotificationCenter();

	private final List<Entry> entries = new ArrayList<Entry>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static class Entry
	{
		final Notifiable.Type type;
		final Object sender;
		final Notifiable observer;

		Entry(Notifiable.Type type, Object sender, Notifiable observer)
		{
			this.type = type;
			this.sender = sender;
			this.observer = observer;
		}

		boolean same(Notifiable.Type t, Object s, Notifiable o)
		{
			return type == t && sender == s && observer == o;
		}
	}

	public static NotificationCenter sharedCenter()
	{
		return shared;
	}

	public static void register(Notifiable.Type type, Object sender, Notifiable observer)
	{
		shared.registerNotification(type, sender, observer);
	}

	public static void unregister(Notifiable.Type type, Object sender, Notifiable observer)
	{
		shared.unregisterNotification(type, sender, observer);
	}

	/** A repeated (type, sender, observer) registration is ignored. */
	public synchronized void registerNotification(Notifiable.Type type, Object sender, Notifiable observer)
	{
		if (find(type, sender, observer) == null)
			entries.add(new Entry(type, sender, observer));
	}

	public synchronized void unregisterNotification(Notifiable.Type type, Object sender, Notifiable observer)
	{
		entries.remove(find(type, sender, observer));
	}

	private Entry find(Notifiable.Type type, Object sender, Notifiable observer)
	{
		for (Entry e : entries)
			if (e.same(type, sender, observer))
				return e;
		return null;
	}

	public void postNotification(Notifiable.Type type, Object sender)
	{
		postNotification(type, sender, null);
	}

	public void postNotification(Notifiable.Type type, Object sender, Object data)
	{
		final LocalNotification note = new LocalNotification(type, sender, data);
		final List<Entry> targets = new ArrayList<Entry>();
		synchronized (this)
		{
			for (Entry e : entries)
				if (e.type == type && (e.sender == null || e.sender == sender))
					targets.add(e);
		}
		if (Looper.myLooper() == Looper.getMainLooper())
			deliver(targets, note);
		else
			mainHandler.post(new Runnable()
			{
				public void run()
				{
					deliver(targets, note);
				}
			});
	}

	private void deliver(List<Entry> targets, LocalNotification note)
	{
		for (Entry e : targets)
		{
			synchronized (this)
			{
				if (!entries.contains(e))
					continue;
			}
			e.observer.notificationReceived(note);
		}
	}
}
