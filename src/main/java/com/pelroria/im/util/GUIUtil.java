/*
 * Shows modal alert dialogs for errors and confirmations. The overloads take title and message as
 * text or as string resource ids and build each dialog with AlertDialog.Builder on the caller's
 * thread; showWaitDialog instead posts to the activity's UI thread. Any exception while building
 * or showing is logged and swallowed, so callers get no sign that no dialog appeared. Button
 * handlers close the dialog and, in the callback overloads, then run the caller's Runnable.
 */
package com.pelroria.im.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelroria.im.R;

import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;

public class GUIUtil
{
	public final static String LOG_TAG="GUIUtil";
	
	/**
	 * Not cancelable, so back and outside touches do nothing; the user must press the button
	 * labelled with the literal 'Ok', which only closes the dialog.
	 */
	public static void showError(String title, String content, Context context)
	{
		if (Log.infoEnabled())
			Log.i(LOG_TAG,"title:" + title);
		
		try
		{
			AlertDialog.Builder oBuilder = new AlertDialog.Builder(context);
			oBuilder.setCancelable(false);
			oBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						dialog.cancel();
					}
					catch (Exception e)
					{
						if (Log.errorEnabled())	Log.e(LOG_TAG,"Exception on AlertDialog onClick",e);
					}
				}
			});
			oBuilder.setMessage(content);
			oBuilder.setTitle(title);
			oBuilder.show();
		}
		catch (Exception e)
		{
			if (Log.errorEnabled()) Log.e(LOG_TAG,"Exception on showError dialog",e);
		}
	}

	/**
	 * Same dialog as the String-title version, with the title read from a resource id; the button
	 * keeps the literal 'Ok' label.
	 */
	public static void showError(int titleId, String content, Context context)
	{
		if (Log.infoEnabled())
			Log.i(LOG_TAG,"title:" + titleId);
		
		try
		{
			AlertDialog.Builder oBuilder = new AlertDialog.Builder(context);
			oBuilder.setCancelable(false);
			oBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						dialog.cancel();
					}
					catch (Exception e)
					{
						if (Log.errorEnabled())	Log.e(LOG_TAG,"Exception on AlertDialog onClick",e);
					}
				}
			});
			oBuilder.setMessage(content);
			oBuilder.setTitle(titleId);
			oBuilder.show();
		}
		catch (Exception e)
		{
			if (Log.errorEnabled()) Log.e(LOG_TAG,"Exception on showError dialog",e);
		}
	}
	
	/**
	 * Message comes from a resource id; title and button label are literal strings.
	 */
	public static void showError(String title, int contentId, Context context)
	{
		if (Log.infoEnabled())
			Log.i(LOG_TAG,"title:" + title);
		
		try
		{
			AlertDialog.Builder oBuilder = new AlertDialog.Builder(context);
			oBuilder.setCancelable(false);
			oBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						dialog.cancel();
					}
					catch (Exception e)
					{
						if (Log.errorEnabled())	Log.e(LOG_TAG,"Exception on AlertDialog onClick",e);
					}
				}
			});
			oBuilder.setMessage(contentId);
			oBuilder.setTitle(title);
			oBuilder.show();
		}
		catch (Exception e)
		{
			if (Log.errorEnabled()) Log.e(LOG_TAG,"Exception on showError dialog",e);
		}
	}

	/**
	 * Unlike the other showError overloads, the button label comes from the alert_dialog_ok
	 * resource, and nothing is logged before building.
	 */
	public static void showError(int titleId, int contentId, Context context)
	{
		try
		{
			AlertDialog.Builder oBuilder = new AlertDialog.Builder(context);
			oBuilder.setCancelable(false);
			String ok = ResourceUtils.getString(R.string.alert_dialog_ok);
			oBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						dialog.cancel();
					}
					catch (Exception e)
					{
						if (Log.errorEnabled())	Log.e(LOG_TAG,"Exception on AlertDialog onClick",e);
					}
				}
			});
			
			oBuilder.setMessage(contentId);
			oBuilder.setTitle(titleId);
			oBuilder.show();
		}
		catch (Exception e)
		{
			if (Log.errorEnabled()) Log.e(LOG_TAG,"Exception on showError dialog",e);
		}
	}
	
	
	/**
	 * May be called off the UI thread: runOnUiThread builds the dialog at once if already on the
	 * UI thread, else later. It has no buttons, keeps the builder's default cancelable state, and
	 * no reference to it is returned, so the user dismisses it with back.
	 */
	public static void showWaitDialog(String title, String content, Activity context)
	{
		final String titleF=title;
		final String contentF=content;
		final Activity activity=context;
				
		Runnable r=new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder oBuilder = new AlertDialog.Builder(activity);
				oBuilder.setTitle(titleF);
				oBuilder.setMessage(contentF);
				oBuilder.create().show();
			}
		};
		
		context.runOnUiThread(r);
	}
	
	/**
	 * Only an OK button is set and the dialog is not cancelable, so that button is the only way to
	 * close it.
	 */
	public static void showOkCancelDialog(String title, String content, Context context)
	{
		if (Log.infoEnabled())
			Log.i(LOG_TAG,"title:" + title);
		
		try
		{
			AlertDialog.Builder oBuilder = new AlertDialog.Builder(context);
			oBuilder.setCancelable(false);
			oBuilder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						dialog.cancel();
					}
					catch (Exception e)
					{
						if (Log.errorEnabled())	Log.e(LOG_TAG,"Exception on AlertDialog onClick",e);
					}
				}
			});
			oBuilder.setMessage(content);
			oBuilder.setTitle(title);
			oBuilder.show();
		}
		catch (Exception e)
		{
			if (Log.errorEnabled()) Log.e(LOG_TAG,"Exception on showError dialog",e);
		}
	}
	
	/**
	 * Same single-button dialog, with title and message read from resources.
	 */
	public static void showOkCancelDialog(int titleId, int contentId, Activity context)
	{
		if (Log.infoEnabled())
			Log.i(LOG_TAG,"title:" + titleId);
		
		try
		{
			AlertDialog.Builder oBuilder = new AlertDialog.Builder(context);
			oBuilder.setCancelable(false);
			oBuilder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						dialog.cancel();
					}
					catch (Exception e)
					{
						if (Log.errorEnabled())	Log.e(LOG_TAG,"Exception on AlertDialog onClick",e);
					}
				}
			});
			oBuilder.setMessage(contentId);
			oBuilder.setTitle(titleId);
			oBuilder.show();
		}
		catch (Exception e)
		{
			if (Log.errorEnabled()) Log.e(LOG_TAG,"Exception on showError dialog",e);
		}
	}
	/**
	 * OK and Cancel buttons; OK runs onOk, Cancel only closes.
	 */
	public static void showOkCancelDialog(String title, String content, Activity context, Runnable onOk)
	{
		// Passes an empty Runnable so the full overload's Cancel handler always has something to
		// run; both labels come from string resources.
		showOkCancelDialog(title, content, context, ResourceUtils.getString(R.string.alert_dialog_ok), onOk,
				ResourceUtils.getString(R.string.alert_dialog_cancel), new Runnable() { public void run() {} });
	}

	/**
	 * Cancelable, and no cancel listener is set, so back or an outside touch closes the dialog
	 * without running either Runnable.
	 */
	public static void showOkCancelDialog(String title, String content, final Activity context, String okLabel, final Runnable onOk, String cancelLabel, final Runnable onCancel)
	{
		if (Log.infoEnabled())
			Log.i(LOG_TAG,"title:" + title);
		
		try
		{
			AlertDialog.Builder oBuilder = new AlertDialog.Builder(context);
			if (Log.errorEnabled())
				Log.e(LOG_TAG,"Setting the cancellable to true");
			oBuilder.setCancelable(true);
			oBuilder.setPositiveButton(okLabel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// The dialog closes before onOk runs; if onOk throws or is null, the
						// exception is logged and the dialog stays closed.
						dialog.cancel();
						onOk.run();
					}
					catch (Exception e)
					{
						if (Log.errorEnabled())	Log.e(LOG_TAG,"Exception on AlertDialog onClick",e);
					}
				}
			});
			
			oBuilder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// Cancel follows the same order: close first, then run onCancel.
						dialog.cancel();
						onCancel.run();
					}
					catch (Exception e)
					{
						if (Log.errorEnabled())	Log.e(LOG_TAG,"Exception on AlertDialog onClick",e);
					}
				}
			});
			oBuilder.setMessage(content);
			oBuilder.setTitle(title);
			oBuilder.show();
		}
		catch (Exception e)
		{
			if (Log.errorEnabled()) Log.e(LOG_TAG,"Exception on showError dialog",e);
		}
	}
}
