/*
 * Lists MIDI resource paths that SoundManager looks up by index, with entry 0 used for background
 * music.
 */
package unnamed;

public final class MediaPaths
{
  public static final String paths[] =
  {
    "/media/bg.mid",
    "/media/backgrnd.mid",
  };
}
