/*
 * Lazily created singleton that holds at most one MIDI Player. Playing creates and starts a
 * looping player only while sound is enabled and no player is held. Stopping releases the player
 * and clears the field so the next play can create one. The enabled flag is static, and toggling
 * it does not stop a player that is already running.
 */
package com.tt.j2me.helper.framework;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import unnamed.MediaPaths;

public final class SoundManager implements PlayerListener
{
  private Player player;
  private static boolean enabled = true;
  private static SoundManager instance;

  private SoundManager()
  {

  }

  public static SoundManager getInstance()
  {
    if(instance == null)
    {
      instance = new SoundManager();
    }

    return instance;
  }

  public static boolean isEnabled()
  {
    return enabled;
  }

  public static void toggleEnabled()
  {
    enabled = !enabled;
  }

  public final void playBackground()
  {
    try
    {
      // Nothing happens while a player is held, so playing a new track needs stopBackground or
      // stopAll first.
      if(enabled && player == null)
      {
          // create player
          player = Manager.createPlayer(getClass().getResourceAsStream(MediaPaths.paths[0]), "audio/midi");

          // A loop count of -1 repeats the track indefinitely.
          player.setLoopCount(-1);
          Thread.sleep(1);
          player.realize();
          player.start();
      }

    }
    catch(MediaException me)
    {
      System.out.println("Exception in sound play " + me.toString());
      stopAll();
    }
    catch(IOException ioe)
    {
    }
    catch(InterruptedException ie)
    {
    }

  }

  public final void stopBackground()
  {
    try
    {
      if(player == null)
      {
          return;
      }
      // Stop, deallocate and close run in that order; player is cleared only if all three succeed.
      player.stop();
      player.deallocate();
      player.close();

      player = null;
    }
    catch(MediaException me)
    {
      System.out.println("Exception in sound stop " + me.toString());
    }
    catch(IllegalStateException e)
    {
      System.out.println("IllegalStateException in sound play " + e.toString());
    }
  }

  public final void playSound(int index)
  {
    try
    {
      if(enabled)
      {
        if(player == null)
        {
          // index selects an entry of MediaPaths.paths. An out-of-range index throws, is caught
          // below and leads to stopAll.
          player = Manager.createPlayer(getClass().getResourceAsStream(MediaPaths.paths[index]), "audio/midi");
          if (player != null)
          {
            Thread.sleep(1);
            player.setLoopCount(-1);
            player.realize();
            player.start();
          }
        }
      }
    }
    catch(Exception me)
    {
      System.out.println("Exception in sound play " + me.toString());
      stopAll();
    }
  }

  public final void stopAll()
  {
    try
    {
      if (player!=null)
      {
        player.stop();
        player.deallocate();
        player.close();

        player=null;
      }
    }
    catch(Exception ex)
    {
      System.out.println("Exception at close -> " + ex.toString());
    }
  }


  public final void playerUpdate(Player p, String event, Object channel)
  {

  }

}
