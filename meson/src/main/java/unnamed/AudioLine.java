package unnamed;

import com.brivorio.meson.FastVector;
import com.brivorio.meson.movie.MesonSound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Wraps a SourceDataLine plus a pooling mechanism: idle lines with matching
 * formats can be reused to avoid repeatedly opening Mixer resources.
 */
public class AudioLine implements LineListener {
   public AudioSource source;
   public AudioFormat format;
   /** the gain set on the line; a new line plays at full gain **/
   public double gainLevel = 1.0;
   public SourceDataLine line;
   private static String mixerName = "Java Sound";
   public static Mixer.Info mixerInfo = null;
   public static FastVector idleLines = new FastVector(1, 8);

   static {
      // Pick the preferred Mixer by name prefix.
      try {
         // Reading the property can throw SecurityException, in which case the default prefix is
         // used.
         mixerName = System.getProperty("meson.mixer", "Java Sound");
      } catch (Exception e) {
         mixerName = "Java Sound";
      }

      Mixer.Info[] mixers = AudioSystem.getMixerInfo();
      for(int i = 0; i < mixers.length; ++i) {
         // The last matching mixer wins. If none matches, mixerInfo stays null and
         // AudioSystem.getMixer(null) returns the default mixer.
         if(mixers[i].getName().startsWith(mixerName)) {
            mixerInfo = mixers[i];
         }
      }

   }

   /**
    * Reuse an idle line with matching format when possible, or allocate a new
    * DataLine from the configured Mixer.
    */
   public static synchronized AudioLine acquire(AudioSource source) throws Exception {
      AudioFormat format = source.getFormat();
      // A null format skips the pool and always opens a new line.
      if (format != null) {
         for(int i = 0; i < idleLines.size(); ++i) {
            AudioLine idle = (AudioLine)idleLines.get(i);
            if(format.matches(idle.format)) {
               // The first idle line whose format matches is taken out of the pool for this
               // source.
               idleLines.remove(i);
               idle.source = source;
               idle.setGain(source.getGain());
               return idle;
            }
         }
      }

      AudioLine line = new AudioLine();
      line.format = format;
      DataLine.Info info = new DataLine.Info(SourceDataLine.class, format, -1);
      line.line = (SourceDataLine)AudioSystem.getMixer(mixerInfo).getLine(info);
      line.source = source;
      line.line.addLineListener(line);
      // The line is opened once here. Pooled lines are reused without being reopened.
      line.line.open(format, MesonSound.bufferSize);
      line.setGain(source.getGain());
      return line;
   }

   /** Release any active source and return the line to the idle pool. */
   public static synchronized void release(AudioLine line) {
      AudioSource source = line.source;
      line.source = null;
      // source must be non-null here. It is detached first so the STOP event from stop() does not
      // call onStopped() a second time.
      source.onStopped();
      line.line.stop();
      line.line.flush();
      idleLines.add(line);
   }

   public void update(LineEvent event) {
      if(this.source != null && event.getType() == LineEvent.Type.STOP) {
         this.source.onStopped();
      }

   }

   public void setGain(double gain) {
      if(gain == this.gainLevel) return;
      this.gainLevel = gain;
      FloatControl gainControl = (FloatControl)this.line.getControl(FloatControl.Type.MASTER_GAIN);
      //--- Convert linear gain to dB for the Java Sound master gain control.
      gainControl.setValue((float)(Math.log(gain <= 0.0D?0.0001D:gain) / Math.log(10.0D) * 20.0D));
   }
}
