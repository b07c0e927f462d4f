/*
 * Plays the alert for a received or sent message, as a sound, a short vibration or both, chosen
 * from the user's preference and the phone's ringer state. A singleton, created on first use,
 * caches three Sound objects: received while the app is active, received while it is not, and
 * sent. Each is built from its preference value on first use. A settings-changed notification that
 * names that preference drops it, so the next alert rebuilds it. All vibrations share one static
 * timestamp that spaces them apart.
 */
package com.pelroria.im.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.pelroria.im.LocalNotification;
import com.pelroria.im.Notifiable;
import com.pelroria.im.NotificationCenter;
import com.pelroria.im.PelroriaIM;

public class AlertUtils
	implements Notifiable
{
	/**
	 * One alert kind resolved from a preference value; its player is prepared once and reused on
	 * each play, except the system ringtone, which is rechecked before playing.
	 */
	static class Sound
	{
		MediaPlayer mediaPlayer;
		boolean vibrateOnly;
		boolean vibrateOff;
		boolean silent;
		boolean useSystemRingtone;
		boolean incoming;

		Uri ringtoneUri;
		
		Sound(String sound, boolean incoming)
		{
			this.incoming = incoming; 
			// Only incoming alerts may vibrate; a sent-message Sound never does, whatever the
			// ringer state.
			this.vibrateOff = !incoming;
			
			// 'none' and 'vibrate' leave mediaPlayer null, so play never starts audio for them.
			if ("none".equals(sound))
				this.silent = true;
			else if ("vibrate".equals(sound))
			{
				this.vibrateOnly = true;
			}
			else if ("system".equals(sound))
			{
				this.useSystemRingtone = true;
				
				this.checkRingtoneMediaPlayer();
			}
			else 
			{
				// play internal resource with name as resource name
				String packageName = PelroriaIM.getInstance().getPackageName();
				// The raw resource name joins the preference value with the direction; e.g.
				// 'chime' for an incoming Sound looks up raw/chime_received, and for a sent one
				// raw/chime_sent.
				int resId = PelroriaIM.getInstance().getResources().getIdentifier(
																		  sound + "_" + (incoming ? "received" : "sent"), 
																		   "raw", 
																		   packageName);
				MediaPlayer m = null;
				try
				{
					m=new MediaPlayer();
					m.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		            try (AssetFileDescriptor afd = PelroriaIM.getInstance().getResources().openRawResourceFd(resId))
		            {
		            	m.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getDeclaredLength());
		            	m.prepare();
		            }
		            this.mediaPlayer = m;
				}
				catch (Exception ex)
				{
					// On any failure the half-built player is released and mediaPlayer stays null,
					// so this Sound plays no audio but can still vibrate.
					if (m != null)
						m.release();
					Log.e(LOG_TAG, "error setting up audio player for sound " + sound + ", incoming " + incoming, ex);
				}
			}
		}
		
		/**
		 * Rebuilds the player only when the default notification ringtone URI differs from the one
		 * last loaded; a null URI leaves no player.
		 */
		private void checkRingtoneMediaPlayer()
		{
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(PelroriaIM.getInstance(), RingtoneManager.TYPE_NOTIFICATION);
			
            // The reference test catches both being null or the same object, and equals catches
            // distinct but equal URIs, so an unchanged setting keeps the prepared player.
            if (uri != this.ringtoneUri &&
            		(uri == null || !uri.equals(this.ringtoneUri)))
            {
            	this.releaseMediaPlayer();
            	
            	MediaPlayer m = null;
            	try
	            {
	            	this.ringtoneUri = uri;
	            	
	            	if (this.ringtoneUri != null)
	            	{
						m=new MediaPlayer();
						m.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			            m.setDataSource(PelroriaIM.getInstance(), this.ringtoneUri);
			            m.prepare();
			            this.mediaPlayer = m;
	            	}
	            }
	            catch (Exception ex)
	            {
	            	if (m != null)
	            		m.release();
	            	Log.e(LOG_TAG, "GOT ERROR TRYING TO CREATE MEDIAPLAYER FOR RINGTONE", ex);
	            }
            }
		}
		
		void play()
		{
			Context context = PelroriaIM.getInstance();

			boolean vibrate = false;
			boolean sound = false;			
			
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int mode = audio.getRingerMode();
			int vibrateSetting = audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			
			// Audio plays only in normal ringer mode; vibrate and silent modes mute it.
			if (mode == AudioManager.RINGER_MODE_NORMAL)
				sound = true;
			
			// Vibrate when the ringer is in vibrate mode, for a vibrate-only preference unless
			// ringer vibration is off, in normal mode when it is set on, or in silent mode unless
			// it is off. E.g. incoming 'chime' in normal mode with VIBRATE_SETTING_ONLY_SILENT
			// plays audio without vibrating.
			if (!this.silent && !this.vibrateOff &&
					(mode == AudioManager.RINGER_MODE_VIBRATE ||
							(this.vibrateOnly && vibrateSetting != AudioManager.VIBRATE_SETTING_OFF) ||
							(sound && vibrateSetting == AudioManager.VIBRATE_SETTING_ON) ||
							(!sound && vibrateSetting != AudioManager.VIBRATE_SETTING_OFF)))
				vibrate = true;
			
			if (sound)
			{
				// Picks up a ringtone changed in system settings since the last alert.
				if (this.useSystemRingtone)
					this.checkRingtoneMediaPlayer();
				
				// An alert arriving while the previous one still plays is neither restarted nor
				// queued.
				if (this.mediaPlayer != null && !this.mediaPlayer.isPlaying())
					this.mediaPlayer.start();
			}

			if (vibrate)
				AlertUtils.vibrate();
		}
		
		void releaseMediaPlayer()
		{
			if (this.mediaPlayer != null)
			{
				final MediaPlayer oldM = this.mediaPlayer;
				
				// The old player is released 300 ms later on the main thread, and is no longer
				// this Sound's player.
				this.mediaPlayer = null;
				PelroriaIM.getInstance().submitTaskOnMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						oldM.release();
				}}, 300L);
			}
		}
	}
	
	/**
	 * Cached Sounds, created by their getters and set back to null by notificationReceived.
	 */
	Sound incomingForeground;
	Sound incomingBackground;
	Sound outgoing;
	
	private static AlertUtils _instance;
	
    static final String LOG_TAG = "AlertUtils";
    
    private static final long VIBRATE_DURATION = 300L;
    private static final long VIBRATE_REFRACTORY_PERIOD = 1500L;
    /**
     * Shared by every Sound; 0 lets the first vibration through.
     */
    private static long lastVibrateTs = 0;
	
    public static final int LED_DURATION_PERIOD = 350;
    public static final int LED_PAUSE_PERIOD = 3000;

    private AlertUtils()
    {
		// The singleton listens for settings changes from its first use onward.
		NotificationCenter.sharedCenter().registerNotification(Type.NOTIFICATION_SETTINGS_CHANGED, null, this);	
    }
    
    /**
     * The notification data names the changed preference; releasing and nulling the matching Sound
     * makes its getter rebuild it from the new value on the next alert. Other values are ignored.
     */
    public void notificationReceived(LocalNotification notif)
	{
		// preference changed, need to refresh
		if ("incomingSoundForeground".equals(notif.getData()))
		{
			if (this.incomingForeground != null)
				this.incomingForeground.releaseMediaPlayer();
			this.incomingForeground = null;
		}
		else if ("incomingSoundBackground".equals(notif.getData()))
		{
			if (this.incomingBackground != null)
				this.incomingBackground.releaseMediaPlayer();
			this.incomingBackground = null;
		}
		else if ("outgoingSound".equals(notif.getData()))
		{
			if (this.outgoing != null)
				this.outgoing.releaseMediaPlayer();
			this.outgoing = null;
		}
	}

	/**
	 * The first call creates the instance, which also registers the settings listener.
	 */
	private static AlertUtils getInstance()
	{
		if (_instance == null)
			_instance = new AlertUtils();
		
		return _instance;
	}
	
	private Sound getIncomingForegroundSound()
	{
		if (this.incomingForeground == null)
		{
			this.incomingForeground = new Sound(PelroriaIM.getInstance().getPreferences().getIncomingSoundForeground(), true);
		}
		
		return this.incomingForeground;
	}
	
	private Sound getIncomingBackgroundSound()
	{
		if (this.incomingBackground == null)
		{
			this.incomingBackground = new Sound(PelroriaIM.getInstance().getPreferences().getIncomingSoundBackground(), true);
		}
		
		return this.incomingBackground;
	}
	
	private Sound getOutgoingSound()
	{
		if (this.outgoing == null)
		{
			this.outgoing = new Sound(PelroriaIM.getInstance().getPreferences().getOutgoingSound(), false);
		}
		
		return this.outgoing;
	}

	public static void playErrorAlert()
	{
		if (Log.errorEnabled())
			Log.e(LOG_TAG, "should playErrorAlert.. use some sound or vibrate to notify the user with an alert");
		
	}
	
	private static void vibrate()
	{
		long ts = System.currentTimeMillis();
		
		// At most one vibration per 1500 ms, and a skipped call leaves the timestamp alone; e.g.
		// alerts at 0, 1000 and 1600 ms vibrate at 0 and 1600.
		if ((ts - lastVibrateTs) >= VIBRATE_REFRACTORY_PERIOD)
		{
			Vibrator vibrator = (Vibrator) PelroriaIM.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
			
			lastVibrateTs = ts;
		}
	}
	
    
	/**
	 * Foreground and background alerts use separate preferences, chosen by whether the app is
	 * active when the alert fires.
	 */
	public static void playReceivedAlert()
	{
		Sound sound;
		
		boolean isActive = PelroriaIM.getInstance().isAppActive();
		
		if (isActive)
			sound = getInstance().getIncomingForegroundSound();
		else
			sound = getInstance().getIncomingBackgroundSound();
		
		if (sound != null)
			sound.play();
	}

	/**
	 * Sent alerts never vibrate, so at most the outgoing sound plays, and only in normal ringer
	 * mode.
	 */
	public static void sentMessageAlert()
	{
		Sound sound = getInstance().getOutgoingSound();
		if (sound != null)
			sound.play();
	}
}
