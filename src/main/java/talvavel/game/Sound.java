/*
 * Opens every game sound once, realized and prefetched, and starts or stops it on request. The
 * constructor fills the player fields through openFile. Each play method checks the static
 * musicEnabled or fxEnabled flag and a null player before starting. The stop methods ignore the
 * flags, so a sound can still be stopped after it has been disabled. Media errors on start or stop
 * are ignored.
 */
package talvavel.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The class controls sounds
 */
public class Sound {
    private final String TYPE_WAVE="audio/x-wav";
    private final String TYPE_MIDI="audio/midi";

    private Player musicPlayer=null;
    private Player eatGhostPlayer=null;
    private Player eatShortPlayer=null;
    private Player eatShortPlayer2=null;
    private Player diePlayer=null;
    private Player sirenPlayer=null;
    private Player openingPlayer=null;
    private Player intermisPlayer=null;

    private final String music="/res/amaril.mid";
    private final String eatingG="/res/eating_ghost.wav";
    private final String eatingS="/res/eating_short.wav";
    private final String die="/res/pacman_dies.wav";
    private final String siren="/res/siren.wav";
    private final String opening="/res/opening.wav";
    private final String interm="/res/intermission.wav";
    
    /**
     * Static and read at every play call, so a change applies to the next sound for all instances.
     */
    public static boolean musicEnabled = true;
    public static boolean fxEnabled = true;

    public Sound(){
    	musicPlayer=openMidi(music);
    	eatGhostPlayer=openWave(eatingG);
    	eatShortPlayer=openWave(eatingS);
    	eatShortPlayer2=openWave(eatingS);
    	diePlayer=openWave(die);
    	sirenPlayer=openWave(siren);
    	openingPlayer=openWave(opening);
    	intermisPlayer=openWave(interm);
    	
    }

    /**
     * MMAPI stop pauses rather than rewinds, so starting again after stopMusic resumes the music
     * where it left off.
     */
    public void playMusic(){
    	// A player that could not be opened is null and plays nothing.
    	if(!musicEnabled || musicPlayer == null)
    		return;
        try{
        	musicPlayer.start();
        }catch(MediaException e){}
    }

    public void stopMusic(){
        try{
        	if (musicPlayer != null)
        	musicPlayer.stop();
        }catch(MediaException e){}
    }

    public void playEatGhost(){
    	if(!fxEnabled || eatGhostPlayer == null)
    		return;
        try{
        	eatGhostPlayer.start();
        }catch(MediaException e){}
    }

    /**
     * Two players hold the same clip: while the first is still playing, the second starts, so two
     * pills eaten in quick succession both sound.
     */
    public void playEatShort(){
    	if(!fxEnabled || eatShortPlayer == null || eatShortPlayer2 == null)
    		return;
        try{
            if (eatShortPlayer.getState()==Player.STARTED)
        	    eatShortPlayer2.start();
            else
        	    eatShortPlayer.start();
        }catch(MediaException e){}

    }

    public void playDie(){
    	if(!fxEnabled || diePlayer == null)
    		return;
        try{
        	diePlayer.start();
        }catch(MediaException e){}

    }

    public void playSiren(){
    	if(!fxEnabled || sirenPlayer == null)
    		return;
        try{
            // Starts the siren only when it is not already playing, so repeated calls do not
            // restart the clip.
            if (sirenPlayer.getState()!=Player.STARTED)
            sirenPlayer.start();
        }catch(MediaException e){}

    }
    
    public void stopSiren(){
        try{
             if (sirenPlayer != null)
             sirenPlayer.stop();
        }catch(MediaException e){
            e.printStackTrace();}

    }

    public void playOpening(){
    	if(!fxEnabled || openingPlayer == null)
    		return;
	try{
        	openingPlayer.start();
        }catch(MediaException e){}
    }

    public void playIntermission(){
    	if(!fxEnabled || intermisPlayer == null)
    		return;
	try{
         intermisPlayer.start();
        }catch(MediaException e){}
    }

    private Player openMidi(String filename){
    	return openFile(filename,TYPE_MIDI);
    }

    private Player openWave(String filename)
    {
    	return openFile(filename,TYPE_WAVE);

    }

    /**
     * Returns null when the player cannot be made or prefetched; the play and stop methods then do
     * nothing.
     */
    private Player openFile(String file,String type)
    {
        InputStream is = getClass().getResourceAsStream(file);
        Player p=null;
        try {
        // createPlayer is the only call here that throws IOException, and it throws before p is
        // assigned. Realizing and prefetching at this point moves the loading cost out of the
        // later start calls.
        p = Manager.createPlayer(is ,type);
        p.realize();
        p.prefetch();
        } catch (MediaException e) {
            p = null;
        }
        catch (IOException e) {}
        return p;

    }
    


}
