/*
 * Plays the audio at the intent's data URI with one MediaPlayer, prepared synchronously in
 * onCreate. buttonPlay toggles between start and pause and keeps the button label in step,
 * onCompletion resets the label, and onDestroy releases the player. If setup throws, the player is
 * released and set to null and the button is disabled.
 */
package com.pelroria.im.controller;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelroria.im.R;
import com.pelroria.im.util.GUIUtil;
import com.pelroria.im.util.Log;

/**
 * Player for a received voice note: the intent's data is the file, "fileName" its name.
 * It starts playing at once; the button pauses and resumes.
 */
public class VoiceNoteActivity extends AbstractPelroriaActivity implements MediaPlayer.OnCompletionListener {

	MediaPlayer player;
	Button playButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voicenote);
		((TextView) findViewById(R.id.fileName)).setText(getIntent().getStringExtra("fileName"));
		playButton = (Button) findViewById(R.id.play);
		try {
			player = new MediaPlayer();
			player.setDataSource(this, getIntent().getData());
			player.setOnCompletionListener(this);
			// prepare blocks until the player is ready to start.
			player.prepare();
			// The toggle is reused here: a freshly prepared player is not playing, so it starts
			// and the label becomes pause.
			buttonPlay(playButton);
		} catch (Exception e) {
			Log.e(LOG_TAG, "could not play voice note", e);
			player.release();
			// Setting the player to null keeps onDestroy from releasing it a second time.
			player = null;
			// Disabling the button keeps buttonPlay from running with a null player.
			playButton.setEnabled(false);
			GUIUtil.showError(R.string.alert_no_feature_title, e.getMessage(), this);
		}
	}

	public void buttonPlay(View v) {
		if (player.isPlaying()) {
			player.pause();
			playButton.setText(R.string.button_play);
		} else {
			player.start();
			playButton.setText(R.string.button_pause);
		}
	}

	/**
	 * After completion isPlaying is false, so the next tap calls start and playback begins again
	 * from the start.
	 */
	public void onCompletion(MediaPlayer mp) {
		playButton.setText(R.string.button_play);
	}

	@Override
	protected void onDestroy() {
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}
}
