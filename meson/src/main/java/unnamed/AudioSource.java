/*
 * Declares what an audio source provides: a stop callback, playback position, seeking, muting,
 * volume, gain, format and closing.
 */
package unnamed;

import javax.sound.sampled.AudioFormat;

public interface AudioSource {
   void onStopped();

   double getPosition();

   void setMuted(boolean muted);

   void pause();

   void seek(double position);

   void setVolume(double volume) throws Exception;

   double getGain();

   void setFormat(AudioFormat format);

   AudioFormat getFormat();

   void close();
}
