package com.garlavo.divxmobile2016.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garlavo.divxmobile2016.DivXMobileApp;
import com.garlavo.media.core.NeuPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Java code to handle the interface of libGarlaVo library.
 */
public class LibGarlaVo {	
	private final static String TAG = LibGarlaVo.class.getSimpleName();
	private static volatile LibGarlaVo mInstance = null;	
	
	public static LibGarlaVo getInstance() {
		LibGarlaVo instance = mInstance;
		if (instance == null) {
			synchronized(LibGarlaVo.class) {
				instance = mInstance;
				if (instance == null) {
					// The local copy means one volatile read on the fast path. The volatile write
					// publishes the fully built instance to other threads.
					mInstance = instance = new LibGarlaVo();
				}
			}
		}
		return instance;
	}
	
	private LibGarlaVo() {		
	}

	/**
	 * Reads the media info of a file via libGarlaVo api calls
	 * @param path - the path of the file to analyze
	 * @return - the parsed media info, or null in case of failure
	 */
	public MediaInfo getMediaInfo(String path){
		//init containers
		Map metadata = new HashMap<>();
		List<Map> tracksMetadata = new ArrayList<>();			
		
		//call libGarlaVo api
		long t1 = System.currentTimeMillis();
		Log.d(TAG, "NeuPlayer.getMediaInfo start time: " + t1);
		// The containers are handed over empty and read only after a successful call.
		boolean result = NeuPlayer.getMediaInfo(DivXMobileApp.getContext() ,path, metadata, tracksMetadata);		
		long t2 = System.currentTimeMillis();					
		if (!result) {
			Log.d(TAG, "(failed) NeuPlayer.getMediaInfo end time: " + t2);
			Log.d(TAG, "(failed) NeuPlayer.getMediaInfo total time: " + ((t2 - t1)/1000.0f) + " seconds");
			return null;
		}
		Log.d(TAG, "NeuPlayer.getMediaInfo end time: " + t2);
		Log.d(TAG, "NeuPlayer.getMediaInfo total time: " + ((t2 - t1)/1000.0f) + " seconds");
		
		//parse data
		MediaInfo info = null;
		// Returns null both when the native call fails and when parsing fails.
		// NumberFormatException from Integer.valueOf is an IllegalArgumentException, so a
		// non-numeric field is caught here. A value of the wrong type throws ClassCastException,
		// which is not caught.
		try {
			info = new MediaInfo(metadata, tracksMetadata);
		} catch (InvalidPropertiesFormatException e) {
			safeLogException(e);
		} catch (IllegalArgumentException e) {
			safeLogException(e);
		}
		return info;
	}
	
	private void safeLogException(Exception ex) {		
		String message = "unknown";
		// Some exceptions carry no message, so "unknown" is logged instead.
		if (ex != null && ex.getMessage() != null) {
			message = ex.getMessage();
		}
		Log.d(TAG, "caught exception: " + message);		
	}

	/**
	 * Returns a bitmap representing the video frame at 2 seconds of the specified file.
	 * Note: this is a synchronous call and can become lengthy.
	 * @param path - the path of the file to analyze
	 * @return - a Bitmap with the extracted frame of the video stream, or null in case of failure
	 */
	public Bitmap extractVideoThumbnail(String path){		
		long seekMicro = 2000000L; /*2 seconds*/
		int targetThumbnailWidth = 384;
		byte[] bytes = NeuPlayer.extractFrameFromFile(DivXMobileApp.getContext(), path, seekMicro, 0, targetThumbnailWidth);		
		// decodeByteArray also returns null when the bytes are not a decodable image.
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length, new BitmapFactory.Options() {
		     /*
			  * RGB_565 halves the memory footprint compared to Bitmap.Config.ARGB_8888.
			  */		         
	         {inPreferredConfig = Bitmap.Config.RGB_565;}
		});
	}
	
	/**
	 * Nested class containing media file info
	 */
	public class MediaInfo {		
		private final long  mDuration;
		private final int   mBitrate;
		private final String mVideoFormat;		
		private int mWidth = 0;
		private int mHeight = 0;
		private String mVideoCodec;
		private int mVideoCodecInt;
		private String mResolution;		
		private final List<AudioTrack> mAudioTracks = new ArrayList<MediaInfo.AudioTrack>();
		private final List<SubtitleTrack> mSubtitleTracks = new ArrayList<MediaInfo.SubtitleTrack>();
		
		/**
		 * Read metadata info and fills the fields of the data bean
		 * 
		 * @param metadata - global metadata for the file, available via {@link NeuPlayer#getMediaInfo}
		 * @param tracksMetadata - metadata for each track of the file, available via {@link NeuPlayer#getMediaInfo}
		 * @throws IllegalArgumentException - if one or more parameters is null 
		 * @throws InvalidPropertiesFormatException - if the parameters are in the wrong format or can't be parsed
		 */
		@SuppressWarnings("unchecked")
		private MediaInfo(Map metadata, List<Map> tracksMetadata)
				throws IllegalArgumentException, InvalidPropertiesFormatException {
			if (metadata == null || tracksMetadata == null) {
				throw new IllegalArgumentException("MediaInfo: null parameters not allowed");
			}
			
			// Global fields must be Long and Integer, and track fields Strings; any other type
			// fails the cast. Missing fields fall back to 0 or "unknown".
			Long l = (Long) metadata.get("duration");
			mDuration = l != null ? l.longValue() : 0;
			
			Integer i = (Integer) metadata.get("bit_rate");
			mBitrate = i != null ? i.intValue() : 0;
			
			String s = (String) metadata.get("format");
			mVideoFormat = s != null ? s : "unknown";
			
			// With several video tracks, the last one wins. With none, width and height stay 0 and
			// the codec name and resolution stay null.
			for (Map trackmeta : tracksMetadata) {
				if ("video".equals(trackmeta.get("type"))) {						
					s = (String) trackmeta.get("width");
					mWidth =  s != null ? Integer.valueOf(s).intValue() : 0;
					
					s = (String) trackmeta.get("height");
					mHeight =  s != null ? Integer.valueOf(s).intValue() : 0;
					
					s = (String) trackmeta.get("codec");
					mVideoCodec = s != null ? s : "unknown";
					
					s = (String) trackmeta.get("codec_int");
					mVideoCodecInt = s != null ? Integer.valueOf(s).intValue() : 0;
					
					// For example, 1920 by 1080 becomes "1920x1080".
					mResolution = "" + getWidth() + "x" + getHeight();
				}
				else if ("audio".equals(trackmeta.get("type"))) {
					mAudioTracks.add(new AudioTrack(trackmeta));
				}
				else if ("subtitle".equals(trackmeta.get("type"))) {
					mSubtitleTracks.add(new SubtitleTrack(trackmeta));
				}
				else {
					// One unknown track type fails the whole MediaInfo, and getMediaInfo then
					// returns null.
					throw new InvalidPropertiesFormatException("invalid track metadata format, unknown track type. Expected video, audio or subtitle");
				}
			}
		}
		
		public String getVideoFormat() {
			return mVideoFormat;
		}
		
		public long getDuration() {
			return mDuration;
		}
		
		public int getBitrate() {
			return mBitrate;
		}
		
		public int getWidth() {
			return mWidth;
		}

		public int getHeight() {
			return mHeight;
		}

		public String getVideoCodec() {
			return mVideoCodec;
		}

		public int getVideoCodecInt() {
			return mVideoCodecInt;
		}

		public String getResolution() {
			return mResolution;
		}
				
		public List<AudioTrack> getAudioTracks() {
			return mAudioTracks;
		}
		
		public List<SubtitleTrack> getSubtitleTracks() {
			return mSubtitleTracks;
		}
		
		/**
		 * Checks if the media file has an audio track with a specific codec
		 * 
		 * @param codec - the desired audio track codec
		 * @return the AudioCodec of the found sample, null otherwise
		 */
		public String containsAudioCodec(String codec) {
			// The match is by substring, and the first matching track wins, returning that track's
			// full codec string. For example, "ac3" matches "eac3". Track codecs default to
			// "unknown", so they are never null here.
			if (codec != null) {
				Iterator<AudioTrack> iterator = mAudioTracks.iterator();
				while (iterator.hasNext()) {
					AudioTrack t = iterator.next();
					if (t.getCodec().contains(codec)) {
						return t.getCodec();
					}
				}
			}
			return null;
		}
		
		/**
		 * Nested class containing data for a subtitle track
		 */
		public class SubtitleTrack {			
			private final String mLanguage;
			private final String mTitle;
			private final String mCodec;
			private final int mCodecInt;
			
			@SuppressWarnings("unused")
			private SubtitleTrack(Map meta) {
				String s = (String) meta.get("language");
				mLanguage = s != null ? s : "unknown";
				
				s = (String) meta.get("title");
				mTitle = s != null ? s : "unknown";
				
				s = (String) meta.get("codec");
				mCodec = s != null ? s : "unknown";
				
				s = (String) meta.get("codec_int");
				mCodecInt = s != null ? Integer.valueOf(s).intValue() : 0;
			}
			
			public String getLanguage() {
				return mLanguage;
			}

			public String getTitle() {
				return mTitle;
			}

			public String getCodec() {
				return mCodec;
			}

			public int getCodecInt() {
				return mCodecInt;
			}			
		}

		/**
		 * Nested class containing track data for an audio track
		 */
		public class AudioTrack {			
			private String mLanguage;
			private int mChannelCount;
			private String mCodec;
			private int mCodecInt;
			private String mSampleFormat;
			private int mSampleFormatInt;
			
			@SuppressWarnings("unused")
			private AudioTrack(Map meta) {
				String s = (String) meta.get("language");
				mLanguage = s != null ? s : "unknown";			
				
				s = (String) meta.get("channels");
				mChannelCount = s != null ? Integer.valueOf(s).intValue() : 0;

				s = (String) meta.get("codec");
				mCodec = s != null ? s : "unknown";
				
				s = (String) meta.get("codec_int");
				mCodecInt = s != null ? Integer.valueOf(s).intValue() : 0;
				
				s = (String) meta.get("channels");
				mChannelCount = s != null ? Integer.valueOf(s).intValue() : 0;

				s = (String) meta.get("sample_format");
				mSampleFormat = s != null ? s : "unknown";
				
				s = (String) meta.get("sample_format_int");
				mSampleFormatInt = s != null ? Integer.valueOf(s).intValue() : 0;
			}

			public String getLanguage() {
				return mLanguage;
			}

			public int getChannelCount() {
				return mChannelCount;
			}

			public String getCodec() {
				return mCodec;
			}

			public int getCodecInt() {
				return mCodecInt;
			}

			public String getSampleFormat() {
				return mSampleFormat;
			}
			
			public int getSampleFormatInt() {
				return mSampleFormatInt;
			}			
		}
	}
	
}
