/*
 * Shows the details of one sent or received file, taken from a stored message, and offers actions
 * on it. onCreate reads a message id from the intent and loads that message through Persist. Only
 * when the message is a FileTransfer does it fill the container with name, folder, size, time and
 * sender rows and wire the view, save and forward buttons. The view button opens a voice-note
 * player or an image viewer depending on the file type, and is hidden otherwise. The save button
 * copies the file's content into a Downloads folder on external storage, and the forward button
 * starts a new chat seeded with the file's link.
 */
package com.pelroria.im.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroria.im.R;
import com.pelroria.im.model.FileTransfer;
import com.pelroria.im.model.InstantMessage;
import com.pelroria.im.persist.Persist;
import com.pelroria.im.util.FileUtils;
import com.pelroria.im.util.GUIUtil;
import com.pelroria.im.util.Log;
import com.pelroria.im.util.ResourceUtils;
import com.pelroria.im.util.Util;
import com.pelroria.im.view.BackgroundStateListDrawable;
import com.pelroria.im.view.ContainerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileInfo extends AbstractPelroriaActivity
{
	ContainerView container;
	LinearLayout layout;

	public static final String INTENT_MESSAGE_ID = "INTENT_MESSAGE_ID";

	/**
	 * Adds a row with the middle-row background. Use the two-argument form for the first or last
	 * row.
	 */
	private void addValue(String value)
	{
		addValue(value, 'm');
	}

	/**
	 * Inflates one text row into the container. pos picks the row background: 't' for the top row,
	 * 'b' for the bottom row and 'm' for the rows between.
	 */
	private void addValue(String value, char pos)
	{
		View view = mInflater.inflate(R.layout.container_text, layout, false);
		view.setBackgroundDrawable(new BackgroundStateListDrawable(pos));
		container.addView(view);
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(value);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileinfo);
		layout = (LinearLayout) findViewById(R.id.screenlayout);
		container = (ContainerView) layout.findViewById(R.id.infoLayout);

		Intent i = getIntent();

		// -1 marks a missing extra. In that case nothing is loaded, and the screen keeps its empty
		// container and unwired buttons.
		int messageId = i.getIntExtra(INTENT_MESSAGE_ID, -1);

		if (messageId != -1)
		{
			InstantMessage msg = (InstantMessage) Persist
			        .selectByID("message", messageId);

			if (msg != null && msg instanceof FileTransfer)
			{
				final FileTransfer ft = (FileTransfer) msg;
				String name = ft.getFileName();
				int size = ft.getLength();
				long sent = ft.getLocalTime();

				final Uri uri = ft.getFileUri();
				final String filePath = FileUtils.getFilePathFromUri(uri, this);

				addValue("File: " + name, 't');
				// Keeps only the directory part of the path, so "/sdcard/files/pic.jpg" becomes
				// "Location: /sdcard/files".
				addValue("Location: " + filePath.substring(0, filePath.lastIndexOf("/")));
				addValue("Size: " + Util.formatFileLength(size));

				// The last row added gets 'b'. For outgoing files that is the sent time; for
				// incoming ones it is the sender row after the received time.
				if (msg.isOutgoing())
				{
					addValue("Sent: " + Util.formatDateLong(sent), 'b');
				}
				else
				{
					addValue("Received: " + Util.formatDateLong(sent));
					addValue("From: " + msg.getBuddyAccount().getDisplay(), 'b');
				}

				Button viewButton = (Button) findViewById(R.id.viewImg);

				if (ft.isVoiceNote())
				{
					viewButton.setText("Listen");
					final Context info = this;
					viewButton.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							// The playback screen opens only when the device reports a microphone.
							// Otherwise an error dialog is shown and nothing is launched.
							if (info.getPackageManager().hasSystemFeature(
							        PackageManager.FEATURE_MICROPHONE))
							{
								Intent voiceNoteIntent = new Intent(info, VoiceNoteActivity.class);
								voiceNoteIntent.setData(ft.getFileUri());
								voiceNoteIntent.putExtra("fileName", ft.getFileName());
								voiceNoteIntent.putExtra("chat", ft.getChatID());
								info.startActivity(voiceNoteIntent);
							}
							else
							{
								GUIUtil.showError(R.string.alert_no_feature_title,
								        R.string.alert_no_feature_msg, info);
							}
						}
					});
				}
				else if (ft.isImage())
				{
					final Context info = this;
					viewButton.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							Intent imageViewer = new Intent(info, ImageViewer.class);
							imageViewer.setData(ft.getFileUri());
							// The image viewer gets both the content Uri and the message id, under
							// the same extra key this screen reads.
							imageViewer.putExtra(INTENT_MESSAGE_ID, ft.getId());
							info.startActivity(imageViewer);
						}
					});

				}
				else
				{
					// Files that are neither voice notes nor images get no view action.
					viewButton.setVisibility(View.GONE);
				}

				Button saveToButton = (Button) findViewById(R.id.saveTo);
				Button forwardButton = (Button) findViewById(R.id.forwardLink);

				saveToButton.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						// Any exception in the save sequence, including I/O errors during the
						// copy, is caught below and shown as an error dialog with the exception
						// message.
						try
						{
							// Checks run in this order: card present, card writable, Downloads
							// folder present or created, target name free, file created. The first
							// check that fails shows its own error and stops the save.
							if (!Util.isMediaCardAvailable())
							{
								GUIUtil.showError(R.string.alert_dialog_saveto,
								        R.string.alert_error_mediacard_notavailable, FileInfo.this);
							}

							else if (!Util.isMediaCardWritable())
							{
								GUIUtil.showError(R.string.alert_dialog_saveto,
								        R.string.alert_error_mediacard_notwritable, FileInfo.this);
							}
							else
							{
								String folderToSave = Environment.getExternalStorageDirectory()
								        .toString();
								File downloadFolderFile = new File(folderToSave,
								        "Downloads");
								boolean success = downloadFolderFile.exists();

								if (Log.debugEnabled())
								{
									Log.e("AbstractPelroriaActivity", "downloads folder exists ?" + success
									        + " ,is directory ?"
									        + downloadFolderFile.isDirectory() + " path :"
									        + downloadFolderFile.getPath());
								}

								// mkdir creates only the last folder level, so creating Downloads
								// depends on the external storage root already existing.
								if (!success)
									success = downloadFolderFile.mkdir();

								if (!success)
								{
									GUIUtil.showError(R.string.alert_error_mediacard_canotsave,
									        R.string.alert_error_mediacard_canotsave_reason_nofolder,
									        FileInfo.this);
								}
								else
								{
									// getUniqueFile chooses the target inside Downloads. If a file
									// already exists at that path, the save is refused rather than
									// overwriting it.
									File file = ft.getUniqueFile(downloadFolderFile);
									if (file.exists())
									{
										Log.e("AbstractPelroriaActivity",
										        "Could not save to SD Card , a file with same name already exists");
										GUIUtil.showError(
										        R.string.alert_error_mediacard_canotsave,
										        R.string.alert_error_mediacard_canotsave_reason_duplicate,
										        FileInfo.this);
									}
									else
									{
										// createNewFile returns false when the file exists by now
										// or could not be made, and that leads to the
										// cannot-create error.
										success = file.createNewFile();
										if (success)
										{
											// Both streams are closed on every path.
											try (InputStream in = getContentResolver()
											        .openInputStream(uri);
											        OutputStream out = new FileOutputStream(file))
											{
												int count = 0;
												byte[] buf = new byte[1068];
												while (true)
												{
													// read returns -1 at end of stream and otherwise the
													// count of bytes filled. Only that many bytes are
													// written from the 1068-byte buffer, so a short
													// final read does not write stale bytes.
													count = in.read(buf);
													if (count < 0)
														break;
													out.write(buf, 0, count);
												}
												out.flush();
											}

											// The toast appends the saved file's name to the
											// success text.
											CharSequence text = ResourceUtils
											        .getString(R.string.toast_success_mediacard_save)
											        + file.getName();
											int duration = Toast.LENGTH_SHORT;

											Toast toast = Toast.makeText(FileInfo.this, text,
											        duration);
											toast.show();
										}
										else
										{
											Log.e("AbstractPelroriaActivity",
											        "Could not save to SD Card , file could not be created on SD Card");
											GUIUtil.showError(
											        R.string.alert_error_mediacard_canotsave,
											        R.string.alert_error_mediacard_canotsave_reason_cannotcreate,
											        FileInfo.this);
										}
									}
								}
							}
						}
						catch (Exception e)
						{
							Log.e("AbstractPelroriaActivity", "Could not store to SD Card", e);
							GUIUtil.showError(R.string.alert_error_mediacard_canotsave,
							        e.getMessage(), FileInfo.this);
						}
					}
				});
				
				forwardButton.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						Intent i = new Intent(FileInfo.this, NewChatActivity.class);
						// The file's link URL is passed as INITIAL_MESSAGE to the new chat screen.
						i.putExtra("INITIAL_MESSAGE", ft.getLinkUrl());
						
						startActivity(i);
					}
				});
			}
		}
	}

}
