/*
 * Keeps a static flag recording whether the app holds music audio focus, and tells native playback
 * to resume or suspend as focus is gained or lost. The owner calls onResume to request focus and
 * onPause to give it up. The class is constructed directly with a Context rather than bound as a
 * service, which is why onBind returns null.
 */
package com.evrevel.igl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

public class AudioHelper extends Service implements AudioManager.OnAudioFocusChangeListener
{

	@Override
	public void onAudioFocusChange( int focusChange ) {
		switch( focusChange )
		{
			case AudioManager.AUDIOFOCUS_GAIN:
			{
				s_AppHasAudioFocus = true;

				resumeMusicPlayback();

			} break;

			// Every kind of loss, including the duckable one, is treated as a full loss and
			// suspends playback.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
			{
				s_AppHasAudioFocus = false;

				suspendMusicPlayback();
			} break;
		}
	}

	public static boolean canWePlayMusic(){ return s_AppHasAudioFocus; }

	static native void resumeMusicPlayback();
	static native void suspendMusicPlayback();


	public AudioHelper( Context context )
	{
		s_AppHasAudioFocus = false;
		m_AudioManager     = (AudioManager)context.getSystemService( Context.AUDIO_SERVICE );
	}

	@Override public IBinder onBind( Intent intent ){  return null; }

	public void onResume(){
		// Focus is requested only when no other music is playing. Otherwise the flag keeps its
		// previous value, which is false after construction or onPause.
		if( !m_AudioManager.isMusicActive() )
			s_AppHasAudioFocus = m_AudioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
	public void onPause() {
		if( s_AppHasAudioFocus )
			m_AudioManager.abandonAudioFocus( this );
		// The flag is cleared even when focus was never held, so canWePlayMusic reports false
		// while paused.
		s_AppHasAudioFocus = false;
	}

	static boolean                 s_AppHasAudioFocus;

	private AudioManager  m_AudioManager;
}
