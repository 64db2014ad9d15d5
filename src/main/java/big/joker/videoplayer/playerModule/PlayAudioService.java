/*
 * Plays the audio of the current video in the background through a MediaPlayer, starting from the
 * VideoView's position, and offers play/pause, next, stop and open-video buttons on notification
 * 101. onStartCommand routes each intent: below API 16 by its "DO" extra in handleCommand,
 * otherwise by its action in handleIntent, and both paths end in the same togglePlayPause,
 * playNext, stopPlayback and openVideo methods. Player, path, index and state are static, so other
 * classes and the inner listeners share them. The control methods act on the player and views a
 * start command created; with no player they cancel the notification and stop the service.
 */
package big.joker.videoplayer.playerModule;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import big.joker.videoplayer.R;
import big.joker.videoplayer.adapter.GalleryAdapter;

import java.io.File;
import java.io.IOException;

public class PlayAudioService extends Service {

	/**
	 * Position in GalleryAdapter.videoList of the entry being played; playNext and the completion
	 * listener step onward from it.
	 */
	static int currentIndex;
	/**
	 * Static and public so other classes can reach the running player; it stays null until a start
	 * command creates one, and the control methods treat null as nothing to control.
	 */
	public static MediaPlayer mediaPlayer=null;
	public static String currentPath;
	/**
	 * Set to 100 on every start command and to 40 just before openVideo launches MainActivity.
	 */
	public static int state = 1;
	NotificationManager notificationManager;
	/**
	 * The views, builder and notification are kept so later methods can change an icon or title
	 * and repost id 101: builder below API 16, notification from 16 on.
	 */
	RemoteViews remoteViews;
	NotificationCompat.Builder builder;
	Notification notification;
	String DO;
	static PlayAudioService instance;
	CallStateListener call;
	/**
	 * Count of playTrack calls in a row whose player was not playing afterwards; the first track
	 * that plays resets it to 0.
	 */
	int failedTracks;

	/**
	 * Pauses on ringing or off-hook. IDLE calls start() only when the call paused playback.
	 */
	class CallStateListener extends PhoneStateListener {
        /**
         * Stays true through RINGING then OFFHOOK, since the second state finds the player already
         * paused and leaves the flag, so the final IDLE still resumes.
         */
        boolean pausedByCall;

        @Override
        public void onCallStateChanged(int callState, String incomingNumber) {
            try {
                if (callState == TelephonyManager.CALL_STATE_RINGING) {
                    // pause while ringing
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            pausedByCall = true;
                            mediaPlayer.pause();
                        }
                    }
                } else if (callState == TelephonyManager.CALL_STATE_IDLE) {
                    if (mediaPlayer != null && pausedByCall) {
                        pausedByCall = false;
                        mediaPlayer.start();
                    }
                } else if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            pausedByCall = true;
                            mediaPlayer.pause();
                        }
                    }
                }
            } catch (Exception e) {
            }
            super.onCallStateChanged(callState, incomingNumber);
        }
    }

	@Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable; it is driven only by start intents.
        return null;
    }

	@Override
    public void onCreate() {
        super.onCreate();
        // Static handle on the running service, cleared again in onDestroy.
        instance = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A failure to register, for example a missing phone-state permission, is swallowed and
        // playback runs without call handling.
        try {
            call = new CallStateListener();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
                telephonyManager.listen(call, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
        }
    }

	@Override
    public void onDestroy() {
        instance = null;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            telephonyManager.listen(call, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        PlayAudioService.state = 100;
        // Older platforms are driven by the "DO" extra, newer ones by intent actions
        if (Build.VERSION.SDK_INT < 16) {
            handleCommand(intent);
        } else {
            handleIntent(intent);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        return Service.START_NOT_STICKY;
    }

	@TargetApi(16)
	private void handleIntent(Intent intent) {

		if (intent.getAction().equals("com.com.appzcloud.customnotification.action.startforeground")) {
				currentIndex = intent.getIntExtra("currentSongIndex", 0);
				// With playerActive set, the source is opened by path and prepared synchronously,
				// and an IOException is only printed; the flag is cleared so later starts take the
				// MediaPlayer.create branch, which returns null if the file cannot be opened.
				if (MainActivity.playerActive) {
					MainActivity.playerActive = false;
					currentPath = MainActivity.currentPath;
					mediaPlayer = new MediaPlayer();
					try {
						mediaPlayer.setDataSource(currentPath);
						mediaPlayer.prepare();

					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					currentPath = MainActivity.currentPath;
					mediaPlayer = MediaPlayer.create(this, Uri.parse(currentPath));
				}

				if (mediaPlayer != null) {
					// Seeking to the VideoView's position makes the audio continue from where the
					// video was.
					mediaPlayer.seekTo(MainActivity.videoView.getCurrentPosition());
					mediaPlayer.start();
				}

				// If no player could be made, or it is not playing right after start(), the format
				// is treated as unsupported and the service stops.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					showForegroundNotification(this);
					setCompletionListener(mediaPlayer);
				} else {
					Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
					stopSelf();
				}
		} else if (intent.getAction().equals("com.com.appzcloud.customnotification.action.open")) {
			openVideo();
		} else if (intent.getAction().equals("com.com.appzcloud.customnotification.action.play")) {
			togglePlayPause();
		} else if (intent.getAction().equals("com.com.appzcloud.customnotification.action.next")) {
			playNext();
		} else if (intent.getAction().equals("com.com.appzcloud.customnotification.action.stopforeground")) {
			// stopForeground(true) also removes the foreground notification before playback stops.
			stopForeground(true);
			stopPlayback();
		}


	}

	private void setCompletionListener(MediaPlayer mediaPlayer) {
		mediaPlayer.setOnCompletionListener(new CompletionListener(this));
	}

	/**
	 * Each button gets its own request code (0, 1, 2, 4) because the intents differ only in their
	 * extras, and PendingIntent matching ignores extras; with one shared code every button would
	 * fire the first intent.
	 */
	public static void bindButtons(RemoteViews views, PlayAudioService mContext) {
		Intent playIntent = new Intent(mContext, PlayAudioService.class);
		playIntent.putExtra("DO", "playpause");
		views.setOnClickPendingIntent(R.id.play, PendingIntent.getService(mContext, 0, playIntent, 0));

		Intent stopIntent = new Intent(mContext, PlayAudioService.class);
		stopIntent.putExtra("DO", "stop");
		views.setOnClickPendingIntent(R.id.cross, PendingIntent.getService(mContext, 1, stopIntent, 0));

		Intent openIntent = new Intent(mContext, PlayAudioService.class);
		openIntent.putExtra("DO", "openvideo");
		views.setOnClickPendingIntent(R.id.imageViewAlbumArt, PendingIntent.getService(mContext, 2, openIntent, 0));

		Intent playNext = new Intent(mContext, PlayAudioService.class);
		playNext.putExtra("DO", "next");
		views.setOnClickPendingIntent(R.id.next, PendingIntent.getService(mContext, 4, playNext, 0));

	}

	/**
	 * Compat notification 101 for platforms below 16. Other methods later repost it through
	 * builder.build().
	 */
	private void showNotification(PlayAudioService mContext) {

		builder = new NotificationCompat.Builder(mContext);
		builder.setContentTitle("Video Popup player");
		builder.setSmallIcon(R.drawable.notification);
		builder.setOngoing(true);
		builder.setAutoCancel(true);

		remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.big_notification);
		try {
			remoteViews.setTextViewText(R.id.textSongName, new File(MainActivity.currentPath).getName());
			remoteViews.setImageViewResource(R.id.play, R.drawable.pause_white);
		} catch (Exception e) {}

		bindButtons(remoteViews, mContext);
		builder.setContent(remoteViews);

		notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(101, builder.build());
	}

	private void handleCommand(Intent intent) {
		// This path requires a "DO" extra. "Started" performs the same player setup as the
		// start-foreground action in handleIntent, but posts the notification with
		// showNotification instead of starting foreground.
		DO = (String) intent.getExtras().get("DO");
		PlayAudioService.state = 100;
        if (DO.equals("Started")) {
            currentIndex = intent.getIntExtra("currentSongIndex", 0);
            if (MainActivity.playerActive) {
                MainActivity.playerActive = false;
				currentPath = MainActivity.currentPath;
				mediaPlayer = new MediaPlayer();
				try {
					mediaPlayer.setDataSource(currentPath);
					mediaPlayer.prepare();

				} catch (IOException e) {
					e.printStackTrace();
				}
            } else {
                currentPath = MainActivity.currentPath;
                mediaPlayer = MediaPlayer.create(this, Uri.parse(currentPath));
            }

            if (mediaPlayer != null) {
                mediaPlayer.seekTo(MainActivity.videoView.getCurrentPosition());
                mediaPlayer.start();
            }
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                showNotification(this);
				setCompletionListener(mediaPlayer);
            } else {
                Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
                stopSelf();
            }
        } else if (DO.equals("playpause")) {
            togglePlayPause();
        } else if (DO.equals("stop")) {
            stopPlayback();
        } else if (DO.equals("next")) {
            playNext();
        } else if (DO.equals("openvideo")) {
            openVideo();
        }
    }

	/**
	 * All four PendingIntents share request code 0 but carry different actions, which keeps them
	 * distinct. The notification is assembled by setting contentView, flags and icon on a built
	 * Notification, made foreground under id 101, then posted again under the same id.
	 */
	private void showForegroundNotification(PlayAudioService mContext) {

		remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.big_notification);
		try {
			remoteViews.setTextViewText(R.id.textSongName, new File(MainActivity.currentPath).getName());
			remoteViews.setImageViewResource(R.id.play, R.drawable.pause_white);
		} catch (Exception e) {}

		Intent playIntent = new Intent(this, PlayAudioService.class);
		playIntent.setAction(CUSTOM_NOTIFICATION_ACTION_PLAY);
		remoteViews.setOnClickPendingIntent(R.id.play, PendingIntent.getService(this, 0, playIntent, 0));

		Intent playNext = new Intent(this, PlayAudioService.class);
		playNext.setAction(CUSTOM_NOTIFICATION_ACTION_NEXT);
		remoteViews.setOnClickPendingIntent(R.id.next, PendingIntent.getService(this, 0, playNext, 0));

		Intent stopIntent = new Intent(this, PlayAudioService.class);
		stopIntent.setAction(CUSTOM_NOTIFICATION_ACTION_STOP_FOREGROUND);
		remoteViews.setOnClickPendingIntent(R.id.cross, PendingIntent.getService(this, 0, stopIntent, 0));

		Intent openIntent = new Intent(this, PlayAudioService.class);
		openIntent.setAction(CUSTOM_NOTIFICATION_ACTION_OPEN);
		remoteViews.setOnClickPendingIntent(R.id.imageViewAlbumArt, PendingIntent.getService(this, 0, openIntent, 0));

		notification = new Notification.Builder(mContext).build();
		notification.contentView = remoteViews;
		notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
		notification.icon = R.drawable.notification;
		startForeground(101, notification);
		notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(101, notification);
	}

	void togglePlayPause() {
		if (mediaPlayer == null) {
			// With no player there is nothing to toggle, so the notification is removed and the
			// service stops.
			cancelNotification();
			stopSelf();
		} else {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				// Swap the button icon and repost id 101 through whichever object this API level
				// created; failures, such as views that were never built, are ignored.
				try {
					remoteViews.setImageViewResource(R.id.play, R.drawable.play_gray_60);

					if (Build.VERSION.SDK_INT < 16) {
						notificationManager.notify(101, builder.build());
					} else {
						notificationManager.notify(101, notification);
					}
				} catch (Exception e) {
				}
			} else {
				mediaPlayer.start();
				try {
					remoteViews.setImageViewResource(R.id.play, R.drawable.pause_white);
                    if (Build.VERSION.SDK_INT < 16) {
						notificationManager.notify(101, builder.build());
					} else {
						notificationManager.notify(101, notification);
					}
				} catch (Exception e) {
				}
            }
        }
    }

	void stopPlayback() {
		// Closing system dialogs collapses the notification shade the tap came from.
		sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		if (mediaPlayer != null)
			mediaPlayer.stop();
		cancelNotification();
		stopSelf();
	}

	void playNext() {
		if (mediaPlayer == null) {
			cancelNotification();
			stopSelf();
		} else {
			// Only the next entry's flag is checked: a disabled entry is played, an enabled one is
			// skipped in favour of the entry after it, and running past the end wraps to 0. With 5
			// entries and currentIndex 3, an enabled entry 4 sends playback to entry 0 with the
			// toast.
			if (currentIndex < GalleryAdapter.videoList.size() - 1) {
				if ((!(GalleryAdapter.videoList.get(currentIndex + 1).getEnabled()))) {
					playTrack(currentIndex + 1);
				} else {
					if (currentIndex < GalleryAdapter.videoList.size() - 2) {
						playTrack(currentIndex + 2);
					} else {
						Toast.makeText(this, "First Video of Folder", Toast.LENGTH_SHORT).show();
						playTrack(0);
					}
				}
			} else {
				Toast.makeText(this, "First Video of Folder", Toast.LENGTH_SHORT).show();
				playTrack(0);
			}
		}
	}

	void openVideo() {
		sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		if (mediaPlayer != null) {
			// state becomes 40 before the activity opens; FLAG_ACTIVITY_NEW_TASK is required to
			// start an activity from a service context.
			state = 40;
			Intent autoStart = new Intent(this, MainActivity.class);
			autoStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(autoStart);
		}
		cancelNotification();
		stopSelf();
	}

	private void playTrack(int index) {
		// If the index is out of range, the old path and index are kept, so the same file is
		// reloaded.
		try {
			currentPath = GalleryAdapter.videoList.get(index).text;
			currentIndex = index;
		} catch (Exception e) {
		}
		// reset returns the player to idle so a new source can be set; load errors are only
		// printed, start is still called, and the isPlaying check below decides what follows.
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(currentPath);
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.start();
        remoteViews.setTextViewText(R.id.textSongName, new File(currentPath).getName());
        try {
            remoteViews.setImageViewResource(R.id.play, R.drawable.pause_white);
            if (Build.VERSION.SDK_INT < 16) {
                notificationManager.notify(101, builder.build());
            } else {
				notificationManager.notify(101, notification);
			}
        } catch (Exception e) {
        }

        // Unplayable entries are skipped by advancing through playNext, until as many entries as
        // the folder holds have failed in a row; then playback stops.
        if (!(mediaPlayer.isPlaying())) {
            Toast.makeText(getApplicationContext(), "Audio Format Not Supported in background for this video.", Toast.LENGTH_LONG).show();
            // With 3 entries that all fail, failedTracks reaches 1 and 2 while playNext moves on,
            // and at 3 the check fails and stopPlayback runs.
            if (++failedTracks < GalleryAdapter.videoList.size())
                playNext();
            else
                stopPlayback();
        } else
            failedTracks = 0;

	}

	public void cancelNotification() {
		// Only id 101 is cancelled; PopupNotification's id 2 is left in place.
		notificationManager.cancel(101);
	}

	/**
	 * Action strings matched by handleIntent and attached to notification buttons here and in
	 * PopupNotification.
	 */
	static final String CUSTOM_NOTIFICATION_ACTION_PLAY = "com.com.appzcloud.customnotification.action.play";
	static final String CUSTOM_NOTIFICATION_ACTION_NEXT = "com.com.appzcloud.customnotification.action.next";
	static final String CUSTOM_NOTIFICATION_ACTION_STOP_FOREGROUND = "com.com.appzcloud.customnotification.action.stopforeground";
	static final String CUSTOM_NOTIFICATION_ACTION_OPEN = "com.com.appzcloud.customnotification.action.open";

    /**
     * Installed on the player once playback starts; mservice is the service that installed it.
     * Repeat mode 2 advances with the same skip-one rule as playNext but without toasts, mode 1
     * replays the current entry, and any other mode only switches the button to its play icon and
     * reposts the notification.
     */
    class CompletionListener implements MediaPlayer.OnCompletionListener {
        final PlayAudioService mservice;
        CompletionListener(PlayAudioService service){
            mservice=service;
        }
        @Override
		public void onCompletion(MediaPlayer mp) {

            if (MainActivity.repeatMode == 2) {
                if (currentIndex < GalleryAdapter.videoList.size() - 1) {

                    Log.e("GridViewAds", "flag==" + GalleryAdapter.videoList.get(currentIndex + 1).getEnabled() + "and position==" + currentIndex + "1");
                    if (!(GalleryAdapter.videoList.get(currentIndex + 1).getEnabled())) {
                        mservice.playTrack(currentIndex + 1);
                    } else {
                        if (currentIndex < GalleryAdapter.videoList.size() - 2) {
                            mservice.playTrack(currentIndex + 2);
                        } else {
                            mservice.playTrack(0);
                        }
                    }
                } else {
                    mservice.playTrack(0);
                }
            } else if (MainActivity.repeatMode == 1) {
                mservice.playTrack(currentIndex);
            } else {
                try {
                    mservice.remoteViews.setImageViewResource(R.id.play, R.drawable.play_gray_60);
					if (Build.VERSION.SDK_INT < 16) {
						notificationManager.notify(101, builder.build());
					} else {
						notificationManager.notify(101, notification);
					}
                } catch (Exception e) {
                }
            }
        }
    }
}
